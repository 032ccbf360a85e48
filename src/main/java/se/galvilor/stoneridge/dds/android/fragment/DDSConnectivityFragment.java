/*
 * Headless fragment that reports connection state on the hosting activity's action bar instead of
 * in a layout of its own. The controller's connecting indicator toggles the support progress bar,
 * and its message text becomes the action bar subtitle. Both wrappers are inner classes that look
 * up the activity on each call.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.DDSConnectivityController;
import se.galvilor.stoneridge.dds.android.view.ITextView;
import se.galvilor.stoneridge.dds.android.view.IViewable;

public class DDSConnectivityFragment extends FragmentBase<DDSConnectivityController> {

    public static final String TAG = "DDSConnectivityFragment";

    /**
     * Added by tag with no container, so it occupies no view slot; the caller still has to commit
     * the transaction.
     */
    public static void create(FragmentTransaction transaction) {
        DDSConnectivityFragment connectivityFragment = new DDSConnectivityFragment();
        transaction.add(connectivityFragment, TAG);
    }

    @Override
    protected DDSConnectivityController onCreateController(ControllerParameters controllerParameters) {
        return new DDSConnectivityController(controllerParameters);
    }

    @Override
    protected void onAttachController(View view) {
        DDSConnectivityController controller = getController();
        controller.setEstablishingConnectionIndicator(new IndeterminateProgressIndicatorWrapper());
        controller.setMessageTextView(new ConnectingMessageWrapper());
    }

    @Override
    protected void onDetachController() {
        DDSConnectivityController controller = getController();
        controller.setEstablishingConnectionIndicator(null);
        controller.setMessageTextView(null);
    }

    /**
     * One visibility flag drives all three progress bar calls; the host must be an
     * AppCompatActivity or the cast fails.
     */
    private class IndeterminateProgressIndicatorWrapper implements IViewable {

        @Override
        public void setVisible(boolean isVisible) {
            ((AppCompatActivity) getActivity()).setSupportProgressBarVisibility(isVisible);
            ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminate(isVisible);
            ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(isVisible);
        }

    }

    private class ConnectingMessageWrapper implements ITextView {
        @Override
        public void setText(String text) {
            // The text is dropped when the fragment has no activity or the activity has no support
            // action bar.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setSubtitle(text);
                }
            }
        }
    }

}

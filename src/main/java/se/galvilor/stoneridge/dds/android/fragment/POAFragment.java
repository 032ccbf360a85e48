/*
 * Gives a POAStatusController a warning action item and a message popup, using the same adapter
 * pattern as the other action bar fragments. The controller sets visibility through the adapter,
 * which stores a flag and invalidates the menu so onCreateOptionsMenu rebuilds the item. Item
 * clicks are forwarded through the adapter to the listener the controller registered. The popup
 * holds the warning text the controller sets and shows it near the action bar. Both views are
 * handed over in onAttachController and withdrawn in onDetachController.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.EnhancedPopupWindow;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.POAStatusController;
import se.galvilor.stoneridge.dds.android.view.IActionButton;
import se.galvilor.stoneridge.dds.android.view.IWarningMessage;

public class POAFragment extends FragmentBase<POAStatusController> {
    public final static String TAG = "POAFragment";
    /**
     * Id matched in onOptionsItemSelected; other ids go to the superclass.
     */
    private static final int MENU_ITEM_WARNING = 176;

    private POAMenuItemAdapter mPOAMenuItemAdapter;
    private POAMessagePopup mPoaMessagePopup;
    /**
     * Starts true, so the item shows until the controller hides it through the adapter.
     */
    private boolean mPOAMenuItemIsVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPoaMessagePopup != null) {
            mPoaMessagePopup.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mPOAMenuItemIsVisible) {
            MenuItem poaMenuItem = menu.add(Menu.NONE, MENU_ITEM_WARNING, Menu.NONE, R.string.menu_item_poa)
                    .setIcon(R.drawable.ic_action_poa);
            // IF_ROOM lets the item move into the overflow menu when the action bar is full.
            MenuItemCompat.setShowAsAction(poaMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {

            case MENU_ITEM_WARNING:
                // Relies on the adapter created in onAttachController; before that the field is
                // null.
                mPOAMenuItemAdapter.onMenuItemClick();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected POAStatusController onCreateController(ControllerParameters parameters) {
        return new POAStatusController(parameters);
    }

    @Override
    protected void onAttachController(View view) {
        POAStatusController controller = getController();

        mPoaMessagePopup = new POAMessagePopup(getActivity());
        controller.setPOAMessage(mPoaMessagePopup);

        mPOAMenuItemAdapter = new POAMenuItemAdapter();
        controller.setPOAActionButton(mPOAMenuItemAdapter);

    }

    @Override
    protected void onDetachController() {
        POAStatusController controller = getController();

        controller.setPOAActionButton(null);
        // Clearing both references means the controller can no longer reach this popup or adapter.
        controller.setPOAMessage(null);

    }

    public final class POAMenuItemAdapter implements IActionButton {
        IActionButton.OnActionButtonClickListener mActionButtonClickListener;

        @Override
        public void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
            mActionButtonClickListener = listener;
        }

        public void onMenuItemClick() {
            if (mActionButtonClickListener != null) {
                mActionButtonClickListener.onActionButtonClick(this);
            }
        }

        @Override
        public void setVisible(boolean visible) {
            // Invalidating the menu makes onCreateOptionsMenu run again and apply the new flag.
            mPOAMenuItemIsVisible = visible;
            ActivityCompat.invalidateOptionsMenu(POAFragment.this.getActivity());
        }
    }

    /**
     * Message popup whose visibility is decided by the controller.
     */
    private final class POAMessagePopup extends EnhancedPopupWindow implements IWarningMessage {
        private TextView mTextView;
        /**
         * setWarningMessage can run while mTextView is still null, so the text is kept here and
         * applied when onCreate builds the view.
         */
        private String mMessage;

        public POAMessagePopup(Context context) {
            super(context);
        }

        @Override
        public void setVisible(boolean visible) {
            // Shows the popup at half the support action bar's height, which requires an
            // AppCompatActivity with an action bar.
            if (visible) {
                // Showing it like a quick action does - the same way a long click popup menu is shown.
                showLikeQuickAction(((AppCompatActivity) POAFragment.this.getActivity()).getSupportActionBar().getHeight() / 2);
            } else {
                dismiss();
            }
        }

        @Override
        protected void onCreate() {
            mTextView = (TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_message, null);
            mTextView.setText(mMessage);
            setContentView(mTextView);
        }

        @Override
        public void setWarningMessage(String message) {
            mMessage = message;
            if (mTextView != null) {
                mTextView.setText(mMessage);
            }
        }
    }

    /**
     * Adds a new instance under TAG to the given transaction; committing the transaction is left
     * to the caller.
     */
    public static void create(FragmentTransaction fragmentTransaction) {
        POAFragment instance = new POAFragment();
        fragmentTransaction.add(instance, TAG);
    }
}

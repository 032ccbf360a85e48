/*
 * Adds two action bar items, a Bluetooth status icon and an offline-mode icon, and an offline
 * message popup, and hands them to an OfflineModeController as view interfaces. The controller
 * drives visibility and Bluetooth state through the adapters. The adapters store flags in the
 * fragment and invalidate the options menu, and onCreateOptionsMenu rebuilds the items from those
 * flags. Clicks go the other way, from onOptionsItemSelected through the matching adapter to the
 * listener the controller registered. create adds an instance to a transaction under TAG without a
 * container, and the popup is dismissed on pause.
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
import se.galvilor.stoneridge.dds.android.controllers.OfflineModeController;
import se.galvilor.stoneridge.dds.android.view.IActionButton;
import se.galvilor.stoneridge.dds.android.view.IBluetoothActionButton;
import se.galvilor.stoneridge.dds.android.view.IViewable;

public class OfflineModeFragment extends FragmentBase<OfflineModeController> {
    public final static String TAG = "OfflineModeFragment";
    /**
     * Ids matched in onOptionsItemSelected; an item with any other id is passed to the superclass.
     */
    private static final int MENU_ITEM_OFFLINE_MODE = 173;
    private static final int MENU_ITEM_BLUETOOTH_STATUS = 174;
    private OfflineMessagePopup mOfflineMessagePopup;
    private BluetoothMenuItemAdapter mBluetoothActionButtonAdapter;
    private OfflineMenuItemAdapter mOfflineActionButtonAdapter;
    /**
     * Flags read by onCreateOptionsMenu; all three start true, so both items show and Bluetooth
     * looks enabled until the controller reports otherwise.
     */
    private boolean mOfflineMenuItemIsVisible = true;
    private boolean mBluetoothMenuItemIsVisible = true;
    private boolean mBluetoothIsEnabled = true;

    public static void create(FragmentTransaction fragmentTransaction) {
        OfflineModeFragment instance = new OfflineModeFragment();
        fragmentTransaction.add(instance, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The popup is null until onAttachController has run, so a pause before that needs this
        // check.
        if (mOfflineMessagePopup != null) {
            mOfflineMessagePopup.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mBluetoothMenuItemIsVisible) {
            MenuItem bluetoothStatus = menu.add(Menu.NONE, MENU_ITEM_BLUETOOTH_STATUS, Menu.NONE, R.string.menu_item_bluetooth_status)
                    .setIcon(mBluetoothIsEnabled
                            ? R.drawable.ic_action_bluetooth_enabled
                            : R.drawable.ic_action_bluetooth_disabled);
            MenuItemCompat.setShowAsAction(bluetoothStatus, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        if (mOfflineMenuItemIsVisible) {
            MenuItem offlineMenuItem = menu.add(Menu.NONE, MENU_ITEM_OFFLINE_MODE, Menu.NONE, R.string.menu_item_offline_mode)
                    .setIcon(R.drawable.ic_action_offline);
            MenuItemCompat.setShowAsAction(offlineMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two items of this fragment report consumed, and any other id takes the superclass's
        // answer.
        boolean consumed = true;

        switch (item.getItemId()) {

            case MENU_ITEM_OFFLINE_MODE:
                // Relies on the adapters created in onAttachController, which are null before it
                // runs.
                mOfflineActionButtonAdapter.onMenuItemClick();
                break;

            case MENU_ITEM_BLUETOOTH_STATUS:
                mBluetoothActionButtonAdapter.onMenuItemClick();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected OfflineModeController onCreateController(ControllerParameters parameters) {
        return new OfflineModeController(parameters);
    }

    @Override
    protected void onAttachController(View view) {
        OfflineModeController controller = getController();

        // Each attach creates a new popup and new adapters and hands them to the controller.
        mOfflineMessagePopup = new OfflineMessagePopup(getActivity());
        controller.setOfflineMessage(mOfflineMessagePopup);

        mOfflineActionButtonAdapter = new OfflineMenuItemAdapter();
        controller.setOfflineModeActionButton(mOfflineActionButtonAdapter);

        mBluetoothActionButtonAdapter = new BluetoothMenuItemAdapter();
        controller.setBluetoothModeActionButton(mBluetoothActionButtonAdapter);
    }

    @Override
    protected void onDetachController() {
        OfflineModeController controller = getController();

        // Clearing the two button references stops the controller from driving the menu items.
        controller.setBluetoothModeActionButton(null);
        controller.setOfflineModeActionButton(null);
    }

    private final class OfflineMessagePopup extends EnhancedPopupWindow implements IViewable {

        public OfflineMessagePopup(Context context) {
            super(context);
        }

        @Override
        public void setVisible(boolean visible) {
            // Shows the popup at half the support action bar's height, which requires the activity
            // to be an AppCompatActivity with an action bar.
            if (visible) {
                // Showing it like a quick action does - the same way a long click popup menu is shown.
                showLikeQuickAction(((AppCompatActivity) OfflineModeFragment.this.getActivity()).getSupportActionBar().getHeight() / 2);
            } else {
                dismiss();
            }
        }

        @Override
        protected void onCreate() {
            // Inflates popup_message, whose root must be a TextView, and fills it with the fixed
            // offline text.
            TextView textView = (TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_message, null);
            textView.setText(OfflineModeFragment.this.getResources().getString(R.string.offline_message));
            setContentView(textView);
        }
    }

    public final class OfflineMenuItemAdapter implements IActionButton {
        IActionButton.OnActionButtonClickListener mActionButtonClickListener;

        @Override
        public void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
            mActionButtonClickListener = listener;
        }

        /**
         * Called from onOptionsItemSelected; with no registered listener the click is ignored.
         */
        public void onMenuItemClick() {
            if (mActionButtonClickListener != null) {
                mActionButtonClickListener.onActionButtonClick(this);
            }
        }

        @Override
        public void setVisible(boolean visible) {
            mOfflineMenuItemIsVisible = visible;
            // Invalidating makes the framework call onCreateOptionsMenu again, so the new flag
            // takes effect on that rebuild.
            ActivityCompat.invalidateOptionsMenu(OfflineModeFragment.this.getActivity());
        }
    }

    public final class BluetoothMenuItemAdapter implements IBluetoothActionButton {
        IActionButton.OnActionButtonClickListener mActionButtonClickListener;

        @Override
        public void setVisible(boolean visible) {
            mBluetoothMenuItemIsVisible = visible;
            ActivityCompat.invalidateOptionsMenu(OfflineModeFragment.this.getActivity());
        }

        @Override
        public void setBluetoothEnabled(boolean isEnabled) {
            // Only the icon changes, on the next menu rebuild; whether the item shows at all is
            // set separately through setVisible.
            mBluetoothIsEnabled = isEnabled;
            ActivityCompat.invalidateOptionsMenu(OfflineModeFragment.this.getActivity());
        }

        @Override
        public void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
            mActionButtonClickListener = listener;
        }

        public void onMenuItemClick() {
            if (mActionButtonClickListener != null) {
                mActionButtonClickListener.onActionButtonClick(this);
            }
        }
    }
}

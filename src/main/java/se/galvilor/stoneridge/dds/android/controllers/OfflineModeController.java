/*
 * Shows offline-mode controls and lets the user switch the Bluetooth adapter on and off. The
 * controller observes the domain model and listens for the system broadcast of Bluetooth state
 * changes. Either trigger posts UI commands that set each attached view's visibility from the
 * model's offline flag. The Bluetooth button is also given the adapter's enabled state. Views are
 * attached through setters that move the click listener from any old button to the new one and
 * push the current state at once. The constructor registers both listeners and dispose removes
 * them, so dispose must be called when the controller is done.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IActionButton;
import se.galvilor.stoneridge.dds.android.view.IBluetoothActionButton;
import se.galvilor.stoneridge.dds.android.view.IViewable;

public class OfflineModeController extends Controller implements IObserver<DomainModel>, IActionButton.OnActionButtonClickListener {

    /**
     * Runs from construction until dispose; any broadcast whose action is not a Bluetooth state
     * change is ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                updateBluetoothModeActionButton();
            }
        }
    };

    /**
     * Default adapter; it is non-null once the constructor returns, because a missing adapter
     * makes the constructor throw.
     */
    private final BluetoothAdapter mBluetoothAdapter;

    private IViewable mOfflineMessage;
    private IActionButton mOfflineModeActionButton;
    private IBluetoothActionButton mBluetoothModeActionButton;

    public OfflineModeController(ControllerParameters parameters) {
        super(parameters);

        getDomainModel().registerObserver(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Devices without Bluetooth get an IllegalStateException, so this controller cannot be
        // created there.
        if (mBluetoothAdapter == null) {
            throw new IllegalStateException("Bluetooth adapter is not supported.");
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the controller's context; dispose unregisters it through the same
        // getContext() call.
        getContext().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void dispose() {
        super.dispose();

        getContext().unregisterReceiver(mBroadcastReceiver);
        getDomainModel().unregisterObserver(this);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void update(DomainModel observable, int changeSet) {
        // Only the offline-mode flag matters here and other change bits are ignored. All three
        // views depend on that flag, so all three are refreshed together.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IN_OFFLINE_MODE)) {
            updateOfflineModeActionButton();
            updateBluetoothModeActionButton();
            updateOfflineMessage();
        }
    }

    @Override
    public void onActionButtonClick(IActionButton source) {
        // Compared by identity, so only the button instances attached right now count; a click
        // from a replaced button does nothing.
        if (source == mOfflineModeActionButton) {
            // The offline button only forces the message visible; it is hidden again only when an
            // update finds offline mode off.
            mOfflineMessage.setVisible(true);
        } else if (source == mBluetoothModeActionButton) {
            // Toggles the adapter. The new state arrives later through the broadcast receiver,
            // which then refreshes the button.
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            } else {
                mBluetoothAdapter.enable();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setOfflineModeActionButton(IActionButton actionButton) {
        // Detach the previous button so it stops reporting clicks here; passing null simply
        // detaches without attaching anything.
        if (mOfflineModeActionButton != null) {
            mOfflineModeActionButton.setOnActionButtonClickListener(null);
        }

        mOfflineModeActionButton = actionButton;

        if (mOfflineModeActionButton != null) {
            mOfflineModeActionButton.setOnActionButtonClickListener(this);
        }

        // Push the current state at once so a newly attached button does not wait for the next
        // model change.
        updateOfflineModeActionButton();
    }

    public void setOfflineMessage(IViewable offlineMessage) {
        mOfflineMessage = offlineMessage;
        updateOfflineMessage();
    }

    public void setBluetoothModeActionButton(IBluetoothActionButton bluetoothActionButton) {
        if (mBluetoothModeActionButton != null) {
            mBluetoothModeActionButton.setOnActionButtonClickListener(null);
        }

        mBluetoothModeActionButton = bluetoothActionButton;

        if (mBluetoothModeActionButton != null) {
            mBluetoothModeActionButton.setOnActionButtonClickListener(this);
        }

        updateBluetoothModeActionButton();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void updateOfflineMessage() {
        if (mOfflineMessage == null) {
            return;
        }

        // Captured in a local so the posted command targets the view attached now, even if a
        // setter replaces the field before the command runs.
        final IViewable message = mOfflineMessage;

        postUICommand(new Runnable() {
            @Override
            public void run() {
                // The offline flag is read when the command runs on the UI thread, not when it is
                // posted.
                message.setVisible(getDomainModel().inOfflineMode());
            }
        });
    }

    private void updateOfflineModeActionButton() {
        if (mOfflineModeActionButton == null) {
            return;
        }

        final IActionButton actionButton = mOfflineModeActionButton;

        postUICommand(new Runnable() {
            @Override
            public void run() {
                actionButton.setVisible(getDomainModel().inOfflineMode());
            }
        });
    }

    private void updateBluetoothModeActionButton() {
        if (mBluetoothModeActionButton == null) {
            return;
        }

        final IBluetoothActionButton actionButton = mBluetoothModeActionButton;

        postUICommand(new Runnable() {
            @Override
            public void run() {
                actionButton.setVisible(getDomainModel().inOfflineMode());
                // Adapter state is also read at run time, so a refresh triggered by a state
                // broadcast shows the new state.
                actionButton.setBluetoothEnabled(mBluetoothAdapter.isEnabled());
            }
        });
    }
}

/*
 * Keeps a warning action button and a warning message view in step with the RDI and app warning
 * codes held in the shared DomainModel. Codes reach this controller two ways: the model calls
 * update when warning or data-availability flags change, and a local broadcast receiver writes
 * service error codes into the model and then notifies observers, which leads back into update.
 * Both views are optional, can be attached at any time and are drawn as soon as they are attached;
 * every view change is posted with postUICommand. dispose unregisters the receiver and the
 * observer and detaches the button's click listener.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.DataServiceBase;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IActionButton;
import se.galvilor.stoneridge.dds.android.view.IWarningMessage;

public class WarningsController extends Controller implements IObserver<DomainModel>, IActionButton.OnActionButtonClickListener {

    /**
     * Shows the data service's errors (-161 cannot connect to the dongle, -162 no Bluetooth
     * hardware) as warning codes.
     */
    private final BroadcastReceiver mServiceErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent matching the filter that lacks the error-code extra sets the RDI code to
            // WARNING_CODE_NONE, which hides the button and message unless an app code is also
            // set.
            getDomainModel().setRdiWarningCode(intent.getIntExtra(DataServiceBase.EXTRA_SERVICE_ERROR_CODE, Constants.WARNING_CODE_NONE));
            // Setting the code alone does not redraw anything here; notifying makes the model call
            // update on its observers, this controller included, which then refreshes the button
            // and message.
            getDomainModel().notifyObservers();
        }
    };

    /**
     * Used only to check that the device has Bluetooth; nothing reads it after construction.
     */
    private final BluetoothAdapter mBluetoothAdapter;

    /**
     * Both views may be null until their setters run, and every method that uses them checks for
     * null first.
     */
    private IActionButton mWarningActionButton;
    private IWarningMessage mWarningMessage;

    public WarningsController(final ControllerParameters controllerParameters) {
        super(controllerParameters);

        // Registering first means model changes made while the rest of construction runs already
        // reach update, which copes with the views still being null.
        getDomainModel().registerObserver(this);

        // Construction fails with IllegalStateException on a device without a Bluetooth adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            throw new IllegalStateException("Bluetooth adapter is not supported.");
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(DataServiceBase.ACTION_SERVICE_ERROR);
        // Both actions are delivered to the same receiver, which treats every matching intent as a
        // service error code.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mServiceErrorReceiver, filter);
    }

    @Override
    public void dispose() {
        super.dispose();

        // Undoes each registration made in the constructor and setWarningActionButton, so the
        // disposed controller no longer reacts to broadcasts, model changes or clicks.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mServiceErrorReceiver);
        getDomainModel().unregisterObserver(this);
        if (mWarningActionButton != null) {
            mWarningActionButton.setOnActionButtonClickListener(null);
        }
    }

    @Override
    public void update(final DomainModel observable, final int changeSet) {
        // Any one of the three flags redraws both views, because the button's visibility and the
        // message text each depend on both codes and on data availability.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_RDI_WARNING_CODE)
            || ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_APP_WARNING_CODE)
            || ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            updateWarningActionButton();
            updateWarningMessage();
        }
    }

    @Override
    public void onActionButtonClick(final IActionButton source) {
        // The identity check ignores clicks from any button other than the current one; each click
        // flips the message between shown and hidden.
        if (source == mWarningActionButton && mWarningMessage != null) {
                mWarningMessage.setVisible(!mWarningMessage.isVisible());
        }
    }

    public void setWarningActionButton(final IActionButton actionButton) {
        // Detaching the previous button stops it from toggling the message once it has been
        // replaced.
        if (mWarningActionButton != null) {
            mWarningActionButton.setOnActionButtonClickListener(null);
        }

        mWarningActionButton = actionButton;

        if (mWarningActionButton != null) {
            mWarningActionButton.setOnActionButtonClickListener(this);
        }

        // Drawn at once so a newly attached button reflects the current codes without waiting for
        // a model change.
        updateWarningActionButton();
    }

    public void setWarningMessage(final IWarningMessage warningMessage) {
        // Passing null is allowed; updateWarningMessage then returns without posting anything.
        mWarningMessage = warningMessage;
        updateWarningMessage();
    }

    private void updateWarningMessage() {
        if (mWarningMessage == null) {
            return;
        }

        // Copied to a local so the posted command acts on this view even if setWarningMessage
        // replaces the field before the command runs.
        final IWarningMessage message = mWarningMessage;

        String warningMessage = null;

        // The message is hidden when no data is available (unless it is a service error, a
        // negative RDI code) or when both warning codes are 0; this matches the button's rule.
        if (getDomainModel().isDataAvailable() == false && getDomainModel().getRdiWarningCode() >= 0) {
            postUICommand(new Runnable() { @Override public void run() { message.setVisible(false); } });
        }
        else if (getDomainModel().getRdiWarningCode() == Constants.WARNING_CODE_NONE
                &&  getDomainModel().getAppWarningCode() == Constants.WARNING_CODE_NONE) {
            postUICommand(new Runnable() { @Override public void run() { message.setVisible(false); } });
        }
        else {
            // The app code is mapped first and the RDI code second, so a listed RDI code overrides
            // the app text; for example app WARNING_WTD_6h_WARNING with RDI WARNING_DRIVE_TIME
            // shows the driving-time-exceeded text, while an unlisted RDI code keeps the WTD text.
            switch (getDomainModel().getAppWarningCode()) {
                case Constants.WARNING_WTD_6h_PRE_WARNING:
                    warningMessage = getContext().getString(R.string.wtd_6h_pre_warning);
                    break;

                case Constants.WARNING_WTD_6h_WARNING:
                    warningMessage = getContext().getString(R.string.wtd_6h_warning);
                    break;

                case Constants.WARNING_WTD_60h_PRE_WARNING:
                    warningMessage = getContext().getString(R.string.wtd_60h_pre_warning);
                    break;

                case Constants.WARNING_WTD_60h_WARNING:
                    warningMessage = getContext().getString(R.string.wtd_60h_warning);
                    break;

                case Constants.WARNING_BREAK_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_break_warning);
                    break;

                case Constants.WARNING_BREAK_PRE_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_break_pre_warning);
                    break;
            }

            switch (getDomainModel().getRdiWarningCode()) {
                case Constants.WARNING_DRIVE_TIME_PRE_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_reaching_driving_time_limit);
                    break;

                case Constants.WARNING_DRIVE_TIME:
                    warningMessage = getContext().getString(R.string.dds_warning_driving_time_limit_exceeded);
                    break;

                case Constants.WARNING_DAILY_DRIVE_TIME_PRE_WARNING:
                {
                    warningMessage = getContext().getString(R.string.dds_warning_reaching_daily_driving_time_limit);
                    break;
                }

                case Constants.WARNING_DAILY_DRIVE_TIME_WARNING:
                {
                    // This code picks one of two messages depending on whether the daily drive
                    // time remaining has reached 0 or below.
                    if (getDomainModel().getDailyDriveTimeRemaining() <= 0) {
                        warningMessage = getContext().getString(R.string.dds_warning_daily_driving_time_limit_exceeded);
                    }
                    else {
                        warningMessage = getContext().getString(R.string.dds_warning_9h_driving_time_limit_exceeded);
                    }
                    break;
                }

                case Constants.WARNING_DAILY_WEEKLY_REST_PRE_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_daily_weekly_rest_pre_warning);
                    break;

                case Constants.WARNING_DAILY_WEEKLY_REST_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_daily_weekly_rest_warning);
                    break;

                case Constants.WARNING_WEEKLY_DRIVE_TIME_PRE_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_reaching_weekly_driving_time_limit);
                    break;

                case Constants.WARNING_WEEKLY_DRIVE_TIME_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_weekly_driving_time_limit_exceeded);
                    break;

                case Constants.WARNING_2WEEK_DRIVE_TIME_PRE_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_reaching_2_week_driving_time_limit);
                    break;

                case Constants.WARNING_2WEEK_DRIVE_TIME_WARNING:
                    warningMessage = getContext().getString(R.string.dds_warning_2_week_driving_time_limit_exceeded);
                    break;

                case Constants.WARNING_DRIVER1_CARD_EXPIRY:
                    warningMessage = getContext().getString(R.string.dds_warning_driver_1_card_expires_soon);
                    break;

                case Constants.WARNING_DRIVER1_MANDATORY_DOWNLOAD:
                    warningMessage = getContext().getString(R.string.dds_warning_driver_1_card_data_download_required);
                    break;

                case Constants.WARNING_CANNOT_CONNECT_DONGLE:
                    warningMessage = getContext().getString(R.string.dds_service_error_cannot_connect_dongle);
                    break;
                case Constants.WARNING_BLUETOOTH_NOT_AVAILABLE:
                    warningMessage = getContext().getString(R.string.dds_service_error_no_bluetooth_hardware);
                    break;

                case Constants.WARNING_ERROR:
                    warningMessage = getContext().getString(R.string.dds_error);
                    break;
            }

            // Reached when neither code matches a case, for example an RDI code missing from the
            // switch while the app code is WARNING_CODE_NONE.
            if (warningMessage == null) {
                warningMessage = getContext().getString(R.string.dds_unknown_warning);
            }

            // Unlike the button, the text is chosen now, at posting time, from the model's current
            // values.
            final String finalWarningMessage = warningMessage;

            postUICommand(new Runnable() {
                @Override
                public void run() {
                    message.setVisible(true);
                    message.setWarningMessage(finalWarningMessage);
                }
            });
        }
    }

    private void updateWarningActionButton() {
        if (mWarningActionButton != null) {
            final IActionButton button = mWarningActionButton;

            postUICommand(new Runnable() {
                @Override
                public void run() {
                    // Computed when the command runs, from the model's values at that moment. With
                    // no data, a negative RDI code shows the button and a non-negative one hides
                    // it; with data, it shows whenever either code is not WARNING_CODE_NONE.
                    final boolean visible = (getDomainModel().getRdiWarningCode() != Constants.WARNING_CODE_NONE || getDomainModel().getAppWarningCode() != Constants.WARNING_CODE_NONE)
                                             && (getDomainModel().isDataAvailable() || getDomainModel().getRdiWarningCode() < 0);
                    button.setVisible(visible);
                }
            });
        }
    }
}

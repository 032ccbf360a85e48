/*
 * Tells the user why domain data is not yet available and shows a busy indicator meanwhile. The
 * controller listens to both the domain model and the default shared preferences from construction
 * until dispose. Model changes to data availability or card slot status refresh both the indicator
 * and the message, while a change of the dongle Bluetooth preference refreshes only the message.
 * The message is chosen in a controller command from the data source preference and the tachograph
 * status, and the finished text is then handed to the UI in a second command.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.ITextView;
import se.galvilor.stoneridge.dds.android.view.IViewable;

/**
 * Shows a connection status message and an indicator while the data of the domain model is not available.
 */

public class DDSConnectivityController extends Controller implements IObserver<DomainModel>, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The text view which will display a message from this controller
     */
    private ITextView mMessageTextView;

    /**
     * An object implementing the IViewable interface which this controller will make visible whenever the
     * data source is not available
     */
    private IViewable mEstablishingConnectionIndicator;



    /**
     * Constructor for the DDSConnectivityController class.
     * @param parameters The controller parameters
     */
    public DDSConnectivityController(final ControllerParameters parameters) {
        super(parameters);

        // Let this controller observe the model, so that the controller can react on data source
        // related model changes.
        getDomainModel().registerObserver(this);
        // The default preferences are fetched again in dispose, and registering and unregistering
        // the same listener object pairs the two calls.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Removes both listeners added in the constructor, so neither the preferences nor the
        // model keep calling this controller.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        getDomainModel().unregisterObserver(this);
    }

    @Override
    public void update(DomainModel model, int changeSet) {
        // Only these two flags affect the message or the indicator; other model changes are
        // ignored.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE) ||
            IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_CARD_SLOT_STATUS)) {
            updateIndicator();
            updateMessage();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any other key is ignored, so outside of model changes only this setting triggers a new
        // message.
        if (Preferences.PREF_DONGLE_BLUETOOTH_CONNECTION.equals(key)) {
            updateMessage();
        }
    }

    /**
     * Sets the view and refreshes at once; passing null makes later message refreshes do nothing.
     */
    public void setMessageTextView(ITextView textView) {
        this.mMessageTextView = textView;
        updateMessage();
    }

    /**
     * Sets the view and refreshes its visibility at once; with null, indicator refreshes do
     * nothing.
     */
    public void setEstablishingConnectionIndicator(IViewable view) {
        this.mEstablishingConnectionIndicator = view;
        updateIndicator();
    }

    private void updateMessage() {
        // Captured so both posted commands use the view seen here, even if the setter swaps it
        // later.
        final ITextView view = mMessageTextView;
        if (view != null) {
            postControllerCommand(new Runnable() {
                @Override
                public void run() {

                    final String message;
                    // While data is available the message is null and that is what the view
                    // receives; otherwise the text depends on the data source and its Bluetooth
                    // setting.
                    if (!getDomainModel().isDataAvailable()) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        String dataSource = Preferences.getDataSource(prefs);
                        Resources resources = getContext().getResources();

                        // Example: with the simulator source selected and the simulator connection
                        // equal to NONE_BLUETOOTH_CONNECTION, the user is asked to pick a
                        // simulator; with any other address, the connecting status is shown.
                        if (Preferences.DATA_SOURCE_SIMULATOR_BT.equals(dataSource)) {
                            String bluetoothAddress = Preferences.getSimulatorBluetoothConnection(prefs);
                            if (Preferences.NONE_BLUETOOTH_CONNECTION.equals(bluetoothAddress)) {
                                message = resources.getString(R.string.hint_select_simulator_in_preferences);
                            } else {
                                message = resources.getString(R.string.status_connecting_to_simulator);
                            }

                        }
                        else if (Preferences.DATA_SOURCE_DORIS_DONGLE_BT.equals(dataSource)) {
                            String bluetoothAddress = Preferences.getDongleBluetoothConnection(prefs);
                            if (Preferences.NONE_BLUETOOTH_CONNECTION.equals(bluetoothAddress)) {
                                message = resources.getString(R.string.hint_select_dongle_in_preferences);
                            }
                            else {
                                // Only reached for the dongle source with a dongle chosen; for
                                // example, a tachograph status of EMPTY gives the card-slot-empty
                                // text, and any status not listed gives the connecting-to-dongle
                                // text.
                                switch (getDomainModel().getTachographStatus()) {
                                    case DDS_NOT_SUPPORTED:
                                        message = resources.getString(R.string.status_dds_not_available_in_tachograph);
                                        break;
                                    case DDS_DISABLED:
                                        message = resources.getString(R.string.status_dds_disabled_in_tachograph);
                                        break;
                                    case EMPTY:
                                        message = resources.getString(R.string.status_card_slot_empty);
                                        break;
                                    case NOT_AUTHENTICATED:
                                        message = resources.getString(R.string.status_waiting_for_card_auth);
                                        break;
                                    default:
                                        message = resources.getString(R.string.status_connecting_to_dongle);
                                        break;
                                }
                            }
                        }
                        else {
                            // Unknown data source type
                            message = resources.getString(R.string.status_starting_demo_mode);
                        }
                    }
                    else {
                        message = null;
                    }

                    // Only the finished string crosses into the UI command; all preference and
                    // model reads happen in the controller command.
                    postUICommand(new Runnable() {
                        @Override
                        public void run() {
                            view.setText(message);
                        }
                    });
                }
            });
        }
    }

    /**
     * Unlike updateMessage, availability is read inside the UI command when it runs, not before
     * posting.
     */
    private void updateIndicator() {
        final IViewable view = mEstablishingConnectionIndicator;
        if (view != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    // Make the view visible whenever the data source is not available
                    view.setVisible(!getDomainModel().isDataAvailable());
                }
            });
        }
    }
}

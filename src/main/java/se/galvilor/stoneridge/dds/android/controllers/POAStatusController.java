/*
 * Shows a POA action button and a warning message under one condition: the current activity is an
 * available break, data is available, and isTachographVersion75 is false. The controller observes
 * the current DDS activity for type changes and the domain model for data availability. Both paths
 * recompute that condition and post UI commands to show or hide the two views. Clicking the button
 * toggles the message. Setters attach views and refresh them immediately, and dispose removes both
 * observers.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IActionButton;
import se.galvilor.stoneridge.dds.android.view.IWarningMessage;

public class POAStatusController extends Controller implements IObserver<DDSActivity>, IActionButton.OnActionButtonClickListener
{

    /**
     * Null until the first type change arrives; used to skip refreshes when the type flag fires
     * but the type is unchanged.
     */
    private DDSActivityType mLastActivityType;
    private IActionButton mPoaActionButton;
    private IWarningMessage mPoaMessage;

    /**
     * A separate object is needed because the class already implements IObserver for DDSActivity,
     * and Java cannot implement the same generic interface twice with another type argument.
     */
    final IObserver<DomainModel> mDomainModelObserver = new IObserver<DomainModel>() {
        @Override
        public void update(DomainModel observable, int changeSet) {
            if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
                updatePoaActionButton();
                updatePoaMessage();
            }
        }
    };

    public POAStatusController(ControllerParameters parameters) {
        super(parameters);

        getDomainModel().getCurrentDDSActivity().registerObserver(this);
        getDomainModel().registerObserver(mDomainModelObserver);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void dispose() {
        super.dispose();

        getDomainModel().unregisterObserver(mDomainModelObserver);
        getDomainModel().getCurrentDDSActivity().unregisterObserver(this);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void update(DDSActivity observable, int changeSet) {
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_ACTIVITY_TYPE)) {
            final DDSActivityType type = getDomainModel().getCurrentDDSActivity().getDDSActivityType();

            // For example, going from AVAILABLE_BREAK to AVAILABLE_BREAK matches the stored type,
            // so nothing is posted. A change to any other type stores it and refreshes both views.
            if (!type.equals(mLastActivityType)) {
                mLastActivityType = type;

                updatePoaActionButton();
                updatePoaMessage();
            }
        }
    }

    @Override
    public void onActionButtonClick(IActionButton source) {
        if (source == mPoaActionButton) {
            // Toggles from the message's current visibility, so a second click hides what the
            // first showed; the next refresh resets it from the condition.
            mPoaMessage.setVisible(!mPoaMessage.isVisible());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setPOAActionButton(final IActionButton actionButton) {
        if (mPoaActionButton != null) {
            mPoaActionButton.setOnActionButtonClickListener(null);
        }

        mPoaActionButton = actionButton;

        if (mPoaActionButton != null) {
            mPoaActionButton.setOnActionButtonClickListener(this);
        }

        updatePoaActionButton();
    }

    public void setPOAMessage(IWarningMessage message) {
        mPoaMessage = message;
        updatePoaMessage();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void updatePoaMessage() {
        if (mPoaMessage == null) {
            return;
        }

        final IWarningMessage message = mPoaMessage;

        final DomainModel domainModel = getDomainModel();
        // Evaluated now, on the calling thread, and only the chosen command is posted. The
        // button's update does the same test inside its command, at run time.
        final boolean goToPOA = (domainModel.getCurrentDDSActivity().getDDSActivityType() == DDSActivityType.AVAILABLE_BREAK
                && (domainModel.isDataAvailable() && !domainModel.isTachographVersion75()));

        if (goToPOA) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    message.setVisible(true);
                    // The warning text is set each time the message is shown, from the
                    // poa_as_break string resource.
                    message.setWarningMessage(getContext().getString(R.string.poa_as_break));
                }
            });
        } else {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    message.setVisible(false);
                }
            });
        }
    }

    private void updatePoaActionButton() {
        if (mPoaActionButton == null) {
            return;
        }

        final IActionButton actionButton = mPoaActionButton;

        postUICommand(new Runnable() {
            @Override
            public void run() {
                final DomainModel domainModel = getDomainModel();
                // Same condition as the message uses; change both together if the rule for showing
                // POA changes.
                final boolean show = (domainModel.getCurrentDDSActivity().getDDSActivityType() == DDSActivityType.AVAILABLE_BREAK
                        && (domainModel.isDataAvailable() && !domainModel.isTachographVersion75()));
                actionButton.setVisible(show);
            }
        });
    }
}

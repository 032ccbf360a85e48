package se.galvilor.stoneridge.dds.android.controllers;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.ITimeView;

/**
 * Presents the end time of a DDS activity in a time view.
 */

public final class DDSActivityEndTimeController extends Controller implements IObserver<DDSActivity> {

    /**
     * The activity model presented by this controller.
     */
    private final DDSActivity mDdsActivity;

    private ITimeView mView;



    /**
     * Create a new instance of the DDSActivityEndTimeController class
     * @param parameters The parameters used to create the controller instance
     * @param ddsActivity The {@link se.galvilor.stoneridge.dds.android.model.DDSActivity} model for which this controller will present an activity.
     */
    public DDSActivityEndTimeController(final ControllerParameters parameters, final DDSActivity ddsActivity) {
        super(parameters);

        if (ddsActivity == null) {
            throw new IllegalArgumentException("ddsActivity cannot be null.");
        }

        mDdsActivity = ddsActivity;

        mDdsActivity.registerObserver(this);
    }

    @Override
    public void dispose() {
        super.dispose();

        mDdsActivity.unregisterObserver(this);

        mView = null;
    }

    @Override
    public void update(DDSActivity observable, int changeSet) {
        // Only these two flags refresh the end time; other model changes leave it as shown.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_END_TIME) ||
            ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            safelyUpdateView();
        }
    }

    public void setView(final ITimeView view) {
        // The view is assigned on the controller thread and filled at once, so it does not wait
        // for the next model change.
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mView = view;

                safelyUpdateView();
            }
        });
    }

    private void safelyUpdateView() {
        // The local copy lets the posted UI command keep its view even if dispose sets mView to
        // null before the command runs.
        final ITimeView view = mView;
        if (view != null) {
            // A WAIT_FOR_UTC_WEEK activity clears the view, just as missing data does.
            if (mDdsActivity.isDataAvailable() && mDdsActivity.getDDSActivityType() != DDSActivityType.WAIT_FOR_UTC_WEEK) {
                // Read before posting, so the UI command shows the end time as it was at this
                // point.
                final Date date = mDdsActivity.getEndTime();
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.update(date);
                    }
                });
            }
            else {
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.clear();
                    }
                });
            }
        }
    }
}

/*
 * Keeps a duration view in step with one DDS activity, which it observes from construction until
 * dispose. Changes to start time, end time or data availability, and each call to setView, lead to
 * safelyUpdateView. That method posts a UI command that either shows the duration or clears the
 * view, depending on data availability and the activity type.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDurationView;

/**
 * Presents the duration of a DDS activity in a duration view.
 */

public final class DDSActivityDurationController extends Controller implements IObserver<DDSActivity> {

    /**
     * The activity model presented by this controller.
     */
    private final DDSActivity mDdsActivity;

    /**
     * Written only inside the command posted by setView and set to null by dispose; while it is
     * null, every refresh does nothing.
     */
    private IDurationView mView;



    /**
     * Create a new instance of the DDSActivityDurationController class
     * @param parameters The parameters used to create the controller instance
     * @param ddsActivity The {@link se.galvilor.stoneridge.dds.android.model.DDSActivity} model for which this controller will present an activity.
     */
    public DDSActivityDurationController(final ControllerParameters parameters, final DDSActivity ddsActivity) {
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

        // After this the activity no longer calls update, and nulling mView turns any refresh
        // still queued into a no-op.
        mDdsActivity.unregisterObserver(this);

        mView = null;
    }

    @Override
    public void update(DDSActivity observable, int changeSet) {
        // Only these three flags affect the duration; a change set carrying only
        // CHANGE_FLAG_TIME_REMAINING, for example, leaves the view untouched.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_START_TIME) ||
            ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_END_TIME) ||
            ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            safelyUpdateView();
        }
    }

    public void setView(final IDurationView view) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mView = view;

                safelyUpdateView();
            }
        });
    }

    private void safelyUpdateView() {
        // Copied to a local so the null check and the posted runnable use the same view even if
        // setView or dispose replaces the field in between.
        final IDurationView view = mView;
        if (view != null) {
            if (mDdsActivity.isDataAvailable() && mDdsActivity.getDDSActivityType() != DDSActivityType.WAIT_FOR_UTC_WEEK) {
                // Read before posting, so the UI command shows the value that passed the checks
                // above.
                final int duration = mDdsActivity.getDuration();
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.update(duration);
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

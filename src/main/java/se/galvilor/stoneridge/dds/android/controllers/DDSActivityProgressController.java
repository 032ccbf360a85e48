/*
 * Drives a progress view from one DDS activity, using the activity's duration as the maximum and
 * its remaining time until end as the progress value. Start or end time changes refresh only the
 * maximum, time-remaining changes refresh only the progress, and setView refreshes both. Each
 * refresh checks data availability and the activity type, then posts either the values or a clear
 * to the UI.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IProgressView;

/**
 * Presents the progress of a DDS activity in a progress view.
 */

public final class DDSActivityProgressController extends Controller implements IObserver<DDSActivity> {

    /**
     * The activity model presented by this controller.
     */
    private final DDSActivity mDdsActivity;

    /**
     * Assigned inside the command posted by setView and set to null by dispose; the helpers do
     * nothing while it is null.
     */
    private IProgressView mProgressView;


    /**
     * Create a new instance of the DDSActivityProgressController class
     * @param parameters The parameters used to create the controller instance
     * @param ddsActivity The {@link se.galvilor.stoneridge.dds.android.model.DDSActivity} model for which this controller will present an activity.
     */
    public DDSActivityProgressController(final ControllerParameters parameters, final DDSActivity ddsActivity) {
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

        mProgressView = null;
    }

    @Override
    public void update(DDSActivity observable, int changeSet) {
        // The two checks are independent, so a change set with both an end-time flag and
        // CHANGE_FLAG_TIME_REMAINING refreshes the maximum and then the progress.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_START_TIME) ||
            ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_END_TIME)) {
            // The view is passed in, so each helper checks and posts to the view it was given
            // rather than rereading a field that may change.
            safelyUpdateProgressViewMax(mProgressView);
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_TIME_REMAINING)) {
            safelyUpdateProgressViewProgress(mProgressView);
        }
    }

    public void setView(final IProgressView view) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mProgressView = view;

                // Both parts are refreshed, since a newly attached view has neither its maximum
                // nor its progress yet.
                safelyUpdateProgressView();
            }
        });
    }

    private void safelyUpdateProgressView() {
        safelyUpdateProgressViewMax(mProgressView);
        safelyUpdateProgressViewProgress(mProgressView);
    }

    private void safelyUpdateProgressViewMax(IProgressView view) {
        if (view != null) {
            // Same condition as in the progress helper: with no data, or a WAIT_FOR_UTC_WEEK
            // activity, the view is cleared instead.
            if (mDdsActivity.isDataAvailable() && mDdsActivity.getDDSActivityType() != DDSActivityType.WAIT_FOR_UTC_WEEK) {
                final int duration = mDdsActivity.getDuration();
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.setMax(duration);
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

    private void safelyUpdateProgressViewProgress(IProgressView view) {
        if (view != null) {
            if (mDdsActivity.isDataAvailable() && mDdsActivity.getDDSActivityType() != DDSActivityType.WAIT_FOR_UTC_WEEK) {
                // The progress value is the remaining time itself: with a duration of 60 and 15
                // remaining, the view gets a maximum of 60 and a progress of 15.
                final int timeRemainingUntilEnd = mDdsActivity.getTimeRemainingUntilEnd();
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.setProgress(timeRemainingUntilEnd);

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

/*
 * Shows session, daily and weekly remaining drive time in three duration views. Each setter is
 * queued through postControllerCommand; it stores its view and refreshes it at once. After that,
 * the domain model observer refreshes views by change flag. Each refresh reads isDataAvailable:
 * with data it posts the matching remaining time, and without data it posts a clear. A null view
 * is skipped, so views can be set in any order or removed by passing null.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDurationView;

public final class DriveOverviewController extends Controller implements IObserver<DomainModel> {

    private IDurationView mSessionDriveTimeView;
    private IDurationView mDailyDriveTimeView;
    private IDurationView mWeeklyDriveTimeView;

    public DriveOverviewController(ControllerParameters controllerParameters) {
        super(controllerParameters);
        getDomainModel().registerObserver(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        getDomainModel().unregisterObserver(this);

        // After disposal the controller holds no view references, so any refresh still reaching it
        // posts nothing.
        mSessionDriveTimeView = null;
        mDailyDriveTimeView = null;
        mWeeklyDriveTimeView = null;
    }

    @Override
    public void update(DomainModel observable, int changeSet) {
        // The data available flag refreshes all three views, each drive time flag only its own. A
        // change set with several of these flags refreshes a view more than once.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            updateSessionDriveTimeView();
            updateDailyDriveTimeView();
            updateWeeklyDriveTimeView();
        }

        // Each drive time flag refreshes its own view independently; several flags in one change
        // set refresh several views.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_SESSION_DRIVE_TIME_REMAINING)) {
            updateSessionDriveTimeView();
        }

        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_DAILY_DRIVE_TIME_REMAINING)) {
            updateDailyDriveTimeView();
        }

        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_WEEKLY_DRIVE_TIME_REMAINING)) {
            updateWeeklyDriveTimeView();
        }
    }

    public void setSessionDriveTimeView(final IDurationView view) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mSessionDriveTimeView = view;
                updateSessionDriveTimeView();
            }
        });
    }

    public void setDailyDriveTimeView(final IDurationView view) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mDailyDriveTimeView = view;
                updateDailyDriveTimeView();
            }
        });
    }

    public void setWeeklyDriveTimeView(final IDurationView view) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mWeeklyDriveTimeView = view;
                updateWeeklyDriveTimeView();
            }
        });
    }

    private void updateSessionDriveTimeView() {
        // Availability is checked on every refresh, so one view can be cleared while the values
        // behind the others are stale.
        if (getDomainModel().isDataAvailable()) {
            // The remaining time is read now, on the calling side, and captured in the posted
            // task, so the UI shows the value as it was at refresh time.
            safelyUpdateDurationView(mSessionDriveTimeView, getDomainModel().getSessionDriveTimeRemaining());
        } else {
            safelyClearDurationView(mSessionDriveTimeView);
        }
    }

    private void updateDailyDriveTimeView() {
        if (getDomainModel().isDataAvailable()) {
            safelyUpdateDurationView(mDailyDriveTimeView, getDomainModel().getDailyDriveTimeRemaining());
        } else {
            safelyClearDurationView(mDailyDriveTimeView);
        }
    }

    private void updateWeeklyDriveTimeView() {
        if (getDomainModel().isDataAvailable()) {
            safelyUpdateDurationView(mWeeklyDriveTimeView, getDomainModel().getWeeklyDriveTimeRemaining());
        } else {
            safelyClearDurationView(mWeeklyDriveTimeView);
        }
    }

    /**
     * The null check runs before posting. Both the view and the duration are captured as they are
     * at call time, so a later setter call does not redirect this update.
     */
    private void safelyUpdateDurationView(final IDurationView view, final int duration) {
        if (view != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    view.update(duration);
                }
            });
        }
    }

    private void safelyClearDurationView(final IDurationView view) {
        if (view != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    view.clear();
                }
            });
        }
    }
}

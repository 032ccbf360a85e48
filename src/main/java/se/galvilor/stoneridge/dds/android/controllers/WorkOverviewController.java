/*
 * Drives a work-overview panel made of three duration views (session work time remaining, break
 * time today, weekly work time remaining) plus a wrapper and a not-available message whose
 * visibility depends on whether WTD is enabled and on the tachograph version. As a DomainModel
 * observer it refreshes only the parts whose change flags are set in each update. View setters
 * assign their field inside postControllerCommand and then draw, and every change to a view is
 * posted with postUICommand. dispose unregisters the observer and drops the duration views, so
 * later draws skip them.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.ITextView;
import se.galvilor.stoneridge.dds.android.view.IViewable;

public final class WorkOverviewController extends Controller implements IObserver<DomainModel> {

    private IViewable mWorkOverviewWrapper;
    private ITextView mWorkOverviewNotAvailableMessage;

    private IDurationView mSessionWorkTimeView;
    private IDurationView mBreakTimeTodayView;
    private IDurationView mWeeklyWorkTimeView;

    public WorkOverviewController(final ControllerParameters controllerParameters) {
        super(controllerParameters);

        getDomainModel().registerObserver(this);
    }

    @Override
    public void dispose() {
        super.dispose();

        getDomainModel().unregisterObserver(this);

        mSessionWorkTimeView = null;
        mBreakTimeTodayView = null;
        mWeeklyWorkTimeView = null;
    }

    @Override
    public void update(final DomainModel observable, final int changeSet) {
        // A data-availability change refreshes all three views, since each switches between
        // showing a value and being cleared; if a value flag arrives in the same change set, that
        // view is posted twice with the same value.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            updateSessionWorkTimeView();
            updateBreakTimeTodayView();
            updateWeeklyWorkTimeView();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_SESSION_WORK_TIME_REMAINING)) {
            updateSessionWorkTimeView();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_BREAK_TIME_TODAY)) {
            updateBreakTimeTodayView();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_WEEKLY_WORK_TIME_REMAINING)) {
            updateWeeklyWorkTimeView();
        }

        // Either flag can change which of the wrapper and the message should show, so both lead to
        // the same visibility refresh.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_TACHOGRAPH_VERSION_7_5)
            || ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_WTD_ENABLED)) {
            updateWorkOverviewVisibility();
        }
    }

    public void setSessionWorkTimeView(final IDurationView view) {
        // The field is written inside the posted controller command and the view is drawn in that
        // same command, so it shows the current value as soon as it is attached.
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mSessionWorkTimeView = view;
                updateSessionWorkTimeView();
            }
        });
    }

    public void setBreakTimeTodayView(final IDurationView view) {
        postControllerCommand(new Runnable() {
            public void run() {
                mBreakTimeTodayView = view;
                updateBreakTimeTodayView();
            }
        });
    }

    public void setWorkOverviewWrapper(final IViewable view) {
        // Unlike the other setters this does not draw; the wrapper first gets a visibility when
        // the message view is set or a WTD or version flag changes.
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mWorkOverviewWrapper = view;
            }
        });
    }

    public void setWorkOverviewNotAvailableMessage(final ITextView view) {
        // Checked before posting because both visibility methods cast this view to IViewable; a
        // null view is rejected here too, since null is never an instance of any type.
        if (view instanceof IViewable == false) {
            throw new IllegalArgumentException("View must implement IViewable.");
        }

        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mWorkOverviewNotAvailableMessage = view;
                updateWorkOverviewVisibility();
            }
        });
    }

    public void setWeeklyWorkTimeView(final IDurationView view) {
        postControllerCommand(new Runnable() {
            public void run() {
                mWeeklyWorkTimeView = view;
                updateWeeklyWorkTimeView();
            }
        });
    }

    private void updateSessionWorkTimeView() {
        // Without data the view is cleared rather than left showing a stale duration; the other
        // two duration updates follow the same rule.
        if (getDomainModel().isDataAvailable()) {
            safelyUpdateDurationView(mSessionWorkTimeView, getDomainModel().getSessionWorkTimeRemaining());
        }
        else {
            safelyClearDurationView(mSessionWorkTimeView);
        }
    }

    private void updateBreakTimeTodayView() {
        if (getDomainModel().isDataAvailable()) {
            safelyUpdateDurationView(mBreakTimeTodayView, getDomainModel().getBreakTimeToday());
        }
        else {
            safelyClearDurationView(mBreakTimeTodayView);
        }
    }

    private void updateWorkOverviewVisibility() {
        // An enabled WTD shows the overview whatever the version; otherwise the message text
        // depends only on whether the tachograph is version 7.5.
        if (getDomainModel().isWtdEnabled()) {
            safelyShowWorkOverviewAndHideWorkOverviewMessage();
        }
        else {
            if (getDomainModel().isTachographVersion75()) {
                // Tachograph version 7.5, but WTD is not enabled
                safelyHideWorkOverviewAndShowWorkOverviewMessage(getContext().getString(R.string.work_overview_not_available_no_wtd));
            }
            else {
                // Tachograph version is older than 7.5
                safelyHideWorkOverviewAndShowWorkOverviewMessage(getContext().getString(R.string.work_overview_not_available_old_tachograph));
            }
        }
    }

    private void updateWeeklyWorkTimeView() {
        if (getDomainModel().isDataAvailable()) {
            safelyUpdateDurationView(mWeeklyWorkTimeView, getDomainModel().getWeeklyWorkTimeRemaining());
        }
        else {
            safelyClearDurationView(mWeeklyWorkTimeView);
        }
    }

    /**
     * The duration is read when posting, not when the command runs, and a null view is skipped,
     * which covers views not yet set or dropped by dispose.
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

    private void safelyShowWorkOverviewAndHideWorkOverviewMessage() {
        // Copies the fields so the posted command uses the views set at posting time.
        final ITextView messageView = mWorkOverviewNotAvailableMessage;
        final IViewable wrapper = mWorkOverviewWrapper;
        // Nothing is posted while the message view is unset, so the wrapper keeps its visibility
        // until a message view arrives, and setting that view triggers the refresh.
        if (messageView != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    if (messageView != null) {
                        ((IViewable)messageView).setVisible(false);
                    }
                    if (wrapper != null) {
                        wrapper.setVisible(true);
                    }
                }
            });
        }
    }

    private void safelyHideWorkOverviewAndShowWorkOverviewMessage(final String message) {
        final ITextView messageView = mWorkOverviewNotAvailableMessage;
        final IViewable wrapper = mWorkOverviewWrapper;
        // Same rule as the show path: without a message view the wrapper stays as it is; the text
        // is set in the same command that makes the message visible.
        if (messageView != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    if (wrapper != null) {
                        wrapper.setVisible(false);
                    }
                    if (messageView != null) {
                        ((IViewable)messageView).setVisible(true);
                        messageView.setText(message);
                    }
                }
            });
        }
    }

    private void safelyClearDurationView(final IDurationView view) {
        // Clearing is posted only for a set view, so updates before attachment or after dispose do
        // nothing.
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

package se.galvilor.stoneridge.dds.android.controllers;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.ITimeView;
import se.galvilor.stoneridge.dds.android.view.IView;
import se.galvilor.stoneridge.dds.android.view.IViewable;

/**
 * Fills time and duration views for the nearest break, daily rest and weekly rest, and clears them
 * when that rest is unavailable or no data is available. Every view is optional and may be set in
 * any order.
 */
public final class StaticBreakOverviewController extends Controller implements IObserver<DomainModel> {

    // The domain model this controller observes.
    private final DomainModel mDomainModel;

    // Views to control.
    private ITimeView mBreakTimeView;
    private ITimeView mDailyRestTimeView;
    private ITimeView mWeeklyRestTimeView;
    private IDurationView mBreakDurationView;
    private IDurationView mDailyRestDurationView;
    private IDurationView mWeeklyRestDurationView;

    // Viewables to control.
    private IViewable mWeeklyRestTimeViewable;
    private IViewable mWeeklyRestDateViewable;

    // Other views.
    private ITimeView mWeeklyRestDateView;

    // Observer for DDS activity updates.
    private final IObserver<DDSActivity> mActivitiesObserver = new IObserver<DDSActivity>() {
        // Tells the three nearest activities apart by identity; updates from any other activity
        // are ignored.
        @Override
        public void update(DDSActivity observable, int changeSet) {
            // Model changed.
            if (observable == mDomainModel.getNearestBreakActivity()) {
                onNearestBreakActivityUpdate(changeSet);
            } else if (observable == mDomainModel.getNearestDailyRestActivity()) {
                onNearestDailyRestActivityUpdate(changeSet);
            } else if (observable == mDomainModel.getNearestWeeklyRestActivity()) {
                onNearestWeeklyRestActivityUpdate(changeSet);
            }
        }
    };

    /**
     * Constructor.
     *
     * @param parameters Construction parameters.
     */
    public StaticBreakOverviewController(ControllerParameters parameters) {
        super(parameters);

        // Cache domain model.
        mDomainModel = getDomainModel();

        // Register observers.
        mDomainModel.registerObserver(this);
        // One observer serves all three activities, so dispose must unregister it from each of
        // them.
        mDomainModel.getNearestBreakActivity().registerObserver(mActivitiesObserver);
        mDomainModel.getNearestDailyRestActivity().registerObserver(mActivitiesObserver);
        mDomainModel.getNearestWeeklyRestActivity().registerObserver(mActivitiesObserver);
    }

    /**
     * Set the view for break time information.
     *
     * @param timeView View.
     */
    public void setBreakTimeView(ITimeView timeView) {
        mBreakTimeView = timeView;

        updateBreakViewsVisibility();
        updateBreakTimeView();
    }

    /**
     * Set the view for daily rest time information.
     *
     * @param timeView View.
     */
    public void setDailyRestTimeView(ITimeView timeView) {
        mDailyRestTimeView = timeView;

        updateDailyRestViewsVisibility();
        updateDailyRestTimeView();
    }

    /**
     * Set the view for weekly rest time information.
     *
     * @param timeView View.
     */
    public void setWeeklyRestTimeView(ITimeView timeView) {
        mWeeklyRestTimeView = timeView;

        updateWeeklyRestViewsVisibility();
        updateWeeklyRestTimeView();
    }

    /**
     * Set the viewable for weekly rest time information.
     *
     * @param viewable Viewable.
     */
    public void setWeeklyRestTimeViewable(IViewable viewable) {
        mWeeklyRestTimeViewable = viewable;

        updateWeeklyRestViewsVisibility();
        updateWeeklyRestTimeView();
    }

    /**
     * Set the view for weekly rest date information.
     *
     * @param timeView View.
     */
    public void setWeeklyRestDateView(ITimeView timeView) {
        mWeeklyRestDateView = timeView;

        updateWeeklyRestViewsVisibility();
        updateWeeklyRestTimeView();
    }

    /**
     * Set the viewable for weekly rest date information.
     *
     * @param viewable Viewable.
     */
    public void setWeeklyRestDateViewable(IViewable viewable) {
        mWeeklyRestDateViewable = viewable;

        updateWeeklyRestViewsVisibility();
        updateWeeklyRestTimeView();
    }

    /**
     * Set the view for break duration information.
     *
     * @param durationView View.
     */
    public void setBreakDurationView(IDurationView durationView) {
        mBreakDurationView = durationView;

        updateBreakViewsVisibility();
        updateBreakDurationView();
    }

    /**
     * Set the view for daily rest duration information.
     *
     * @param durationView View.
     */
    public void setDailyRestDurationView(IDurationView durationView) {
        mDailyRestDurationView = durationView;

        updateDailyRestViewsVisibility();
        updateDailyRestDurationView();
    }

    /**
     * Set the view for weekly rest duration information.
     *
     * @param durationView View.
     */
    public void setWeeklyRestDurationView(IDurationView durationView) {
        mWeeklyRestDurationView = durationView;

        updateWeeklyRestViewsVisibility();
        updateWeeklyRestDurationView();
    }

    @Override
    public void dispose() {
        // The observers are removed before the views are dropped, so no new refresh starts for
        // views about to be set to null. Later refreshes skip null views through the checks in the
        // safely helpers.
        super.dispose();

        // Unregister observers.
        mDomainModel.unregisterObserver(this);
        mDomainModel.getNearestBreakActivity().unregisterObserver(mActivitiesObserver);
        mDomainModel.getNearestDailyRestActivity().unregisterObserver(mActivitiesObserver);
        mDomainModel.getNearestWeeklyRestActivity().unregisterObserver(mActivitiesObserver);

        // Clear views.
        mBreakTimeView = null;
        mDailyRestTimeView = null;
        mWeeklyRestTimeView = null;
        mBreakDurationView = null;
        mDailyRestDurationView = null;
        mWeeklyRestDurationView = null;
    }

    // Domain model changed.
    @Override
    public void update(DomainModel observable, int changeSet) {
        onDomainModelUpdate(changeSet);
    }

    /**
     * React on domain model updates.
     *
     * @param changeSet Flags indicating domain model changes.
     */
    private void onDomainModelUpdate(int changeSet) {
        // Set view visibility.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            // This flag refreshes all three categories, while each flag below refreshes one. A
            // change set that carries several flags refreshes a category more than once, which
            // only posts the same values again.
            updateBreakViewsVisibility();
            updateDailyRestViewsVisibility();
            updateWeeklyRestViewsVisibility();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_BREAK_AVAILABLE)) {
            updateBreakViewsVisibility();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DAILY_REST_AVAILABLE)) {
            updateDailyRestViewsVisibility();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_WEEKLY_REST_AVAILABLE)
                || ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_CURRENT_TIME)) {
            updateWeeklyRestViewsVisibility();
        }
    }

    /**
     * React on break activity update.
     *
     * @param changeSet Flags indicating DDSActivity changes.
     */
    private void onNearestBreakActivityUpdate(int changeSet) {
        // The start time follows its own flag only, while the duration also follows the end time.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_START_TIME)) {
            updateBreakTimeView();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_START_TIME)
                || ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_END_TIME)) {
            updateBreakDurationView();

        }
    }

    /**
     * React on daily rest activity update.
     *
     * @param changeSet Flags indicating DDSActivity changes.
     */
    private void onNearestDailyRestActivityUpdate(int changeSet) {
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_START_TIME)) {
            updateDailyRestTimeView();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_START_TIME)
                || ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_END_TIME)) {
            updateDailyRestDurationView();
        }
    }

    /**
     * React on weekly rest activity update.
     *
     * @param changeSet Flags indicating DDSActivity changes.
     */
    private void onNearestWeeklyRestActivityUpdate(int changeSet) {
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_START_TIME)) {
            updateWeeklyRestTimeView();
        }

        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_START_TIME)
                || ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_END_TIME)) {
            updateWeeklyRestDurationView();
        }
    }

    /**
     * Update visibility of break time and duration views.
     */
    private void updateBreakViewsVisibility() {
        // When the break is unavailable, its views are cleared, not hidden.
        if (mDomainModel.isBreakAvailable()) {
            updateBreakTimeView();
            updateBreakDurationView();
        } else {
            safelyClearView(mBreakTimeView);
            safelyClearView(mBreakDurationView);
        }
    }

    /**
     * Update break time view.
     */
    private void updateBreakTimeView() {
        // Without data, or while the break is unavailable, the nearest activity is not read at all
        // and the view is cleared.
        if (mDomainModel.isDataAvailable() && mDomainModel.isBreakAvailable()) {
            safelyUpdateTimeView(mBreakTimeView, mDomainModel.getNearestBreakActivity().getStartTime());
        } else {
            safelyClearView(mBreakTimeView);
        }
    }

    /**
     * Update break duration view.
     */
    private void updateBreakDurationView() {
        if (mDomainModel.isDataAvailable() && mDomainModel.isBreakAvailable()) {
            safelyUpdateDurationView(mBreakDurationView, mDomainModel.getNearestBreakActivity().getDuration());
        } else {
            safelyClearView(mBreakDurationView);
        }
    }

    /**
     * Update visibility of daily rest time and duration views.
     */
    private void updateDailyRestViewsVisibility() {
        if (mDomainModel.isDailyRestAvailable()) {
            updateDailyRestTimeView();
            updateDailyRestDurationView();
        } else {
            safelyClearView(mDailyRestTimeView);
            safelyClearView(mDailyRestDurationView);
        }
    }

    /**
     * Update the daily rest time view.
     */
    private void updateDailyRestTimeView() {
        if (mDomainModel.isDataAvailable() && mDomainModel.isDailyRestAvailable()) {
            safelyUpdateTimeView(mDailyRestTimeView, mDomainModel.getNearestDailyRestActivity().getStartTime());
        } else {
            safelyClearView(mDailyRestTimeView);
        }
    }

    /**
     * Update daily rest duration view.
     */
    private void updateDailyRestDurationView() {
        if (mDomainModel.isDataAvailable() && mDomainModel.isDailyRestAvailable()) {
            safelyUpdateDurationView(mDailyRestDurationView, mDomainModel.getNearestDailyRestActivity().getDuration());
        } else {
            safelyClearView(mDailyRestDurationView);
        }
    }

    /**
     * Update visibility of weekly rest time and duration views.
     */
    private void updateWeeklyRestViewsVisibility() {
        // Used only in the available branch; the default has no effect otherwise.
        boolean isNearestWeeklyRestActivityMoreThan24HoursAway = false;

        if (mDomainModel.isWeeklyRestAvailable()) {
            final Date currentTime = mDomainModel.getCurrentDDSTime();
            // The threshold below is one day. A rest starting 23 h 59 min
            // from now shows the time, and one starting exactly 24 h from now shows the date. A
            // rest that has already started gives a negative difference and also shows the time.
            final Date weeklyRestStartTime = mDomainModel.getNearestWeeklyRestActivity().getStartTime();

            // Show the date instead of the time when the weekly rest starts at least a day from now.
            isNearestWeeklyRestActivityMoreThan24HoursAway =
                    (weeklyRestStartTime.getTime() - currentTime.getTime()) >= Constants.MILLS_IN_ONE_DAY;

            safelyUpdateViewVisibility(mWeeklyRestTimeViewable, !isNearestWeeklyRestActivityMoreThan24HoursAway);
            safelyUpdateViewVisibility(mWeeklyRestDateViewable, isNearestWeeklyRestActivityMoreThan24HoursAway);

            // The unavailable branch does not touch the two viewables, so they keep their last
            // visibility while the views are cleared.
            updateWeeklyRestTimeView();
            updateWeeklyRestDurationView();
        } else {
            safelyClearView(mWeeklyRestTimeView);
            safelyClearView(mWeeklyRestDateView);
            safelyClearView(mWeeklyRestDurationView);
        }
    }

    /**
     * Update the weekly rest time view.
     */
    private void updateWeeklyRestTimeView() {
        if (mDomainModel.isDataAvailable() && mDomainModel.isWeeklyRestAvailable()) {
            // Both views get the same start time; which one the user sees depends only on the
            // viewables set in updateWeeklyRestViewsVisibility.
            safelyUpdateTimeView(mWeeklyRestDateView, mDomainModel.getNearestWeeklyRestActivity().getStartTime());
            safelyUpdateTimeView(mWeeklyRestTimeView, mDomainModel.getNearestWeeklyRestActivity().getStartTime());
        } else {
            safelyClearView(mWeeklyRestTimeView);
            safelyClearView(mWeeklyRestDateView);
        }
    }

    /**
     * Update weekly rest duration view.
     */
    private void updateWeeklyRestDurationView() {
        if (mDomainModel.isDataAvailable() && mDomainModel.isWeeklyRestAvailable()) {
            safelyUpdateDurationView(mWeeklyRestDurationView, mDomainModel.getNearestWeeklyRestActivity().getDuration());
        } else {
            safelyClearView(mWeeklyRestDurationView);
        }
    }

    /**
     * Safely set duration value on IDurationView, i.e. on the UI thread and without null reference
     * exception.
     *
     * @param view     View.
     * @param duration Duration.
     */
    private void safelyUpdateDurationView(IDurationView view, final int duration) {
        // The value is read by the caller before posting, so the view shows the model state at
        // this call, not when the command runs. Null views are skipped so that updates work before
        // every view has been set.
        if (view != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    view.update(duration);
                }
            });
        }
    }

    /**
     * Safely set time value on ITimeView, i.e. on the UI thread and without null reference
     * exception.
     *
     * @param view View.
     * @param time Time.
     */
    private void safelyUpdateTimeView(ITimeView view, final Date time) {
        if (view != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    view.update(time);
                }
            });
        }
    }

    /**
     * Safely update the visibility of an IViewable view.
     *
     * @param viewable Viewable view.
     * @param show     Whether to show the view.
     */
    private void safelyUpdateViewVisibility(IViewable viewable, final boolean show) {
        if (viewable != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    viewable.setVisible(show);
                }
            });
        }
    }

    /**
     * Safely clear IView view.
     *
     * @param view View.
     */
    private void safelyClearView(IView view) {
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

/*
 * Drives a daily overview screen by splitting its work between its own model observer and four
 * sub-controllers. It observes the domain model for data availability and for the consumed
 * extended-drive-day and reduced-rest counts, and posts those numbers to two number views or
 * clears them. The sub-controllers are registered in the constructor and cover the current
 * activity's remaining time and end time, the next activity's type, and the schedule. Most setters
 * assign their view inside a posted controller command, and the duration switcher's child views
 * are split between the two current-activity sub-controllers. Each switch of the duration switcher
 * advances the next-activity title switcher.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import java.util.List;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityScheduleView;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.INumberView;
import se.galvilor.stoneridge.dds.android.view.ITimeView;
import se.galvilor.stoneridge.dds.android.view.IView;
import se.galvilor.stoneridge.dds.android.view.IViewSwitcher;

public final class DailyOverviewController extends Controller implements IObserver<DomainModel> {

    /**
     * The views held here stay null until their setters run and are nulled again by dispose, so
     * every use below checks for null first.
     */
    private IViewSwitcher mCurrentActivityDurationSwitcherView;
    private INumberView mExtendedDriveDaysConsumedCountView;
    private INumberView mReducedRestsConsumedCountView;
    private IViewSwitcher mNextActivityTitleSwitcherView;

    /**
     * Installed only on the current-activity duration switcher; each switch there advances the
     * next-activity title switcher.
     */
    private IViewSwitcher.OnViewSwitchedListener mOnCurrentActivityTimeDurationViewSwitchedListener = new IViewSwitcher.OnViewSwitchedListener() {
        @Override
        public void onViewSwitched(IView activeView) {
            // Keep the title switcher in step with the duration switcher by switching
            // it to the first view that isn't currently shown.
            final IViewSwitcher nextActivityViewSwitcher = mNextActivityTitleSwitcherView;
            if(null != nextActivityViewSwitcher) {
                List<IView> nextActivityViewList = nextActivityViewSwitcher.getViews();
                // With two views this alternates: while A is shown it switches to B, and the next
                // event switches back to A. Nothing changes when the title switcher holds a single
                // view.
                for(IView curView : nextActivityViewList) {
                    if(curView != nextActivityViewSwitcher.getSwitchedView()) {
                        nextActivityViewSwitcher.switchView(curView);
                        break;
                    }
                }
            }
        }
    };
    private final DomainModel mDomainModel;
    private final DDSActivityTimeRemainingUntilEndController mCurrentActivityTimeRemainingController;
    private final DDSActivityEndTimeController mCurrentActivityEndTimeController;
    private final DDSActivityTypeController mNextActivityTitleController;
    private final DDSScheduleController mScheduleController;

    public DailyOverviewController(ControllerParameters controllerParameters) {
        super(controllerParameters);
        mDomainModel = getDomainModel();
        mDomainModel.registerObserver(this);
        // The current and next activity objects are fetched once here and handed to the
        // sub-controllers, which are kept in fields so the setters below can pass views on to
        // them.
        mCurrentActivityTimeRemainingController = registerSubController(new DDSActivityTimeRemainingUntilEndController(controllerParameters, getDomainModel().getCurrentDDSActivity()));
        mCurrentActivityEndTimeController = registerSubController(new DDSActivityEndTimeController(controllerParameters, getDomainModel().getCurrentDDSActivity()));
        mNextActivityTitleController = registerSubController(new DDSActivityTypeController(controllerParameters, getDomainModel().getNextDDSActivity()));
        mScheduleController = registerSubController(new DDSScheduleController(controllerParameters));
    }

    public void setScheduleView(IDDSActivityScheduleView view) {
        mScheduleController.setScheduleView(view);
    }

    /**
     * Unlike the other setters, the view is handed straight to the sub-controller without a
     * controller command.
     */
    public void setNextActivityTitleView(IDDSActivityTypeView view) { mNextActivityTitleController.setView(view);}

    public void setNextActivityTitleSwitcher(IViewSwitcher viewSwitcher) {
        final IViewSwitcher switcher = viewSwitcher;
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                // Only stored, with no drawing, because the title switcher is driven only by the
                // duration switcher's listener.
                mNextActivityTitleSwitcherView = switcher;
            }
        });
    }

    public void setExtendedDriveDaysConsumedCountView(INumberView extendedDriveDaysConsumedCountView) {
        final INumberView view = extendedDriveDaysConsumedCountView;
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mExtendedDriveDaysConsumedCountView = view;
                // Drawing right after assignment shows the current count, or clears the view,
                // without waiting for the next model change.
                updateExtendedDriveDaysConsumedCountView();
            }
        });
    }

    public void setReducedRestsConsumedCountView(INumberView reducedRestsConsumedCountView) {
        final INumberView view = reducedRestsConsumedCountView;
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mReducedRestsConsumedCountView = view;
                updateReducedRestsConsumedCountView();
            }
        });
    }

    public void setCurrentActivityTimeDurationSwitcherView(IViewSwitcher viewSwitcher) {
        final IViewSwitcher switcher = viewSwitcher;
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                // The previous switcher is detached first so it stops advancing the title switcher
                // once replaced.
                if (null != mCurrentActivityDurationSwitcherView) {
                    mCurrentActivityDurationSwitcherView.setOnViewSwitchedListener(null);
                }

                IDurationView durationView = null;
                ITimeView timeView = null;

                if (null != switcher) {
                    List<IView> viewList = switcher.getViews();
                    // Children are matched by interface. If several implement the same one, the
                    // last wins, and children implementing neither are ignored.
                    for (IView cur : viewList) {
                        if (cur instanceof IDurationView) {
                            durationView = (IDurationView) cur;
                        } else if (cur instanceof ITimeView) {
                            timeView = (ITimeView) cur;
                        }
                    }
                    switcher.setOnViewSwitchedListener(mOnCurrentActivityTimeDurationViewSwitchedListener);
                }

                // With a null switcher both sub-controllers receive null, since the two locals
                // keep their initial values.
                mCurrentActivityDurationSwitcherView = switcher;
                mCurrentActivityTimeRemainingController.setView(durationView);
                mCurrentActivityEndTimeController.setView(timeView);
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        mDomainModel.unregisterObserver(this);
        // Detaching the listener and nulling the view fields makes any later update skip its view,
        // because each update checks for null.
        if(null != mCurrentActivityDurationSwitcherView) {
            mCurrentActivityDurationSwitcherView.setOnViewSwitchedListener(null);
        }
        mCurrentActivityDurationSwitcherView = null;
        mNextActivityTitleSwitcherView = null;
        mExtendedDriveDaysConsumedCountView = null;
        mReducedRestsConsumedCountView = null;
    }

    @Override
    public void update(DomainModel observable, int changeSet) {
        // A change in data availability redraws both counts, since either may move between a
        // number and a cleared view.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            updateExtendedDriveDaysConsumedCountView();
            updateReducedRestsConsumedCountView();
        }
        // The checks are independent: a change set holding both the availability and extended-days
        // flags redraws the extended count twice, posting two UI commands.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_EXTENDED_DAYS_CONSUMED)) {
            updateExtendedDriveDaysConsumedCountView();
        }
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_REDUCED_DAYS_CONSUMED)) {
            updateReducedRestsConsumedCountView();
        }
    }

    private void updateExtendedDriveDaysConsumedCountView() {
        if (mDomainModel.isDataAvailable()) {
            // The count is read on the controller side and captured as an int, so the posted
            // command shows the number as it was at this moment.
            safelyUpdateNumberView(mExtendedDriveDaysConsumedCountView, mDomainModel.getExtendedDaysConsumed());
        } else {
            safelyClearView(mExtendedDriveDaysConsumedCountView);
        }
    }

    private void updateReducedRestsConsumedCountView() {
        if (mDomainModel.isDataAvailable()) {
            safelyUpdateNumberView(mReducedRestsConsumedCountView, mDomainModel.getReducedRestsConsumed());
        } else {
            safelyClearView(mReducedRestsConsumedCountView);
        }
    }

    /**
     * Both arguments are captured in final locals for the runnable; a null view posts nothing.
     */
    private void safelyUpdateNumberView(INumberView view, int number) {
        final INumberView numberView = view;
        final int curNumber = number;
        if(null != view) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    numberView.update(curNumber);
                }
            });
        }
    }

    /**
     * Same pattern as safelyUpdateNumberView, but calls the argument-free clear on the view.
     */
    private void safelyClearView(IView view) {
        final IView clearableView = view;
        if(null != view) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    clearableView.clear();
                }
            });
        }
    }
}

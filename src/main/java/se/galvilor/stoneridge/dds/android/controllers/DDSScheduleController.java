/*
 * Keeps a schedule view in step with the domain model. It observes the model and, separately, the
 * model's current activity object. A change to the schedule, the WTD flag, the current time, data
 * availability or the current activity's type leads to updateScheduleView. That method reads the
 * values on the controller side and posts a UI command that hands them to the view, or clears the
 * view when no data is available. A view attached through setScheduleView is drawn at once, and
 * dispose unregisters both observers and drops the view.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import java.util.Date;
import java.util.List;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityScheduleView;

public class DDSScheduleController extends Controller implements IObserver<DomainModel> {
    private IDDSActivityScheduleView mScheduleView;
    /**
     * Observes the activity object that getCurrentDDSActivity returned at construction time; it is
     * registered in the constructor and unregistered in dispose.
     */
    private IObserver<DDSActivity> mCurrentActivityObserver = new IObserver<DDSActivity>() {
        @Override
        public void update(DDSActivity observable, int changeSet) {
            // The current activity object is observed separately; only its type change triggers a
            // redraw.
            if(IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_ACTIVITY_TYPE)) {
                updateScheduleView();
            }
        }
    };
    private final DomainModel mDomainModel;

    public DDSScheduleController(ControllerParameters controllerParameters) {
        super(controllerParameters);
        mDomainModel = getDomainModel();
        mDomainModel.registerObserver(this);
        mDomainModel.getCurrentDDSActivity().registerObserver(mCurrentActivityObserver);
    }

    @Override
    public void update(DomainModel observable, int changeSet) {
        // Any one of the four flags is enough: a change set holding only the current-time flag,
        // for example, redraws the whole schedule.
        if(IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_SCHEDULE)
                ||IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_WTD_ENABLED)
                ||IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_CURRENT_TIME)
                ||IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            updateScheduleView();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        mDomainModel.unregisterObserver(this);
        mDomainModel.getCurrentDDSActivity().unregisterObserver(mCurrentActivityObserver);
        mScheduleView = null;
    }

    public void setScheduleView(IDDSActivityScheduleView scheduleView) {
        final IDDSActivityScheduleView view = scheduleView;
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                // Storing and drawing in the same command makes a newly attached view show the
                // current state at once; a null view makes later updates do nothing.
                mScheduleView = view;
                updateScheduleView();
            }
        });
    }

    private void updateScheduleView() {
        // Read once into a local so the posted runnable targets this view even if the field is
        // replaced or nulled before it runs.
        final IDDSActivityScheduleView view = mScheduleView;
        if(null != view) {
            if(mDomainModel.isDataAvailable()) {
                // Every value the view needs is read here, before posting, so the UI runnable
                // never queries the model.
                final List<DDSActivity> ddsActivitySchedule = mDomainModel.getDDSActivitySchedule();
                final List<DDSActivity> wdtActivitySchedule = mDomainModel.getWTDActivitySchedule();
                final DDSActivityType currentActivityType = mDomainModel.getCurrentDDSActivity().getDDSActivityType();
                final Date currentDDSTime = mDomainModel.getCurrentDDSTime();
                final boolean isWtdEnabled = mDomainModel.isWtdEnabled();
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.setWtdEnabled(isWtdEnabled);
                        view.update(ddsActivitySchedule,wdtActivitySchedule,currentActivityType, currentDDSTime);
                    }
                });
            } else {
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.clear(true);
                    }
                });
            }
        }
    }
}

/*
 * Shows the domain model's current DDS time in a time view while the demo data service runs, and
 * clears the view otherwise. That demo state lives in mIsInDemoMode. It is set from
 * DemoDataService.isServiceRunning on resume, and from local started and stopped broadcasts, each
 * of which also refreshes the view. Domain model time ticks refresh the view only while in demo
 * mode. The receiver and the observer are both registered in the constructor and removed in
 * dispose.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.ITimeView;

public class DemoVirtualTimeController extends Controller  implements IObserver<DomainModel> {

    private ITimeView mTimeView;
    /**
     * False until onResume or a started broadcast, so an early refresh clears the view.
     */
    private boolean mIsInDemoMode = false;

    public DemoVirtualTimeController(ControllerParameters controllerParameters) {
        super(controllerParameters);
        getDomainModel().registerObserver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DemoDataService.ACTION_DEMO_DATA_SERVICE_STARTED);
        intentFilter.addAction(DemoDataService.ACTION_DEMO_DATA_SERVICE_STOPPED);

        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mDemoServiceBroadcastReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the running state straight from the service. This does not refresh the view; the
        // next tick, broadcast or setTimeView does.
        mIsInDemoMode = DemoDataService.isServiceRunning();
    }

    public void setTimeView(ITimeView timeView) {
        // Stored directly, not through postControllerCommand. A null view just makes later
        // refreshes post nothing.
        mTimeView = timeView;
        updateTimeView();
    }

    @Override
    public void dispose() {
        super.dispose();

        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(mDemoServiceBroadcastReceiver);

        getDomainModel().unregisterObserver(this);
    }

    @Override
    public void update(DomainModel observable, int changeSet) {
        // Outside the demo the subtitle is the connection status line: a time tick leaves it.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_CURRENT_TIME) && mIsInDemoMode) {
            updateTimeView();
        }
    }

    private final BroadcastReceiver mDemoServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The action is read here and captured, so the queued command needs no intent.
                final String action = intent.getAction();

                postControllerCommand(new Runnable() {
                    @Override
                    public void run() {
                        // Any other action leaves the mode as it is but still refreshes the view.
                        if (DemoDataService.ACTION_DEMO_DATA_SERVICE_STARTED
                                .equals(action)) {
                            mIsInDemoMode = true;
                        } else if (DemoDataService.ACTION_DEMO_DATA_SERVICE_STOPPED
                                .equals(action)) {
                            mIsInDemoMode = false;
                        }

                        updateTimeView();
                    }
                });
            }
        }
    };

    private void updateTimeView() {
        final ITimeView view = mTimeView;

        if (view != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    // The mode is read when the task runs, so a later broadcast can change what
                    // this posted task shows.
                    if (mIsInDemoMode) {
                        Date currentTime = getDomainModel().getCurrentDDSTime();
                        view.update(currentTime);
                    } else {
                        view.clear();
                    }
                }
            });
        }
    }
}

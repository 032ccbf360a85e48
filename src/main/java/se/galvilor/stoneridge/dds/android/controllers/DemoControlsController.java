/*
 * Lets the user step through and play demo data from DemoDataService while the domain model is in
 * demo mode. The constructor registers as a domain model observer and binds to the service if it
 * is already running. After that, each demo mode change binds or unbinds it through updateBinding.
 * The ServiceConnection stores the binder, and every button or seek bar event from the view is
 * forwarded to that binder only while it is set. The action button cycles a visibility mode that
 * updateDemoControls pushes to the view, but the view is forced to gone whenever the service is
 * not bound.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IActionButton;
import se.galvilor.stoneridge.dds.android.view.IDemoControlsView;

public class DemoControlsController extends Controller implements
        IActionButton.OnActionButtonClickListener,
        IDemoControlsView.DemoControlsViewListener,
        IObserver<DomainModel> {

    private IDemoControlsView mDemoControlsView;
    private IActionButton mContolsActionButton;
    private final Context mContext;
    /**
     * True only from onServiceConnected until a disconnect or unbind. While false, the view is
     * shown as gone whatever mode the user picked.
     */
    private boolean mIsServiceBound = false;
    /** A binding has been asked for and its connection has not arrived yet. */
    private boolean mIsServiceBindPending = false;
    /**
     * Null until the connection arrives. Every listener method checks it, so presses and seek bar
     * moves made before then are dropped.
     */
    private DemoDataService.ServiceBinder mServiceBinder;
    /**
     * The user's chosen mode. It is kept while unbound, so a later connection restores it.
     * Starting at gone means the first click shows buttons only.
     */
    private int mControlsVisibilityMode = IDemoControlsView.VISIBILITY_MODE_GONE;

    public DemoControlsController(ControllerParameters controllerParameters) {
        super(controllerParameters);
        mContext = getContext();

        getDomainModel().registerObserver(this);
        // Binds only if the service already runs; demo mode changes retry later through
        // updateBinding.
        bindDataSourceService();
    }

    public void setDemoControlsView(final IDemoControlsView demoControlsView) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                // The old view is detached before the new one is attached, so a replaced view no
                // longer calls into this controller. Passing null only detaches.
                IDemoControlsView oldDemoControlsView = mDemoControlsView;

                if (oldDemoControlsView != null) {
                    oldDemoControlsView.setDemoControlsViewListener(null);
                }

                if (demoControlsView != null) {
                    demoControlsView.setDemoControlsViewListener(DemoControlsController.this);
                }

                mDemoControlsView = demoControlsView;
                // Pushes the current mode, seek bar and paused state to the newly set view at
                // once.
                updateDemoControls();
            }
        });
    }

    public void setContolsActionButton(final IActionButton actionButton) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                // Same swap as for the view: the old button's listener is cleared first, and the
                // new button's visibility is pushed at once.
                IActionButton oldActionButton = mContolsActionButton;

                if (oldActionButton != null) {
                    oldActionButton.setOnActionButtonClickListener(null);
                }

                if (actionButton != null) {
                    actionButton.setOnActionButtonClickListener(DemoControlsController.this);
                }

                mContolsActionButton = actionButton;
                updateControlsActionButton();
            }
        });
    }

    @Override
    public void update(DomainModel observable, int changeSet) {
        // The current time flag only refreshes the controls view. The demo mode flag also
        // refreshes the action button and re-evaluates the service binding.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_CURRENT_TIME)) {
            updateDemoControls();
        }

        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IN_DEMO_MODE)) {
            updateControlsActionButton();
            updateDemoControls();
            updateBinding();
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        getDomainModel().unregisterObserver(this);
        // unbindService brings no onServiceDisconnected call, so unbindDataSourceService resets
        // the flags and refreshes the UI itself.
        unbindDataSourceService();

        // Both the action button and the demo controls view must be reset to be torn down.
        setDemoControlsView(null);
        setContolsActionButton(null);
    }


//
// Implementation of the IActionButton.OnActionButtonClickListener interface.
//

    @Override
    public void onActionButtonClick(IActionButton source) {
        // Cycles the visibility mode 0 -> 1 -> 2 -> 0.
        switch (mControlsVisibilityMode) {
            case IDemoControlsView.VISIBILITY_MODE_GONE:
                mControlsVisibilityMode = IDemoControlsView.VISIBILITY_MODE_VISIBLE_BUTTONS_ONLY;
                break;
            case IDemoControlsView.VISIBILITY_MODE_VISIBLE_BUTTONS_ONLY:
                mControlsVisibilityMode = IDemoControlsView.VISIBILITY_MODE_VISIBLE_FULL;
                break;
            case IDemoControlsView.VISIBILITY_MODE_VISIBLE_FULL:
            default:
                mControlsVisibilityMode = IDemoControlsView.VISIBILITY_MODE_GONE;
                break;
        }

        // The mode advances even while unbound, but the view stays gone until the service
        // connects.
        updateDemoControls();
    }


//
// Implementation of the IDemoControlsView.DemoControlsViewListener interface.
//

    @Override
    public void onStartButtonPressed(IDemoControlsView source) {
        if (mServiceBinder != null) {
            // The start and end buttons jump twelve steps back or forward; prev and next move one
            // step.
            mServiceBinder.prev12Steps();
        }
    }

    @Override
    public void onPrevButtonPressed(IDemoControlsView source) {
        if (mServiceBinder != null) {
            mServiceBinder.prev();
        }
    }

    @Override
    public void onNextButtonPressed(IDemoControlsView source) {
        if (mServiceBinder != null) {
            mServiceBinder.next();
        }
    }

    @Override
    public void onEndButtonPressed(IDemoControlsView source) {
        if (mServiceBinder != null) {
            mServiceBinder.next12Steps();
        }
    }

    @Override
    public void onPlayButtonPressed(IDemoControlsView source) {
        if (mServiceBinder != null) {
            mServiceBinder.play();
        }
    }

    @Override
    public void onPauseButtonPressed(IDemoControlsView source) {
        if (mServiceBinder != null) {
            mServiceBinder.pause();
        }
    }

    @Override
    public void onSeekBarProgressChanged(int progress) {
        if (mServiceBinder != null) {
            // The progress goes straight in as a step index. updateDemoControls sets the bar's max
            // from getStepsCount, so both use the service's step numbering.
            mServiceBinder.setStepIndex(progress);
        }
    }


//
// Demo controls state update handling.
//

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder makes the button handlers ignore presses. mIsServiceBound false
            // makes the next view refresh hide the controls.
            mServiceBinder = null;
            mIsServiceBound = false;

            updateControlsActionButton();
            updateDemoControls();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Clearing pending here makes a later unbind take the bound branch instead.
            mIsServiceBindPending = false;
            // The cast expects the service to hand back its own ServiceBinder.
            mServiceBinder = (DemoDataService.ServiceBinder) service;
            mIsServiceBound = true;

            updateControlsActionButton();
            updateDemoControls();
        }
    };


//
// Data source service connection handling.
//

    private final void bindDataSourceService() {
        if (DemoDataService.isServiceRunning()) {
            Intent serviceIntent = new Intent(mContext, DemoDataService.class);
            // Flags 0 leaves out BIND_AUTO_CREATE, so this never starts the service. bindService
            // returns false when no connection will come; then nothing is marked pending and there
            // is nothing to unbind.
            mIsServiceBindPending = mContext.bindService(serviceIntent, mServiceConnection, 0);
        }
    }

    private final void unbindDataSourceService() {
        // Guarded so unbindService is not called for a connection that is neither bound nor asked
        // for. Android throws IllegalArgumentException in that case.
        if (mIsServiceBound) {
            mContext.unbindService(mServiceConnection);
            mIsServiceBound = false;

            updateControlsActionButton();
            updateDemoControls();
        } else if (mIsServiceBindPending) {
            // Released before its connection arrives, so that connection never comes.
            mContext.unbindService(mServiceConnection);
            mIsServiceBindPending = false;
        }
    }


//
// User interface update dispatching.
//

    private void updateDemoControls() {
        // Takes a snapshot of the field, so the posted task works on the view set at posting time.
        // The binding flags and binder, by contrast, are read when the task runs.
        final IDemoControlsView demoControlsView = mDemoControlsView;

        if (demoControlsView != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    if (!mIsServiceBound) {
                        demoControlsView.setVisibilityMode(IDemoControlsView.VISIBILITY_MODE_GONE);
                    } else {
                        demoControlsView.setVisibilityMode(mControlsVisibilityMode);
                    }

                    if (mServiceBinder != null) {
                        // For example, a service with 40 steps at index 7 gives updateSeekBar(40,
                        // 7).
                        int seekBarMax = mServiceBinder.getStepsCount();
                        int seekBarProgress = mServiceBinder.getStepIndex();

                        demoControlsView.updateSeekBar(seekBarMax, seekBarProgress);
                        // A view made anew starts as playing; it shows the service's state.
                        demoControlsView.setPaused(!mServiceBinder.isPlaying());
                    }
                }
            });
        }
    }

    private void updateControlsActionButton() {
        final IActionButton contolsActionButton = mContolsActionButton;

        if (contolsActionButton != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    // Visibility follows demo mode alone, not whether the service is bound.
                    contolsActionButton.setVisible(getDomainModel().inDemoMode());
                }
            });
        }
    }

    // The data source binding state follows the demo state of the domain model.
    private void updateBinding() {
        postUICommand(new Runnable() {
            @Override
            public void run() {
                // Demo mode is read again when the task runs, not when it was posted.
                if (getDomainModel().inDemoMode()) {
                    bindDataSourceService();
                } else {
                    unbindDataSourceService();
                }
            }
        });
    }
}

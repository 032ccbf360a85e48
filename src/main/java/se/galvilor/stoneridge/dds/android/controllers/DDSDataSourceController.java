package se.galvilor.stoneridge.dds.android.controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import se.galvilor.stoneridge.dds.android.DataServiceBase;
import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.DorisDataService;
import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.PreferencesWatcher;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;

/**
 * Keeps the UI domain model in step with the domain model of the bound data service, copying
 * service data into the UI and UI selections back to the service. It also switches services when
 * the data source type preference changes.
 */
public class DDSDataSourceController extends Controller implements PreferencesWatcher.PreferencesWatcherListener {
    private static final long INITIAL_DOMAIN_NOTIFICATION_DELAY = 500;
    private DataServiceBase.ServiceBinder mServiceBinder;
    private boolean mIsServiceBound = false;
    /** A binding has been asked for and its connection has not arrived yet. */
    private boolean mIsServiceBindPending = false;
    /**
     * One flag shared by both observers. Copying one model into the other raises a notification on
     * the target model, and this flag stops that notification from being copied straight back.
     * The echo comes on the copying thread, so the flag is per thread: the service's own
     * notification from its thread is not dropped while a copy runs on the controller thread.
     * Both copies run on the controller thread, so no thread holds one model's lock while it waits
     * for the other's.
     */
    private final ThreadLocal<Boolean> isReacting = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };
    private final IObserver<DomainModel> mSourceDomainModelObserver = new IObserver<DomainModel>() {
        @Override
        public void update(final DomainModel serviceDomainModel, int changeSet) {
            // Skip while a copy in either direction is in progress. Otherwise updateFrom plus
            // notifyObservers would run the UI observer, which would write the values back to the
            // service model.
            if(!DDSDataSourceController.this.isReacting.get()) {
                postControllerCommand(new Runnable() {
                    @Override
                    public void run() {
                        DDSDataSourceController.this.isReacting.set(true);
                        try {
                            DomainModel uiDomainModel = DDSDataSourceController.this.getDomainModel();
                            uiDomainModel.updateFrom(serviceDomainModel);
                            uiDomainModel.notifyObservers();
                        } finally {
                            // Reset in finally so that an exception during the copy can't leave
                            // both observers silenced for good.
                            DDSDataSourceController.this.isReacting.set(false);
                        }
                    }
                });
            }
        }
    };
    private final IObserver<DomainModel> mUIDomainModelObserver  = new IObserver<DomainModel>() {
        @Override
        public void update(DomainModel observable, int changeSet) {
            if(!DDSDataSourceController.this.isReacting.get()) {
                DDSDataSourceController.this.isReacting.set(true);
                try {
                    DataServiceBase.ServiceBinder serviceBinder = DDSDataSourceController.this.mServiceBinder;
                    // The binder is null before connection and after unbinding, so UI changes made
                    // then are not forwarded to the service.
                    if (serviceBinder != null) {
                        DomainModel serviceDomainModel = serviceBinder.getSourceDomainModel();
                        DomainModel uiDomainModel = DDSDataSourceController.this.getDomainModel();
                        // Only the first matching flag is copied: rest type, then break, daily and
                        // weekly rest duration. A change set with several of them forwards just one
                        // value, and the service model is notified even when none match.
                        if(IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_SELECTED_REST_TYPE)) {
                            serviceDomainModel.setRestTypeSelected(uiDomainModel.getRestTypeSelected());
                        } else if(IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_BREAK_DURATION_SELECTED)) {
                            serviceDomainModel.setBreakDurationSelected(uiDomainModel.getBreakDurationSelected());
                        } else if(IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_DAILY_REST_DURATION_SELECTED)) {
                            serviceDomainModel.setDailyRestDurationSelected(uiDomainModel.getDailyRestDurationSelected());
                        } else if(IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_WEEKLY_REST_DURATION_SELECTED)) {
                            serviceDomainModel.setWeeklyRestDurationSelected(uiDomainModel.getWeeklyRestDurationSelected());
                        }
                        serviceDomainModel.notifyObservers();
                    }
                } finally {
                    DDSDataSourceController.this.isReacting.set(false);
                }
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBinder = null;
            mIsServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIsServiceBindPending = false;
            mServiceBinder = (DataServiceBase.ServiceBinder) service;
            // Paired with decreaseCounter in unbindDataSourceService; every connect must be
            // matched by exactly one unbind.
            mServiceBinder.increaseCounter();
            mServiceBinder.getSourceDomainModel().registerObserver(mSourceDomainModelObserver);
            // Values are copied at once, but UI observers only hear of them after
            // INITIAL_DOMAIN_NOTIFICATION_DELAY (500 ms), posted as a controller command.
            getDomainModel().updateFrom(mServiceBinder.getSourceDomainModel());
            // Notify the UI observers of the initial data after a short delay.
            postControllerCommandDelayed(new Runnable() {
                @Override
                public void run() {
                    getDomainModel().notifyObservers();
                }
            }, INITIAL_DOMAIN_NOTIFICATION_DELAY);
            // Set last, because unbindDataSourceService only releases the binding when this flag
            // is true.
            mIsServiceBound = true;
        }
    };

    private final Context mContext;

    private final PreferencesWatcher mPreferencesWatcher;

    public DDSDataSourceController(ControllerParameters controllerParameters) {
        super(controllerParameters);
        mContext = getContext();
        mPreferencesWatcher = new PreferencesWatcher(mContext);
        mPreferencesWatcher.setPreferencesWatcherListener(this);
        getDomainModel().registerObserver(mUIDomainModelObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The binding is released on every pause. The service itself is left running.
        unbindDataSourceService();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPreferencesWatcher.updateListener();
    }

    @Override
    public void dispose() {
        super.dispose();
        getDomainModel().unregisterObserver(mUIDomainModelObserver);
        mPreferencesWatcher.setPreferencesWatcherListener(null);
        mPreferencesWatcher.dispose();

        // If the services aren't kept alive in the background, stop them
        // since we're tearing down now.
        boolean backgroundServiceEnabled = Preferences.isBackgroundServiceEnabled(PreferenceManager.getDefaultSharedPreferences(getContext()));
        // With background service disabled, both services are stopped regardless of which one was
        // in use.
        if(!backgroundServiceEnabled) {
            DemoDataService.stopIfRunning(mContext);
            DorisDataService.stopIfRunning(mContext);
        }
    }

    /**
     * 0 selects DemoDataService and 1 selects DorisDataService. Any other value first unbinds and
     * stops both services, then throws IllegalArgumentException.
     */
    @Override
    public void onDDSDataSourceTypeConfigurationChanged(int dataSourceType) {
        // Remove the old binding (if any).
        unbindDataSourceService();

        // Stop the data services that don't match the selected source type.
        if(DDS_DATA_SOURCE_TYPE_DEMO != dataSourceType) {
            DemoDataService.stopIfRunning(mContext);
        }
        if(DDS_DATA_SOURCE_TYPE_DONGLE != dataSourceType) {
            DorisDataService.stopIfRunning(mContext);
        }

        final Intent bindServiceIntent;
        switch(dataSourceType) {
            case DDS_DATA_SOURCE_TYPE_DEMO: {
                DemoDataService.startIfNotRunning(mContext);
                bindServiceIntent = new Intent(mContext, DemoDataService.class);
                break;
            }
            case DDS_DATA_SOURCE_TYPE_DONGLE: {
                DorisDataService.startIfNotRunning(mContext);
                bindServiceIntent = new Intent(mContext, DorisDataService.class);
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }

        bindDataSourceService(bindServiceIntent);
    }

    private final void bindDataSourceService(Intent bindServiceIntent){
        // Flags 0 means no BIND_AUTO_CREATE, so the service must already be started; that is why
        // startIfNotRunning runs before this.
        mIsServiceBindPending = mContext.bindService(bindServiceIntent, mServiceConnection, 0);
    }

    private final void unbindDataSourceService(){
        // Does nothing when neither bound nor asked for, so it can be called repeatedly from pause,
        // rebinding and source changes.
        if(mIsServiceBound) {
            mServiceBinder.decreaseCounter();
            mServiceBinder.getSourceDomainModel().unregisterObserver(mSourceDomainModelObserver);
            mContext.unbindService(mServiceConnection);
            mServiceBinder = null;
            mIsServiceBound = false;
        } else if (mIsServiceBindPending) {
            // Released before its connection arrives, so that connection never comes.
            mContext.unbindService(mServiceConnection);
            mIsServiceBindPending = false;
        }
    }
}

/*
 * Receives tachograph callbacks and turns each one into an update of one shared DDSDomainModel,
 * then notifies its observers. Full data updates also run the DDS calculator and push the model to
 * the wearable. The constructor builds the calculator over the same model, registers itself with a
 * PreferencesWatcher and connects a WearableSyncBridge, and dispose undoes the last two. The
 * data-source preference picks a time strategy, which decides whether each update is stamped with
 * wall-clock time or with the virtual time passed along with the data. Every callback that changes
 * the model is synchronized on this processor, so updates from different threads reach the model
 * one at a time.
 */
package se.galvilor.stoneridge.dds.android;

import android.content.Context;
import android.os.Handler;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.model.DDSCalculator;
import se.galvilor.stoneridge.dds.android.model.DDSDomainModel;
import se.galvilor.stoneridge.dds.android.model.DelegatingDDSCalculator;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;

public class RdiValuesProcessor implements PreferencesWatcher.PreferencesWatcherListener {

    /**
     * The one model shared by the calculator, the wearable bridge and any observer obtained
     * through getSourceDomainModel. It is created by a field initializer, so it already exists
     * when the constructor hands it to those collaborators.
     */
    private final DDSDomainModel mDomainModel = new DDSDomainModel();
    private final PreferencesWatcher mPreferencesWatcher;
    private final DDSCalculator mDdsCalculator;
    private final WearableSyncBridge mWearableSyncBridge;
    private final Context mContext;
    
    /**
     * Null until onDDSDataSourceTypeConfigurationChanged has run with a supported type.
     * onTachographDataUpdate dereferences it, so that call must come before the first data update.
     */
    private IDdsTimeStrategy mTimeStrategy;
    
    /**
     * Supplies the timestamp for each data update. onTachographDataUpdate calls update before
     * getCurrentDDSTime, so a strategy can adopt the time delivered with the data.
     */
    private static interface IDdsTimeStrategy {
        /**
         * @return The {@link Date} to set in the {@link DomainModel}
         */
        public Date getCurrentDDSTime();
        
        /**
         * Update the strategy's internal clock to represent the current
         * time.
         * @param newTime Time to set the clock to
         */
        public void update(long newTime);
    }
    
    /**
     * Ignores the virtual time and returns a fresh Date on each call, so every update is stamped
     * with the device clock.
     */
    private static class RealTimeStrategy implements IDdsTimeStrategy {

        @Override
        public Date getCurrentDDSTime() {
            return new Date();
        }

        @Override
        public void update(long newTime) {
            // This strategy uses real time, so this method does nothing.
        }
    }
    
    /**
     * Keeps one mutable Date and moves it to each virtual time it is given. The same Date instance
     * is returned on every call and is changed in place by the next update.
     */
    private static class DemoTimeStrategy implements IDdsTimeStrategy {

        private final Date mDemoTime = new Date();
        
        @Override
        public Date getCurrentDDSTime() {
            return mDemoTime;
        }
    
        @Override
        public void update(long newTime) {
            mDemoTime.setTime(newTime);
        }
    }

    /**
     * Registering the listener and connecting the bridge here is undone only by dispose, which
     * must be called to release both.
     */
    public RdiValuesProcessor(final Context pContext, final Handler pHandler) {
        mDdsCalculator = new DelegatingDDSCalculator(mDomainModel, pHandler, pContext);
        mContext = pContext;
        mPreferencesWatcher = new PreferencesWatcher(mContext);
        mPreferencesWatcher.setPreferencesWatcherListener(this);
        mWearableSyncBridge = new WearableSyncBridge(mContext, mDomainModel);
        mWearableSyncBridge.connect();
    }

    public DDSDomainModel getSourceDomainModel() {
        return mDomainModel;
    }
    
    /**
     * The order of steps matters. The clock advances first so the model's time matches this
     * sample. The calculator, built over this model, then runs on a model that already carries the
     * new time and warning code. Only after that are observers and the wearable told, so they see
     * the finished result.
     */
    public synchronized void onTachographDataUpdate(final RDIValues pValues, final long pVirtualTime) {
        
        mTimeStrategy.update(pVirtualTime);
        
        final Date currentDate = mTimeStrategy.getCurrentDDSTime();

        mDomainModel.setCurrentDDSTime(currentDate);
        mDomainModel.setRdiWarningCode(pValues.getD1TRSCode());
        
        // A tachograph warning takes precedence: any app-level warning is cleared whenever the
        // tachograph reports one. When the tachograph reports no warning, the app warning is left
        // as it is.
        if (pValues.getD1TRSCode() != Constants.WARNING_CODE_NONE) {
            mDomainModel.setAppWarningCode(Constants.WARNING_CODE_NONE);
        }
        
        mDdsCalculator.calculate(pValues);

        // Always update our observers, and wearable.
        mDomainModel.notifyObservers();
        
        mWearableSyncBridge.sync();
    }

    /**
     * Only flags whether tachograph data is available; no recalculation or wearable sync happens
     * here.
     */
    public synchronized void onTachographConnectionChange(final boolean pIsConnected) {
        mDomainModel.setDataAvailable(pIsConnected);
        mDomainModel.notifyObservers();
    }
    
    public synchronized void onOfflineModeChange(final boolean pIsInOfflineMode) {
        mDomainModel.setOfflineMode(pIsInOfflineMode);
        mDomainModel.notifyObservers();
    }
    
    public synchronized void onCardSlotStatusChanged(final int pStatus) {
        
        // Only empty slot, not authenticated, DDS disabled and DDS not supported map to specific
        // states. Every other value, including READY and CARD_UNKNOWN, is treated as READY.
        switch(pStatus) {
        case DorisDataService.TACHOCENTER_STATUS_CARD_SLOT_EMPTY:
            mDomainModel.setTachographStatus(DomainModel.TachograpgStatus.EMPTY);
            break;
        case DorisDataService.TACHOCENTER_STATUS_CARD_NOT_AUTHENTICATED:
            mDomainModel.setTachographStatus(DomainModel.TachograpgStatus.NOT_AUTHENTICATED);
            break;
        case DorisDataService.TACHOCENTER_STATUS_DDS_DISABLED:
            mDomainModel.setTachographStatus(DomainModel.TachograpgStatus.DDS_DISABLED);
            break;
        case DorisDataService.TACHOCENTER_STATUS_DDS_NOT_SUPPORTED:
            mDomainModel.setTachographStatus(DomainModel.TachograpgStatus.DDS_NOT_SUPPORTED);
            break;
        default:
            mDomainModel.setTachographStatus(DomainModel.TachograpgStatus.READY);
        }
        mDomainModel.notifyObservers();
    }
    
    /**
     * Entering demo mode forces offline mode off. Leaving demo mode leaves offline mode as it was.
     */
    public synchronized void onDemoDataSourceChange(final boolean pUsesDemo) {
        
        if (pUsesDemo) {
            mDomainModel.setOfflineMode(false);
        }
        
        mDomainModel.setDemoMode(pUsesDemo);
        mDomainModel.notifyObservers();
    }
    
    /**
     * Not synchronized, unlike the data callbacks. It undoes the constructor by stopping the
     * bridge's keep-alive loop and client, then unhooking and disposing the preference watcher.
     */
    public void dispose() {
        mWearableSyncBridge.disconnect();
        mPreferencesWatcher.setPreferencesWatcherListener(null);
        mPreferencesWatcher.dispose();
    }
    
    @Override
    public void onDDSDataSourceTypeConfigurationChanged(final int pDdsDataSourceType) {
        
        // Locks the same monitor as the data callbacks, so a strategy is never swapped in the
        // middle of onTachographDataUpdate.
        synchronized (this) {
            // A new strategy is created on every change, so switching back to demo restarts the
            // demo clock at the current time. Any other type, the simulator too, throws.
            switch(pDdsDataSourceType) {
                // Demo data source
                case DDS_DATA_SOURCE_TYPE_DEMO:
                    mTimeStrategy = new DemoTimeStrategy();
                    break;
                // Normal data source
                case DDS_DATA_SOURCE_TYPE_DONGLE:
                    mTimeStrategy = new RealTimeStrategy();
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}

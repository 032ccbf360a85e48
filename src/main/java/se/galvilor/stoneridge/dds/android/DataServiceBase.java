/*
 * Abstract base for the app's data services: each instance runs its own background HandlerThread,
 * and subclasses queue work onto it through the message helpers below. Subclasses handle their own
 * message codes in onHandleMessage and pass the rest to this class. The only code handled here is
 * a self-repeating usage probe: every 5 s it checks the background-service preference and the
 * bound-client count, and calls stopSelf once the service has had no clients for more than a
 * minute. Clients change that count through the binder, and connection changes are forwarded to
 * the RdiValuesProcessor once per actual transition.
 */
package se.galvilor.stoneridge.dds.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;

public abstract class DataServiceBase extends Service {
    private static final String LOG_TAG = DataServiceBase.class.getSimpleName();

    public static final String ACTION_SERVICE_ERROR = "se.galvilor.stoneridge.dds.android.action.ACTION_SERVICE_ERROR";
    public static final String EXTRA_SERVICE_ERROR_CODE = "se.galvilor.stoneridge.dds.android.DataService.EXTRA_SERVICE_ERROR_CODE";

    /**
     * Delay in milliseconds between two usage probes.
     */
    private static final long USAGE_PROBE_INTERVAL = 5000;
    /**
     * Idle time in milliseconds that must be exceeded. Because it is checked only every 5 s with a
     * strict greater-than, the stop comes on the first probe after that, roughly 60 to 65 s after
     * idleness was first recorded.
     */
    private static final long USAGE_TIMEOUT = 60000;

    /**
     * Reserved by this class; subclasses number their own codes from MESSAGE_FIRST so they cannot
     * collide with it.
     */
    private static final int MESSAGE_PROBE_USAGE = 1;

    protected static final int MESSAGE_FIRST = 2;

    /**
     * Volatile because the handler and looper are assigned on the main thread in onCreate and may
     * be read from other threads.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    /**
     * Changed only by the binder's increaseCounter and decreaseCounter; a value of 0 or less
     * counts as no clients.
     */
    private volatile int mConnectionsCount = 0;
    /**
     * elapsedRealtime value at which idleness was first seen; 0 means no idle period is being
     * timed.
     */
    private long mIdleSince = 0;
    /**
     * Changed only through setServiceConnected and setServiceDisconnected, so the processor hears
     * about every change.
     */
    private boolean mIsConnectedToDataSource = false;

    private ServiceBinder mServiceBinder;
    private BackgroundServiceNotification mBackgroundServiceNotification;
    private RdiValuesProcessor mRdiValuesProcessor;

    public BackgroundServiceNotification getBackgroundServiceNotification() {
        return mBackgroundServiceNotification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceBinder;
    }

    public Handler getServiceHandler() {
        return mServiceHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Built through an overridable factory so a subclass can hand out its own binder subtype,
        // which onBind then returns.
        mServiceBinder = createServiceBinder();

        // Every message, including subclass messages, is handled in order on this single thread,
        // never on the main thread.
        HandlerThread thread = new HandlerThread("DDS Service");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Needs the handler, so it must be created after the looper exists.
        mRdiValuesProcessor = new RdiValuesProcessor(this, mServiceHandler);

        mBackgroundServiceNotification = new BackgroundServiceNotification(this);
        mBackgroundServiceNotification.updateOngoingNotificationForBackgroundService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mBackgroundServiceNotification.dispose();
        mRdiValuesProcessor.dispose();
        // Quitting the looper ends the thread and drops any pending delayed messages, so the probe
        // chain and subclass poll loops stop here.
        mServiceLooper.quit();
    }

    protected RdiValuesProcessor getRdiValuesProcessor() {
        return mRdiValuesProcessor;
    }

    protected ServiceBinder createServiceBinder() {
        return new ServiceBinder();
    }

    /**
     * Codes not matched by this switch or by a subclass override throw
     * UnsupportedOperationException on the service thread.
     */
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_PROBE_USAGE:
                probeUsage();
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    protected final boolean isConnectedToDataSource() {
        return mIsConnectedToDataSource;
    }

    /**
     * Guarded by the current state, so repeated calls notify the processor only once per
     * transition.
     */
    protected final void setServiceConnected() {
        if (!mIsConnectedToDataSource) {
            mRdiValuesProcessor.onTachographConnectionChange(true);
            mIsConnectedToDataSource = true;
        }
    }

    protected final void setServiceDisconnected() {
        if (mIsConnectedToDataSource) {
            mRdiValuesProcessor.onTachographConnectionChange(false);
            mIsConnectedToDataSource = false;
        }
    }

    /**
     * True when at least one client is counted or when the notification helper reports background
     * mode as enabled.
     */
    protected final boolean hasActiveClients() {
        return mConnectionsCount > 0 || mBackgroundServiceNotification.isBackgroundServiceEnabled();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get the
     * error code.
     */
    protected final void notifyServiceError(int errorCode) {
        Intent warningIntent = new Intent(ACTION_SERVICE_ERROR);
        warningIntent.putExtra(EXTRA_SERVICE_ERROR_CODE, errorCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(warningIntent);
    }

    protected final void notifyUpdate(RDIValues dataEntry, long timeStamp) {
        mRdiValuesProcessor.onTachographDataUpdate(dataEntry, timeStamp);
    }

    protected final Message obtainMessage(int what) {
        return mServiceHandler.obtainMessage(what);
    }

    /**
     * arg2 is always 0 in messages built here.
     */
    protected final Message obtainMessage(int what, int arg1) {
        return mServiceHandler.obtainMessage(what, arg1, 0);
    }

    protected final void removeMessages(int what) {
        mServiceHandler.removeMessages(what);
    }

    protected final void sendMessage(Message msg) {
        mServiceHandler.sendMessage(msg);
    }

    protected final void sendMessageDelayed(Message msg, long delay) {
        mServiceHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Each call queues one more probe message; because a probe reposts itself, a single call keeps
     * the cycle running.
     */
    protected final void postProbeUsage() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "postProbeUsage");
        }
        Message msg  = obtainMessage(MESSAGE_PROBE_USAGE);
        sendMessageDelayed(msg, USAGE_PROBE_INTERVAL);
    }

    /**
     * Hooks called by the binder with the new count, on the caller's thread while it holds the
     * binder's lock.
     */
    protected void onClientDisconnected(int serviceClientsCount) { }

    protected void onClientConnected(int serviceClientsCount) { }

    private void probeUsage() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "probeUsage");
        }

        // The preference is read fresh on every probe, so turning background mode on or off takes
        // effect by the next probe.
        boolean isBackgroundServiceEnabled = Preferences.isBackgroundServiceEnabled(
                PreferenceManager.getDefaultSharedPreferences(this));

        // With background mode on, idle tracking is skipped and mIdleSince is left as it is; the
        // probe only reschedules itself.
        if (!isBackgroundServiceEnabled) {
            int serviceClientsCount = mConnectionsCount;

            if (serviceClientsCount > 0) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Clients registered - continuing running the service");
                }
                // Any client clears the idle start, so the full timeout restarts after the last
                // client leaves.
                mIdleSince = 0;
            } else if (mIdleSince == 0) {
                mIdleSince = SystemClock.elapsedRealtime();
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "No clients registered - stopping the servise in " + USAGE_TIMEOUT + " mills");
                }
            } else {
                // For example, idle recorded at 100000 and a probe at 165000 gives 65000, which is
                // more than 60000, so the service stops.
                long idleTime = SystemClock.elapsedRealtime() - mIdleSince;
                if (idleTime > USAGE_TIMEOUT) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Time to die...");
                    }
                    stopSelf();
                    // Returning before postProbeUsage ends the probe chain.
                    return;
                }
            }
        }

        postProbeUsage();
    }

    /**
     * Forwards each message to onHandleMessage, so subclass overrides run on the service thread.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    }

    /**
     * The object clients get from bindService; the connection count changes only through the two
     * counter methods, so it is only accurate if clients call them in matching pairs.
     */
    public class ServiceBinder extends Binder {
        public final boolean isDataSourceConnected() {
            return mIsConnectedToDataSource;
        }

        /**
         * Synchronized on this binder so increments and decrements do not interleave; on a
         * volatile field ++ is not atomic by itself.
         */
        public final synchronized void increaseCounter() {
            mConnectionsCount++;
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Clients number increased. Current service clients: " + mConnectionsCount);
            }
            onClientConnected(mConnectionsCount);
        }

        public final synchronized void decreaseCounter() {
            // There is no lower bound, so an unmatched decrease can take the count below zero,
            // which every check here still treats as no clients.
            mConnectionsCount--;
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Clients number decreased. Current service clients: " + mConnectionsCount);
            }
            onClientDisconnected(mConnectionsCount);
        }

        public DomainModel getSourceDomainModel() {
            return mRdiValuesProcessor.getSourceDomainModel();
        }
    }
}

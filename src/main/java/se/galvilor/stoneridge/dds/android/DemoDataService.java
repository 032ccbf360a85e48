/*
 * Plays back a built-in demo scenario in place of a live data source. The scenario chosen in
 * preferences is parsed from a raw CSV resource into a list of timestamped RDIValues entries. Once
 * a second, on the service thread, the current index moves forward (wrapping to the start) and
 * that entry is pushed to the processor through notifyUpdate. The binder lets bound clients pause,
 * step, jump or seek by changing the index and play flag, which the next poll picks up. A static
 * flag tracks whether an instance is running for the start and stop helpers, and a preference
 * listener reloads the data when the scenario changes.
 */
package se.galvilor.stoneridge.dds.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.dds.android.util.IOUtils;

public final class DemoDataService extends DataServiceBase implements SharedPreferences.OnSharedPreferenceChangeListener  {
    private static final String LOG_TAG = DemoDataService.class.getSimpleName();

    public static final String ACTION_DEMO_DATA_SERVICE_STARTED = "se.galvilor.stoneridge.dds.android.DemoDataService.ACTION_DEMO_DATA_SERVICE_STARTED";
    public static final String ACTION_DEMO_DATA_SERVICE_STOPPED = "se.galvilor.stoneridge.dds.android.DemoDataService.ACTION_DEMO_DATA_SERVICE_STOPPED";

    /**
     * Set in onCreate and cleared in onDestroy and in stopIfRunning; the static helpers read it
     * instead of querying Android.
     */
    private static volatile boolean serviceRunning = false;

    /**
     * Evaluates to 2, the first code free for subclasses, so it does not clash with the base probe
     * code.
     */
    private static final int MESSAGE_POLL_DEMO_DATA = DataServiceBase.MESSAGE_FIRST + 0;

    /**
     * Milliseconds between playback ticks.
     */
    private static final long POLL_DELAY = 1_000;

    /**
     * True from construction, so the first poll reloads the data and marks the source connected;
     * nothing in this class sets it back to true.
     */
    private boolean mRestartRequested = true;
    private final List<DemoDataEntry> mDataSet = new ArrayList<>();
    /**
     * Volatile because binder methods write these on binder threads while polls read them on the
     * service thread.
     */
    private volatile boolean mPlaybackEnabled = true;
    private volatile int mCurrentDataEntryIndex = 0;

    public static synchronized boolean isServiceRunning() {
        return serviceRunning;
    }

    public static synchronized void startIfNotRunning(Context context) {
        if (!serviceRunning) {
            context.startService(new Intent(context, DemoDataService.class));
        }
    }

    /**
     * The flag is cleared at once rather than waiting for onDestroy, so an immediate
     * startIfNotRunning will start the service again.
     */
    public static synchronized  void stopIfRunning(Context context) {
        if (serviceRunning) {
            context.stopService(new Intent(context, DemoDataService.class));
            serviceRunning = false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only a change to the scenario key reloads the data set, which also resets the index to
        // 0. The offline flag written by initDemoData does not match this key, so saving it does
        // not start a reload loop.
        if (Preferences.PREF_DEMO_SCENARIO.equals(key))
        {
            initDemoData();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceRunning = true;

        // Loads the data here, and the first poll loads it again because mRestartRequested starts
        // true.
        initDemoData();
        // Playback and the usage probe run as two separate self-repeating message chains on the
        // same service thread.
        postPollDemoData();

        postProbeUsage();

        getRdiValuesProcessor().onDemoDataSourceChange(true);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DEMO_DATA_SERVICE_STARTED));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // The base class quits the looper here, so no further polls run after this point.
        super.onDestroy();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        getRdiValuesProcessor().onDemoDataSourceChange(false);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DEMO_DATA_SERVICE_STOPPED));
        // Reports the disconnect to the processor if the first poll had marked the source
        // connected.
        setServiceDisconnected();

        serviceRunning = false;
    }

    @Override
    protected DataServiceBase.ServiceBinder createServiceBinder() {
        // Returns the nested binder with playback controls; clients must cast to that type to use
        // them.
        return new ServiceBinder();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_POLL_DEMO_DATA:
                pollDemoData();
                break;
            default:
                // All other codes, including the usage probe, go to the base class.
                super.onHandleMessage(msg);
        }
    }

    private void postPollDemoData() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "postPollSimulatorData");
        }
        Message msg  = obtainMessage(MESSAGE_POLL_DEMO_DATA);
        sendMessageDelayed(msg, POLL_DELAY);
    }

    /**
     * Synchronized with initDemoData, so a scenario reload from the preference listener cannot
     * replace the list halfway through a tick.
     */
    private synchronized void pollDemoData() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "pollDemoData");
        }

        if (mRestartRequested) {
            initDemoData();
            setServiceConnected();
            mRestartRequested = false;
        }

        // The index moves before it is read, so after a load the first entry sent while playing is
        // index 1. With 3 entries, index 2 becomes 3, which wraps to 0. While paused, the same
        // entry is sent again on every tick.
        if (mPlaybackEnabled) {
            mCurrentDataEntryIndex++;
            if (mCurrentDataEntryIndex >= mDataSet.size()) {
                mCurrentDataEntryIndex = 0;
            }
        }

        // Needs at least one data line after the header; an empty list makes get throw.
        DemoDataEntry dataEntry = mDataSet.get(mCurrentDataEntryIndex);

        // The timestamp is scenario time built from the file's minute offset, not the current
        // clock.
        notifyUpdate(dataEntry.rdiValues, dataEntry.timeStamp);

        getBackgroundServiceNotification().updateStatus(BackgroundServiceNotification.STATUS_DEMO_MODE);

        // Reposts itself unconditionally; the chain ends only when the looper quits.
        postPollDemoData();
    }

    /**
     * Reads the selected scenario, then parses every line after the first into a new entry,
     * replacing the previous list and resetting the index.
     */
    private synchronized void initDemoData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String demoScenarioType = Preferences.getDemoScenario(sharedPreferences);
        InputStream demoFileStream = DemoScriptUtils.openDemoFileStream(getResources(), demoScenarioType);
        String content;
        try {
            content = IOUtils.toString(demoFileStream);
        } catch (IOException e) {
            // A read failure is rethrown unchecked and propagates to whichever caller triggered
            // the load.
            throw new RuntimeException(e);
        } finally {
            // The stream is closed whether or not reading succeeded; a failure during close is
            // ignored.
            if (demoFileStream != null) {
                try {
                    demoFileStream.close();
                } catch (IOException ignored) { }
            }
        }

        // Accepts CRLF, CR or LF line endings. split drops trailing empty strings, so a final
        // newline adds no entry, but blank lines in the middle are not skipped and would fail to
        // parse.
        String[] dataLines = content.split("\\r\\n|\\r|\\n");
        mDataSet.clear();

        mCurrentDataEntryIndex = 0;

        boolean isHeader = true;
        // The first line is always skipped as a header, whatever it contains.
        for (String dataLine : dataLines) {
            if (isHeader) {
                isHeader = false;
                continue;
            }

            dataLine = dataLine.trim();
            // Each line needs at least 26 comma-separated fields; fewer throws
            // ArrayIndexOutOfBoundsException, and extra fields are ignored.
            String[] lineParts = dataLine.split(",");

            DemoDataEntry dataEntry = new DemoDataEntry();
            // Any non-numeric field throws NumberFormatException and aborts the whole load.
            long timeOffset = Long.parseLong(lineParts[0].trim());
            // Column 0 is an offset in minutes, so an offset of 90 gives VIRTUAL_TIME_START plus
            // 90 times MILLS_IN_ONE_MINUTE.
            dataEntry.timeStamp = Constants.VIRTUAL_TIME_START + timeOffset * Constants.MILLS_IN_ONE_MINUTE;
            // Columns 1 to 25 feed these setters in order.
            dataEntry.rdiValues.setD1WSType(Integer.parseInt(lineParts[1].trim()));
            dataEntry.rdiValues.setCODTMinutes(Integer.parseInt(lineParts[2].trim()));
            dataEntry.rdiValues.setCUDDTMinutes(Integer.parseInt(lineParts[3].trim()));
            dataEntry.rdiValues.setCUWDTMinutes(Integer.parseInt(lineParts[4].trim()));
            dataEntry.rdiValues.setCU2WDTMinutes(Integer.parseInt(lineParts[5].trim()));
            dataEntry.rdiValues.setCUBTMinutes(Integer.parseInt(lineParts[6].trim()));
            dataEntry.rdiValues.setCORTMinutes(Integer.parseInt(lineParts[7].trim()));
            dataEntry.rdiValues.setTLSNDRMinutes(Integer.parseInt(lineParts[8].trim()));
            dataEntry.rdiValues.setTLSNWRMinutes(Integer.parseInt(lineParts[9].trim()));
            dataEntry.rdiValues.setMINDRHours(Integer.parseInt(lineParts[10].trim()));
            dataEntry.rdiValues.setMINWRHours(Integer.parseInt(lineParts[11].trim()));
            dataEntry.rdiValues.setMDDTHours(Integer.parseInt(lineParts[12].trim()));
            dataEntry.rdiValues.setMDPHours(Integer.parseInt(lineParts[13].trim()));
            dataEntry.rdiValues.setCOATMinutes(Integer.parseInt(lineParts[14].trim()));
            dataEntry.rdiValues.setD1NUM9DDTCount(Integer.parseInt(lineParts[15].trim()));
            dataEntry.rdiValues.setD1TRSCode(Integer.parseInt(lineParts[16].trim()));
            dataEntry.rdiValues.setWTCUBTminutes(Integer.parseInt(lineParts[17].trim()));
            dataEntry.rdiValues.setWTCUWWTminutes(Integer.parseInt(lineParts[18].trim()));
            dataEntry.rdiValues.setWTCOWTminutes(Integer.parseInt(lineParts[19].trim()));
            dataEntry.rdiValues.setWTMINBTminutes(Integer.parseInt(lineParts[20].trim()));
            dataEntry.rdiValues.setWTCUDWTminutes(Integer.parseInt(lineParts[21].trim()));
            dataEntry.rdiValues.setFerryTrainStatus(Integer.parseInt(lineParts[22].trim()));
            dataEntry.rdiValues.setD1FTREMITminutes(Integer.parseInt(lineParts[23].trim()));
            dataEntry.rdiValues.setD1FTMAXITminutes(Integer.parseInt(lineParts[24].trim()));
            dataEntry.rdiValues.setD1REMDRminutes(Integer.parseInt(lineParts[25].trim()));

            // These three values are fixed for every entry and are not read from the file.
            dataEntry.rdiValues.setWTDEnabled(true);
            dataEntry.rdiValues.setTacho75(true);
            dataEntry.rdiValues.setD1NUMRDRPCount(1);

            mDataSet.add(dataEntry);
        }

        // Every load writes this flag as false, synchronously through commit.
        sharedPreferences.edit().putBoolean(DorisDataService.PREF_KEY_OFFLINE_ENABLED, false).commit();
    }

    private static class DemoDataEntry {
        private long timeStamp;
        private final RDIValues rdiValues = new RDIValues();
    }

    /**
     * Its methods are not synchronized; they only change the index or the play flag, which the
     * next poll reads.
     */
    public final class ServiceBinder extends DataServiceBase.ServiceBinder {
        public void play() {
            mPlaybackEnabled = true;
        }

        public void pause() {
            mPlaybackEnabled = false;
        }

        /**
         * Past the last entry, next wraps to 0.
         */
        public void next() {
            int index = mCurrentDataEntryIndex + 1;
            mCurrentDataEntryIndex = index >= mDataSet.size() ? 0 : index;
        }

        /**
         * Before the first entry, prev wraps to the last one; with an empty list that gives -1.
         */
        public void prev() {
            int index = mCurrentDataEntryIndex - 1;
            mCurrentDataEntryIndex = index < 0 ? mDataSet.size() - 1 : index;
        }

        /**
         * Overshooting does not wrap by the remainder: with 100 entries, index 95 becomes 107,
         * which resets to 0.
         */
        public void next12Steps() {
            int index = mCurrentDataEntryIndex + 12;
            mCurrentDataEntryIndex = index >= mDataSet.size() ? 0 : index;
        }

        /**
         * Likewise, index 5 becomes -7, which jumps to the last entry rather than counting back
         * from the end.
         */
        public void prev12Steps() {
            int index = mCurrentDataEntryIndex - 12;
            mCurrentDataEntryIndex = index < 0 ? mDataSet.size() - 1 : index;
        }

        public int getStepsCount() {
            return mDataSet.size();
        }

        public int getStepIndex() {
            return mCurrentDataEntryIndex;
        }

        public void setStepIndex(int index) {
            // Clamped to the valid range: with 50 entries, 80 becomes 49 and -3 becomes 0.
            mCurrentDataEntryIndex = Math.max(0, Math.min(mDataSet.size() - 1, index));
        }

        public boolean isPlaying() {
            return mPlaybackEnabled;
        }
    }
}

/*
 * Keeps an ongoing status notification in step with the last reported status and the background
 * data-source preference. The last status is stored in the default SharedPreferences so it
 * survives restarts. updateStatus stores and redisplays it only when it changes, while a
 * preference listener posts or cancels the notification when the background setting flips. The
 * constructor registers that listener and dispose unregisters it after resetting the stored
 * status, so dispose ends the updates. Tapping the notification opens SplashActivity.
 */
package se.galvilor.stoneridge.dds.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import se.galvilor.stoneridge.dds.android.activity.SplashActivity;

public class BackgroundServiceNotification {
    /**
     * Status codes passed to updateStatus and stored as ints; getStatusString maps each to display
     * text, and STATUS_CONNECTING or any unknown code falls to the connecting text.
     */
    public static final int STATUS_READY = 0;
    public static final int STATUS_CARD_SLOT_EMPTY = 1;
    public static final int STATUS_CARD_NOT_AUTHENTICATED = 2;
    public static final int STATUS_DDS_DISABLED = 4;
    public static final int STATUS_DDS_NOT_SUPPORTED = 5;
    public static final int STATUS_CONNECTING = 6;
    public static final int STATUS_DEMO_MODE = 7;

    /**
     * A fixed id, so each notify replaces the same notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 576;
    private static final String PREF_NOTIF_LAST_STATUS_STRING_ID = "notif_status";

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                        String key) {
                    // Only the background data-source key matters; when it turns on, the stored
                    // status is reloaded before the refresh, and when it turns off the refresh
                    // cancels the notification.
                    if (Preferences.PREF_DATA_SOURCE_BACKGROUND.equals(key)) {
                        mIsBackgroundServiceEnabled =
                                Preferences.isBackgroundServiceEnabled(sharedPreferences);
                        if (mIsBackgroundServiceEnabled) {
                            loadStateFromPreferences();
                        }
                        updateOngoingNotificationForBackgroundService();
                    }
                }
            };
    /**
     * A cached copy of the preference, updated only by the listener; isBackgroundServiceEnabled()
     * reads the preference afresh instead.
     */
    private boolean mIsBackgroundServiceEnabled;
    /**
     * Holds either a STATUS_ constant or the R.string.status_connecting resource id, and
     * getStatusString's default branch shows the latter as connecting.
     */
    private int mLastStatus;
    
    private NotificationCompat.Builder mNotificationBuilder;
    
    public BackgroundServiceNotification(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mIsBackgroundServiceEnabled = Preferences.isBackgroundServiceEnabled(mSharedPreferences);
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mPreferencesListener);
        // The constructor posts nothing; the first notification appears on a status change or a
        // preference change.
        loadStateFromPreferences();
    }
    
    public void dispose() {
        // Storing the connecting resource id makes the next instance show the connecting text
        // until a real status arrives.
        mLastStatus = R.string.status_connecting;
        saveStateToPreferences();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mPreferencesListener);
    }
    
    public boolean isBackgroundServiceEnabled() {
        return Preferences.isBackgroundServiceEnabled(
                PreferenceManager.getDefaultSharedPreferences(mContext));
    }
    
    /**
     * Synchronized and change-checked: calling updateStatus(0) twice posts "tachograph connected"
     * once, with a single preference write.
     */
    public synchronized void updateStatus(int status) {
        if (mLastStatus != status) {
            mLastStatus = status;
            saveStateToPreferences();
            updateOngoingNotificationForBackgroundService();
        }
    }
    
    private void loadStateFromPreferences() {
        mLastStatus = mSharedPreferences.getInt(PREF_NOTIF_LAST_STATUS_STRING_ID,
                R.string.status_connecting);
    }
    
    public void updateOngoingNotificationForBackgroundService() {
        String NOTIFICATION_CHANNEL_ID = "sre_dds_channel_01";
        CharSequence channelName = "Duo Mobile Notification";
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel with an existing id does not add a duplicate, so repeating this on
        // every update leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 or later needs a notification channel
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Uses the cached flag, not a fresh preference read.
        if (mIsBackgroundServiceEnabled) {
            NotificationCompat.Builder builder = getNotificationBuilder(NOTIFICATION_CHANNEL_ID);
            // The builder is shared across calls, so only the content text changes between posts.
            builder.setContentText(getStatusString());

            Notification notification = builder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
    
    private void saveStateToPreferences() {
        mSharedPreferences.edit()
                .putInt(PREF_NOTIF_LAST_STATUS_STRING_ID, mLastStatus)
                .apply();
    }
    
    private NotificationCompat.Builder getNotificationBuilder(String NOTIFICATION_CHANNEL_ID) {
        // Built once; the channel id argument only takes effect on the first call.
        if (mNotificationBuilder == null) {
            Intent notificationIntent = new Intent(mContext, SplashActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a SplashActivity already in the task instead of
            // stacking a new one on top.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mNotificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(
                            PendingIntent.getActivity(mContext, 0, notificationIntent, 0));
        }
        return mNotificationBuilder;
    }
    
    private String getStatusString() {
        int stringId;
        // For example, 4 (STATUS_DDS_DISABLED) selects the disabled-in-tachograph text, while 6
        // (STATUS_CONNECTING) and the stored resource id reach the default branch.
        switch (mLastStatus) {
            case STATUS_READY:
                stringId = R.string.notification_tachograph_connected;
                break;
            case STATUS_CARD_SLOT_EMPTY:
                stringId = R.string.status_card_slot_empty;
                break;
            case STATUS_CARD_NOT_AUTHENTICATED:
                stringId = R.string.status_waiting_for_card_auth;
                break;
            case STATUS_DDS_DISABLED:
                stringId = R.string.status_dds_disabled_in_tachograph;
                break;
            case STATUS_DDS_NOT_SUPPORTED:
                stringId = R.string.status_dds_not_available_in_tachograph;
                break;
            case STATUS_DEMO_MODE:
                stringId = R.string.notification_demo_running;
                break;
            default:
                stringId = R.string.status_connecting;
                break;
        }

        return mContext.getString(stringId);
    }
}

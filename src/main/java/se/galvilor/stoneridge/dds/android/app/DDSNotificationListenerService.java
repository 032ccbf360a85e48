/*
 * Keeps one ongoing notification in step with the driver activity data pushed through a
 * DdsWearableClient. The service is started by startIfNotRunning, stays alive with START_STICKY,
 * and stops itself when the DDS connection lost broadcast arrives. Each data update goes to
 * setupNotification, which cancels the notification for NULL data and otherwise rebuilds it only
 * when the status or warning code has changed since the last post. With a warning, the title
 * becomes the warning text, the device may vibrate, and a countdown is added as a second wearable
 * page; without one, the notification itself is the countdown, whose wearable display opens
 * DDSNotification.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;
import se.galvilor.stoneridge.dds.android.wearable.WearablePreferences;

public class DDSNotificationListenerService extends Service implements
        DdsWearableClient.DdsWearableClientListener,
        DdsWearableClient.DdsWearablePreferencesListener
{
    /**
     * One fixed id, so each notify replaces the same notification and cancel removes it.
     */
    private static final int            NOTIFICATION_ID = 0;
    /**
     * Vibrator pattern in milliseconds, alternating wait and vibrate: no wait, 150 on, 50 off, 150
     * on, giving two short pulses over 350 ms.
     */
    private static final long[]         VIBRATE_PATTERN = new long[] { 0, 150, 50, 150 };

    /**
     * Static so startIfNotRunning can check it without an instance; set in onCreate and cleared in
     * onDestroy, and volatile so a check on another thread sees the latest value.
     */
    private static volatile boolean     isRunning       = false;

    private final DdsWearableClient ddsWearableClient = new DdsWearableClient();

    /**
     * Connection loss stops the service; onDestroy then unregisters this receiver and detaches
     * from the client.
     */
    private final DdsConnectionLostBroadcastReceiver mDdsConnectionLostBroadcastReceiver =
            new DdsConnectionLostBroadcastReceiver() {
                @Override
                protected void onDdsConnectionLost() {
                    stopSelf();
                }
            };

    /**
     * Cached copy of the preference, read at creation and refreshed in onPreferencesChanged; it
     * decides whether the two rest warnings vibrate.
     */
    private boolean                     mVibrateOnRestFulfilled;

    private NotificationManagerCompat   notificationManager;
    /**
     * Kept and reused across updates; null means no notification is currently posted, and a new
     * builder is made on the next change.
     */
    private NotificationCompat.Builder  notificationBuilder;
    private PendingIntent               displayPendingIntent;

    /**
     * Last posted status and warning, used to skip rebuilding when an update repeats them. Both
     * start at 0 and are reset to 0 on NULL, so an update whose status and warning are both 0
     * posts nothing until one of them changes.
     */
    private int                         lastDdsStatus   = 0;
    private int                         lastDdsWarning  = 0;


    /**
     * While the flag is set this does nothing; otherwise startService creates the service, and its
     * onCreate sets the flag.
     */
    public static void startIfNotRunning(Context context) {
        if (!isRunning) {
            Intent serviceIntent = new Intent(context, DDSNotificationListenerService.class);
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onCreate() {
        // The flag is set first, so further startIfNotRunning calls skip starting while the rest
        // of creation runs.
        isRunning = true;

        super.onCreate();

        DdsConnectionLostBroadcastReceiver.registerBroadcastReceiver(this, mDdsConnectionLostBroadcastReceiver);

        WearablePreferences wearablePreferences = new WearablePreferences(
                PreferenceManager.getDefaultSharedPreferences(this)
        );

        // The initial value comes from stored preferences; later values arrive through
        // onPreferencesChanged.
        mVibrateOnRestFulfilled = wearablePreferences.vibrateOnRestFulfilled();

        notificationManager     = NotificationManagerCompat.from(this);

        Intent displayIntent    = new Intent(this, DDSNotification.class);
        // Pending intent that opens DDSNotification; FLAG_UPDATE_CURRENT keeps one matching
        // pending intent and refreshes its extras. buildCountdown sets it as the wearable display
        // intent.
        displayPendingIntent    = PendingIntent.getActivity(this, 0, displayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Listeners are attached only after the fields above are ready, because the callbacks use
        // notificationManager, displayPendingIntent and the vibration flag.
        ddsWearableClient.onCreate(this);
        ddsWearableClient.setListener(this);
        ddsWearableClient.setPreferencesListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DdsConnectionLostBroadcastReceiver.unregisterBroadcastReceiver(this, mDdsConnectionLostBroadcastReceiver);

        ddsWearableClient.setPreferencesListener(null);

        ddsWearableClient.setListener(null);
        ddsWearableClient.onDestroy();

        // Cleared last, so a new start request goes through only after teardown.
        isRunning = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }


    /**
     * Called on DDS data update event.
     * @param ddsData Updated DDS data (WearableDdsData.NULL removes the notification)
     */
    @Override
    public void onDdsDataUpdated(WearableDdsData ddsData) {
        setupNotification(ddsData);
    }


    private void setupNotification(WearableDdsData ddsData) {
        // No data
        if (ddsData == WearableDdsData.NULL) {
            // Removing the notification and dropping the builder means the next real data builds a
            // new notification from scratch.
            notificationManager.cancel(NOTIFICATION_ID);
            notificationBuilder = null;

            // After this reset, the next non-NULL update is compared against 0 for both values.
            lastDdsStatus = 0;
            lastDdsWarning = 0;
        }
        else {
            int ddsStatus = ddsData.getCurrentActivityStatus();
            int ddsWarning = ddsData.getWarningCode();

            // An update that repeats both the status and the warning code is skipped, so only a
            // change in either one reposts.
            if (lastDdsStatus != ddsStatus || lastDdsWarning != ddsWarning) {
                lastDdsStatus = ddsStatus;
                lastDdsWarning = ddsWarning;

                if (notificationBuilder == null) {
                    // Tapping the notification opens MainActivity; setOngoing keeps the user from
                    // swiping it away.
                    notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                            .setOngoing(true);
                }

                if (ddsWarning != Constants.WARNING_CODE_NONE) {
                    // Vibration happens only here, on a change of status or warning while a
                    // warning is set, so an unchanged warning does not vibrate again.
                    vibrateIfAllowed(ddsWarning);

                    notificationBuilder.setContentTitle(getWarningName(this, ddsData));
                    // Text is blanked so countdown text left on the reused builder by an earlier
                    // post does not stay under the warning title.
                    notificationBuilder.setContentText("");
                    // The countdown is built on a fresh builder and added as an extra wearable
                    // page, with a background chosen for the current status.
                    notificationBuilder.extend(
                            new NotificationCompat.WearableExtender()
                                    .addPage(buildCountdown(new NotificationCompat.Builder(this), ddsData).build())
                                    .setBackground(getCountdownBackground(this, ddsStatus))
                    );
                }
                else {
                    // With no warning, the reused builder itself gets the countdown title, text
                    // and wearable display.
                    buildCountdown(notificationBuilder, ddsData);
                }

                // Posting under the same id replaces any earlier notification.
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    /**
     * Returns the builder it was given, so callers can chain build(); the wearable extender makes
     * DDSNotification render the card at the large size preset.
     */
    private NotificationCompat.Builder buildCountdown(NotificationCompat.Builder builder, WearableDdsData ddsData) {
        int ddsStatus = (ddsData == WearableDdsData.NULL) ? WearableDdsData.STATUS_UNKNOWN : ddsData.getCurrentActivityStatus();

        builder.extend(
                new NotificationCompat.WearableExtender()
                        .setDisplayIntent(displayPendingIntent)
                        .setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_LARGE)
                        .setBackground(getCountdownBackground(this, ddsStatus))
        );

        builder.setContentTitle(getCountdownName(this, ddsData.getCurrentActivityStatus()));
        builder.setContentText(getString(R.string.pull_to_see_more));

        return builder;
    }

    private void vibrateIfAllowed(int warningCode) {
        // Vibration is on by default; only the two rest warnings depend on the preference.
        boolean vibrateOnWarning = true;

        // Rest warnings only vibrate when enabled in the preferences
        switch (warningCode) {
            case Constants.WARNING_DAILY_WEEKLY_REST_PRE_WARNING:
            case Constants.WARNING_DAILY_WEEKLY_REST_WARNING:
                vibrateOnWarning = mVibrateOnRestFulfilled;
                break;
            default:
                break;
        }

        // If we're not muted
        if (vibrateOnWarning) {
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once without repeating.
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        }
    }

    /**
     * Public and static so DDSNotification shows the same titles. Example: STATUS_FERRY_DRIVE
     * gives the ferry work drive text, while STATUS_AVAILABLE shares the drive text with work and
     * drive.
     */
    public static String getCountdownName(Context context, int status) {
        String countdown;

        switch (status) {
            // Drive
            case WearableDdsData.STATUS_WORK:
            case WearableDdsData.STATUS_DRIVE:
            case WearableDdsData.STATUS_AVAILABLE:
                countdown = context.getString(R.string.cart_drive_countdown);
                break;

            // Break
            case WearableDdsData.STATUS_BREAK:
                countdown = context.getString(R.string.cart_break_countdown);
                break;

            // Rest
            case WearableDdsData.STATUS_REST:
            case WearableDdsData.STATUS_FERRY_AVAILABLE:
            case WearableDdsData.STATUS_FERRY_REST:
                countdown = context.getString(R.string.cart_rest_countdown);
                break;

            // Ferry / work drive
            case WearableDdsData.STATUS_FERRY_DRIVE:
            case WearableDdsData.STATUS_FERRY_WORK:
                countdown = context.getString(R.string.card_ferry_work_drive_countdown);
                break;

            // Unknown status
            case -1:
            case WearableDdsData.STATUS_UNKNOWN:
            default:
                countdown = context.getString(R.string.unknown_countdown);
                break;
        }

        return countdown;
    }

    /**
     * Decodes a new bitmap on every call. The states are grouped as in getCountdownName, except
     * ferry drive and ferry work, which share the drive background here.
     */
    private Bitmap getCountdownBackground(Context context, int status) {
        Bitmap bitmap;

        switch (status) {
            // Drive
            case WearableDdsData.STATUS_WORK:
            case WearableDdsData.STATUS_DRIVE:
            case WearableDdsData.STATUS_AVAILABLE:
            case WearableDdsData.STATUS_FERRY_DRIVE:
            case WearableDdsData.STATUS_FERRY_WORK:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_drive);
                break;

            // Break
            case WearableDdsData.STATUS_BREAK:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_break);
                break;

            // Rest
            case WearableDdsData.STATUS_REST:
            case WearableDdsData.STATUS_FERRY_AVAILABLE:
            case WearableDdsData.STATUS_FERRY_REST:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_rest);
                break;

            // Unknown status
            case -1:
            case WearableDdsData.STATUS_UNKNOWN:
            default:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.color.black);
                break;
        }

        return bitmap;
    }

    /**
     * Maps the warning code to a display string; any code not listed falls to the generic
     * unknown-warning text.
     */
    private String getWarningName(Context context, WearableDdsData ddsData) {
        String warning;

        int warningCode = ddsData.getWarningCode();

        switch (warningCode) {
            case Constants.WARNING_CODE_NONE:
                // setupNotification calls this only when the code differs from WARNING_CODE_NONE,
                // so this empty result is not shown there.
                warning = "";
                break;
            case Constants.WARNING_DRIVE_TIME_PRE_WARNING:
                warning = context.getString(R.string.dds_warning_reaching_driving_time_limit);
                break;
            case Constants.WARNING_DRIVE_TIME:
                warning = context.getString(R.string.dds_warning_driving_time_limit_exceeded);
                break;
            case Constants.WARNING_DAILY_DRIVE_TIME_PRE_WARNING:
                warning = context.getString(R.string.dds_warning_reaching_daily_driving_time_limit);
                break;
            case Constants.WARNING_DAILY_DRIVE_TIME_WARNING:
                // The only warning whose text depends on more than the code: a daily drive value
                // of zero or less picks the daily-limit text, and any positive value picks the 9h
                // text.
                if (ddsData.getDriveDaily() <= 0)
                    warning = context.getString(R.string.dds_warning_daily_driving_time_limit_exceeded);
                else
                    warning = context.getString(R.string.dds_warning_9h_driving_time_limit_exceeded);
                break;
            case Constants.WARNING_DAILY_WEEKLY_REST_PRE_WARNING:
                warning = context.getString(R.string.dds_warning_daily_weekly_rest_pre_warning);
                break;
            case Constants.WARNING_DAILY_WEEKLY_REST_WARNING:
                warning = context.getString(R.string.dds_warning_daily_weekly_rest_warning);
                break;
            case Constants.WARNING_WEEKLY_DRIVE_TIME_PRE_WARNING:
                warning = context.getString(R.string.dds_warning_reaching_weekly_driving_time_limit);
                break;
            case Constants.WARNING_WEEKLY_DRIVE_TIME_WARNING:
                warning = context.getString(R.string.dds_warning_weekly_driving_time_limit_exceeded);
                break;
            case Constants.WARNING_2WEEK_DRIVE_TIME_PRE_WARNING:
                warning = context.getString(R.string.dds_warning_reaching_2_week_driving_time_limit);
                break;
            case Constants.WARNING_2WEEK_DRIVE_TIME_WARNING:
                warning = context.getString(R.string.dds_warning_2_week_driving_time_limit_exceeded);
                break;
            case Constants.WARNING_DRIVER1_CARD_EXPIRY:
                warning = context.getString(R.string.dds_warning_driver_1_card_expires_soon);
                break;
            case Constants.WARNING_DRIVER1_MANDATORY_DOWNLOAD:
                warning = context.getString(R.string.dds_warning_driver_1_card_data_download_required);
                break;
            case Constants.WARNING_ERROR:
                warning = context.getString(R.string.dds_error);
                break;

            case Constants.WARNING_BREAK_WARNING:
                warning = context.getString(R.string.dds_warning_break_warning);
                break;
            case Constants.WARNING_BREAK_PRE_WARNING:
                warning = context.getString(R.string.dds_warning_break_pre_warning);
                break;
            case Constants.WARNING_WTD_60h_WARNING:
                warning = context.getString(R.string.wtd_60h_warning);
                break;
            case Constants.WARNING_WTD_60h_PRE_WARNING:
                warning = context.getString(R.string.wtd_60h_pre_warning);
                break;
            case Constants.WARNING_WTD_6h_WARNING:
                warning = context.getString(R.string.wtd_6h_warning);
                break;
            case Constants.WARNING_WTD_6h_PRE_WARNING:
                warning = context.getString(R.string.wtd_6h_pre_warning);
                break;
            case Constants.WARNING_CANNOT_CONNECT_DONGLE:
                warning = context.getString(R.string.dds_service_error_cannot_connect_dongle);
                break;

            default:
                warning = context.getString(R.string.dds_unknown_warning);
                break;
        }

        return warning;
    }

    @Override
    public void onPreferencesChanged(WearablePreferences wearablePreferences) {
        // Saving to the default shared preferences lets the next onCreate read the same value, and
        // the field update applies to the next vibration.
        wearablePreferences.save(PreferenceManager.getDefaultSharedPreferences(this));
        mVibrateOnRestFulfilled = wearablePreferences.vibrateOnRestFulfilled();
    }
}

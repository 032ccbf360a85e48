/*
 * Shows the live countdown card for the current driver activity; DDSNotificationListenerService
 * opens it as the custom wearable display of its notification. It listens to a DdsWearableClient
 * from onCreate to onDestroy. Each data update is stored in one reused UiUpdater and posted to the
 * UI thread. There the title, countdown text, colours and times of a CountDownView are set from
 * that data.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.app.widget.CountDownView;
import se.galvilor.stoneridge.dds.android.util.UiUtility;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class DDSNotification extends Activity implements DdsWearableClient.DdsWearableClientListener {
    /**
     * Scratch buffer reused by every duration format call; it is only touched from UiUpdater.run,
     * which runs on the UI thread.
     */
    private final StringBuilder mStringBuilder = new StringBuilder();
    private final DdsWearableClient ddsWearableClient = new DdsWearableClient();

    private TextView mTitle;
    private CountDownView mCountDown;

    /**
     * One updater serves every update, and run reads ddsData only when it executes, so several
     * updates posted before it runs all draw the most recent data.
     */
    private UiUpdater uiUpdater = new UiUpdater();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_activity);

        // Views are looked up before the listener is registered below, so updates delivered after
        // registration find them set.
        mTitle = findViewById(R.id.title);
        mCountDown = findViewById(R.id.countdown);

        ddsWearableClient.onCreate(this);
        ddsWearableClient.setListener(this);
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before the client is shut down, so the client stops delivering
        // updates to this activity first.
        ddsWearableClient.setListener(null);
        ddsWearableClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDdsDataUpdated(WearableDdsData ddsData) {
        // May be called off the UI thread; runOnUiThread runs the updater at once when already on
        // the UI thread, otherwise it queues it.
        uiUpdater.setDdsData(ddsData);
        runOnUiThread(uiUpdater);
    }

    //  ********************************** Private classes **********************************

    private class UiUpdater implements Runnable {
        /**
         * Starts as NULL so a run before any update draws the unknown state.
         */
        private WearableDdsData ddsData = WearableDdsData.NULL;

        public void setDdsData(WearableDdsData ddsData) {
            this.ddsData = ddsData;
        }

        @Override
        public void run() {
            Resources res = getResources();
            int activityStatus, totalTime, remainingTime;

            // NULL is matched by identity and shown as unknown status with zero total and
            // remaining time.
            if (ddsData == WearableDdsData.NULL) {
                activityStatus  = WearableDdsData.STATUS_UNKNOWN;
                totalTime       = 0;
                remainingTime   = 0;
            }
            else {
                activityStatus = ddsData.getCurrentActivityStatus();
                totalTime = ddsData.getCurrentActivityDuration();
                remainingTime = ddsData.getCurrentActivityRemainingTime();
            }

            // The title uses the shared name lookup, so STATUS_AVAILABLE gets the drive title even
            // though the switch below leaves its countdown text and colours untouched.
            mTitle.setText(DDSNotificationListenerService.getCountdownName(DDSNotification.this, activityStatus));

            switch (activityStatus) {

                // Unknown status
                case WearableDdsData.STATUS_UNKNOWN:
                    mCountDown.setText(getString(R.string.unknown_time));
                    // The unknown state uses fixed colour values instead of colour resources.
                    mCountDown.setSpentColor(0xFFCCCCCC);
                    mCountDown.setRemainingColor(0xFF888888);
                    break;

                // Drive
                case WearableDdsData.STATUS_WORK:
                case WearableDdsData.STATUS_DRIVE:
                case WearableDdsData.STATUS_FERRY_DRIVE:
                case WearableDdsData.STATUS_FERRY_WORK:
                    mCountDown.setText(UiUtility.formatAsDurationString(mStringBuilder, remainingTime));

                    mCountDown.setSpentColor(res.getColor(R.color.count_down_drive_spent));
                    mCountDown.setRemainingColor(res.getColor(R.color.count_down_drive_remain));
                    break;

                // Break
                case WearableDdsData.STATUS_BREAK:
                    mCountDown.setText(UiUtility.formatAsDurationString(mStringBuilder, remainingTime));

                    mCountDown.setSpentColor(res.getColor(R.color.count_down_break_spent));
                    mCountDown.setRemainingColor(res.getColor(R.color.count_down_break_remain));
                    break;

                // Rest
                case WearableDdsData.STATUS_REST:
                case WearableDdsData.STATUS_FERRY_AVAILABLE:
                case WearableDdsData.STATUS_FERRY_REST:
                    mCountDown.setText(UiUtility.formatAsDurationString(mStringBuilder, remainingTime));

                    mCountDown.setSpentColor(res.getColor(R.color.count_down_rest_spent));
                    mCountDown.setRemainingColor(res.getColor(R.color.count_down_rest_remain));
                    break;

                // Countdown text and colors left unchanged
                case -1:
                case WearableDdsData.STATUS_AVAILABLE:
                default:
                    break;
            }

            // Times are applied for every status, so the view's time values follow new data even
            // when its text and colours keep their previous values.
            mCountDown.setTotalTime(totalTime);
            mCountDown.setRemainingTime(remainingTime);

            // Requests a redraw so the new times and colours are painted.
            mCountDown.invalidate();
        }
    }
}

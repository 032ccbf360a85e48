/*
 * Watches for keep-alive messages and tells a listener when none has arrived for longer than
 * KEEP_ALIVE_DELAY. A Handler on the given Looper runs a check every KEEP_ALIVE_RATE milliseconds,
 * and each received keep-alive stamps the time and restarts that cycle. After expiry the checks
 * keep rescheduling, so the listener is called again on every later check until a keep-alive
 * arrives. onCreate starts the cycle and onDestroy stops it.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;

import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public final class KeepAliveWatchHelper {

    /**
     * Example: after a keep-alive at t=0, checks run at 5, 10 and 15 seconds. The 10-second check
     * sees 10000 ms, which is not over 11000, so expiry is first reported at 15 seconds.
     */
    private static final long KEEP_ALIVE_DELAY = 11000;
    private static final long KEEP_ALIVE_RATE = 5000;
    private static final String LOG_TAG = "KeepAliveWatchHelper";

    private Listener mListener;
    private final KeepAliveHandler mHandler;

    /**
     * Set in onCreate, so the phone has KEEP_ALIVE_DELAY to send its first keep-alive. The
     * field is volatile because it is written on message delivery and read on the handler thread.
     */
    private volatile long mLastKeepAliveTimestamp = 0;

    private class KeepAliveHandler extends Handler {

        private static final int MESSAGE_CHECK_KEEP_ALIVE = 123;

        private KeepAliveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (MESSAGE_CHECK_KEEP_ALIVE == msg.what) {
                checkKeepAlive();
            }
        }
    }

    public interface Listener {
        void onKeepAliveExpired();
    }

    public KeepAliveWatchHelper(Looper looper) {
        mHandler = new KeepAliveHandler(looper);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void onCreate() {
        mLastKeepAliveTimestamp = System.currentTimeMillis();
        cancelNextCheck();
        scheduleNextCheck();
    }

    public void onDestroy() {
        // Notifies before stopping, so a listener still set at this point sees teardown as an
        // expiry.
        notifyListener();
        cancelNextCheck();
    }

    public void onMessageReceived(MessageEvent messageEvent) {

        if (messageEvent.getPath().equals(WearableDdsData.DDS_KEEP_ALIVE_PATH)) {

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Received KA");
            }

            mLastKeepAliveTimestamp = System.currentTimeMillis();

            // Cancelling first restarts the cycle from this message and keeps a single pending
            // check; without it, each keep-alive would add another repeating check.
            cancelNextCheck();
            scheduleNextCheck();
        }

    }

    public boolean isKeepAliveExpired() {

        long now = System.currentTimeMillis();

        // The comparison is strict, so exactly 11000 ms of silence is not yet expired.
        return now - mLastKeepAliveTimestamp > KEEP_ALIVE_DELAY;
    }

    private void checkKeepAlive() {

        if (isKeepAliveExpired()) {
            notifyListener();
        }

        // Rescheduled whether or not the check expired, so checks continue until cancelled.
        scheduleNextCheck();
    }

    private void scheduleNextCheck() {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "scheduleNextCheck");
        }

        mHandler.sendEmptyMessageDelayed(KeepAliveHandler.MESSAGE_CHECK_KEEP_ALIVE, KEEP_ALIVE_RATE);
    }

    private void cancelNextCheck() {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "cancelNextCheck");
        }

        mHandler.removeMessages(KeepAliveHandler.MESSAGE_CHECK_KEEP_ALIVE);
    }

    private void notifyListener() {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "notifyListener");
        }

        Listener listener = mListener;
        if (listener != null) {
            listener.onKeepAliveExpired();
        }

    }

}

/*
 * Shows the current activity as a countdown with its remaining time, a title and icon, and the
 * icon of the next activity. onDdsDataUpdated copies status, duration and remaining time from each
 * valid WearableDdsData into fields and then posts a render message. UIHandler answers by drawing
 * either the unknown state or those stored values. A render is also posted once the WatchViewStub
 * has inflated, so data that arrived before the views existed is shown at that point. These fields
 * are the only state shared between the data callback and the handler.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.app.widget.CountDownView;
import se.galvilor.stoneridge.dds.android.util.UiUtility;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

/**
 * Uses its own layout and handler rather than the duration layout, because it needs a countdown
 * view and a next-activity icon.
 */
public class CurrentActivityFragment extends DdsOverviewFragment {

    /*
     * ===========================================================================================
     * Contants
     * ===========================================================================================
     */

    private static final int MESSAGE_UPDATE = 3044;

    /**
     * Placeholder shown in both titles for the empty state, and returned by getCountdownName for
     * any status it does not list.
     */
    public static final String UNDEFINED_ACTIVITY = "---";

    /*
     * ===========================================================================================
     * Members
     * ===========================================================================================
     */

    private final StringBuilder mStringBuilder = new StringBuilder();
    /**
     * Total length of the current activity, passed to the countdown as its total time.
     */
    private int mDuration;
    /**
     * Remaining time, formatted by formatAsDurationString and passed to the countdown as its
     * remaining time.
     */
    private int mTimeRemaining;

    /**
     * Either title view may be null, so every use is checked; the countdown and next views are
     * used without a check.
     */
    private TextView mRectTitle;
    private TextView mRoundTitle;
    private TextView mNext;
    private CountDownView mCountDown;

    /**
     * Created in onCreate, which runs before onCreateView, so the handler already exists when the
     * inflated listener posts to it.
     */
    private UIHandler mHandler;
    /**
     * Starts true, so a render before any data arrives draws the unknown state rather than default
     * field values.
     */
    private boolean mLastDataWasNull = true;

    // 0 is the unknown activity status
    private int mCurrentActivityType = WearableDdsData.STATUS_UNKNOWN;

    /**
     * Keeps its default int value until the first valid data arrives.
     */
    private int mNextActivityType;

    /*
     * ===========================================================================================
     * Construction
     * ===========================================================================================
     */

    public static CurrentActivityFragment create() {
        // The new fragment has no data and shows the unknown state until onDdsDataUpdated is
        // called.
        return new CurrentActivityFragment();
    }

    /*
     * ===========================================================================================
     * Life cycle
     * ===========================================================================================
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_current_activity, container, false);

        // A watch view stub is used, so we need to set an inflated listener before the view stub is inflated
        WatchViewStub stub = view.findViewById(R.id.watch_view_stub);
        // The listener must be set before the stub inflates; otherwise the views are never looked
        // up and the fields stay null.
        stub.setOnLayoutInflatedListener(new CurrentActivityOnLayoutInflatedListener());

        return view;
    }

    /**
     * The Handler is created here without a Looper, so it binds to the calling thread's Looper,
     * and every render runs on that thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new UIHandler();
    }

    /**
     * Looks up the views after the stub has picked and inflated its layout variant, then triggers
     * a first render.
     */
    private class CurrentActivityOnLayoutInflatedListener implements WatchViewStub.OnLayoutInflatedListener {
        @Override
		public void onLayoutInflated(WatchViewStub stub) {
            mRectTitle = stub.findViewById(R.id.rect_title);
            mRoundTitle = stub.findViewById(R.id.round_title);
            mNext = stub.findViewById(R.id.next);
            mCountDown = stub.findViewById(R.id.countdown);

            // Set the data to the fields which has been built during creating the view
            mHandler.sendEmptyMessage(MESSAGE_UPDATE);
        }
    }

    /*
     * ===========================================================================================
     * Callbacks
     * ===========================================================================================
     */

    @Override
    public void onDdsDataUpdated(WearableDdsData data) {
        // Only valid, non-NULL data replaces the four stored values; otherwise they are kept and
        // just flagged as stale.
        if (data != WearableDdsData.NULL && data.isValid()) {
            // Update values which has to be displayed
            mLastDataWasNull = false;
            mDuration = data.getCurrentActivityDuration();
            mTimeRemaining = data.getCurrentActivityRemainingTime();
            mCurrentActivityType = data.getCurrentActivityStatus();
            mNextActivityType = data.getNextActivityStatus();

        } else {
            // The old values stay in place, so the next valid update overwrites all of them at
            // once.
            mLastDataWasNull = true;
        }

        // Send a render message to the handler
        mHandler.sendEmptyMessage(MESSAGE_UPDATE);
    }

    /*
     * ===========================================================================================
     * Private methods
     * ===========================================================================================
     */

    /**
     * Renders all components with unknown values.
     */
    private void renderEmpty() {
        // Draws the unknown text, the unknown colours, a zero total and zero remaining time, and
        // stub icons for both titles and the next slot.
        int spentColor;
        int remainingColor;
        String timeString;
        Resources res = getResources();

        timeString = getString(R.string.unknown_time);
        spentColor = res.getColor(R.color.count_down_unknown_spent);
        remainingColor = res.getColor(R.color.count_down_unknown_remain);

        mCountDown.setText(timeString);
        mCountDown.setSpentColor(spentColor);
        mCountDown.setRemainingColor(remainingColor);
        // Zero total and zero remaining clear any earlier progress from the countdown.
        mCountDown.setTotalTime(0);
        mCountDown.setRemainingTime(0);
        mCountDown.invalidate();

        // A title view is checked only where it is present in the inflated layout variant.
        if (mRectTitle != null) {
            mRectTitle.setText(UNDEFINED_ACTIVITY);
            mRectTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(res.getDrawable(R.drawable.ic_stub), null, null, null);
        }

        if (mRoundTitle != null) {
            mRoundTitle.setText(UNDEFINED_ACTIVITY);
            mRoundTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, res.getDrawable(R.drawable.ic_stub), null, null);
        }

        // The stub icon goes in the end slot of the next view, the same slot renderCurrentActivity
        // uses for the next activity.
        mNext.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, res.getDrawable(R.drawable.ic_stub), null);
    }


    /**
     * Renders the current activity with all its components.
     */
    private void renderCurrentActivity() {
        // Picks the text and colours from mCurrentActivityType and pushes the stored duration and
        // remaining time into the views.
        int spentColor;
        int remainingColor;
        String timeString;
        Resources res = getResources();

        // An unknown status gets null text instead of a formatted time, even though its duration
        // values are still drawn.
        if (mCurrentActivityType == WearableDdsData.STATUS_UNKNOWN) {
            timeString = null;
        } else {
            timeString = UiUtility.formatAsDurationString(mStringBuilder, mTimeRemaining);
        }

        // Example: STATUS_FERRY_WORK uses the drive colours and STATUS_FERRY_REST the rest
        // colours. STATUS_AVAILABLE is not listed here, so it gets the unknown colours.
        switch (mCurrentActivityType) {
            case WearableDdsData.STATUS_WORK:
            case WearableDdsData.STATUS_DRIVE:
            case WearableDdsData.STATUS_FERRY_DRIVE:
            case WearableDdsData.STATUS_FERRY_WORK:
                spentColor = res.getColor(R.color.count_down_drive_spent);
                remainingColor = res.getColor(R.color.count_down_drive_remain);
                break;

            case WearableDdsData.STATUS_BREAK:
                spentColor = res.getColor(R.color.count_down_break_spent);
                remainingColor = res.getColor(R.color.count_down_break_remain);
                break;

            case WearableDdsData.STATUS_REST:
            case WearableDdsData.STATUS_FERRY_AVAILABLE:
            case WearableDdsData.STATUS_FERRY_REST:
                spentColor = res.getColor(R.color.count_down_rest_spent);
                remainingColor = res.getColor(R.color.count_down_rest_remain);
                break;

            default:
                spentColor = res.getColor(R.color.count_down_unknown_spent);
                remainingColor = res.getColor(R.color.count_down_unknown_remain);
                break;
        }

        mCountDown.setText(timeString);
        mCountDown.setSpentColor(spentColor);
        mCountDown.setRemainingColor(remainingColor);
        mCountDown.setTotalTime(mDuration);
        mCountDown.setRemainingTime(mTimeRemaining);
        // invalidate forces the countdown to redraw with the new values.
        mCountDown.invalidate();

        // The rectangular title puts the icon at the start, and the round title puts it on top.
        if (mRectTitle != null) {
            mRectTitle.setText(getCountdownName());
            mRectTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(getActivityIcon(mCurrentActivityType), null, null, null);
        }

        if (mRoundTitle != null) {
            mRoundTitle.setText(getCountdownName());
            mRoundTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getActivityIcon(mCurrentActivityType), null, null);
        }

        // The next activity uses the same status-to-icon mapping as the current one.
        mNext.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getActivityIcon(mNextActivityType), null);
    }

    /**
     * Returns the name of the current countdown.
     *
     * @return The name of the countdown.
     */
    private String getCountdownName() {
        // Maps the current status to a title string. Example: STATUS_FERRY_DRIVE gives
        // card_ferry_work_drive_countdown, and an unlisted status gives UNDEFINED_ACTIVITY.
        String countdownName;

        switch (mCurrentActivityType) {
            // Ordinary countdowns
            case WearableDdsData.STATUS_WORK:
            case WearableDdsData.STATUS_DRIVE:
            case WearableDdsData.STATUS_AVAILABLE:
                countdownName = getString(R.string.cart_drive_countdown);
                break;
            case WearableDdsData.STATUS_BREAK:
                countdownName = getString(R.string.cart_break_countdown);
                break;
            case WearableDdsData.STATUS_REST:
            case WearableDdsData.STATUS_FERRY_AVAILABLE:
            case WearableDdsData.STATUS_FERRY_REST:
                countdownName = getString(R.string.cart_rest_countdown);
                break;

            // Ferry countdowns
            case WearableDdsData.STATUS_FERRY_DRIVE:
            case WearableDdsData.STATUS_FERRY_WORK:
                countdownName = getString(R.string.card_ferry_work_drive_countdown);
                break;

            // Fallback
            default:
                countdownName = UNDEFINED_ACTIVITY;
                break;
        }

        return countdownName;
    }

    /**
     * Takes the status as a parameter so that both the current and next activity can use it;
     * unlisted statuses get the stub icon, so the result is never null.
     */
    private Drawable getActivityIcon(int activityType) {

        Resources res = getResources();

        Drawable drawable = null;

        switch (activityType) {
            case WearableDdsData.STATUS_WORK:
            case WearableDdsData.STATUS_DRIVE:
            case WearableDdsData.STATUS_AVAILABLE:
                drawable = res.getDrawable(R.drawable.ic_drive);
                break;

            case WearableDdsData.STATUS_BREAK:
                drawable = res.getDrawable(R.drawable.ic_break);
                break;

            case WearableDdsData.STATUS_REST:
                drawable = res.getDrawable(R.drawable.ic_daily_rest);
                break;

            case WearableDdsData.STATUS_FERRY_DRIVE:
            case WearableDdsData.STATUS_FERRY_WORK:
                drawable = res.getDrawable(R.drawable.ic_ferry_interruption);
                break;

            case WearableDdsData.STATUS_FERRY_AVAILABLE:
            case WearableDdsData.STATUS_FERRY_REST:
                drawable = res.getDrawable(R.drawable.ic_ferry_rest);
                break;

            default:
                drawable = res.getDrawable(R.drawable.ic_stub);
                break;
        }

        return drawable;
    }

    /*
     * ===========================================================================================
     * Inner classes
     * ===========================================================================================
     */

    private class UIHandler extends Handler {

        /**
         * Runs on the thread whose Looper the handler was bound to in onCreate.
         */
        @Override
        public void handleMessage(Message msg) {
            // The empty state takes precedence over the message type. Valid data with status 0 is
            // rendered too, as an unknown activity.
            if (mLastDataWasNull) {
                // The stored fields are ignored here, so stale values from before invalid data are
                // never drawn.
                renderEmpty();
            } else {
                switch (msg.what) {
                    case MESSAGE_UPDATE:
                        renderCurrentActivity();
                        break;

                    default:
                        // Message codes other than MESSAGE_UPDATE go to the default Handler
                        // behaviour.
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
}

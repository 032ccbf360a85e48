/*
 * Hosts the watch UI: a GridViewPager with dot indicators for rows and columns, plus a clock view.
 * The activity owns a DdsWearableClient and receives its updates only while resumed. It keeps the
 * newest value for getLatestDdsData and forwards every update to listeners added through
 * addDdsWearableClientListener. After the layout stub inflates, a handler message triggers
 * renderCurrentActivity, which sets up the pager's adapter, inset-based margins and indicator
 * counts. Demo-mode data switches the clock view to the time carried in that data.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.view.WindowInsets;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.app.widget.CurrentTimeView;
import se.galvilor.stoneridge.dds.android.app.widget.DotsPageIndicator;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

/**
 * The main entry point of the application.
 */
public class MainActivity extends Activity implements
        DdsWearableClient.DdsWearableClientListener,
        GridViewPager.OnPageChangeListener {
    private static final int MESSAGE_UPDATE = 1180;

    private final DdsWearableClient mDdsWearableClient = new DdsWearableClient();
    /**
     * Listeners added here get every update the activity gets, so they also receive nothing while
     * the activity is paused.
     */
    private final DdsWearableClient.CompositeDdsWearableClientListener mListeners = new DdsWearableClient.CompositeDdsWearableClientListener();

    /**
     * Volatile so getLatestDdsData sees the newest value from any thread. Before the first update
     * it holds NULL rather than null.
     */
    private volatile WearableDdsData mLatestDdsData = WearableDdsData.NULL;

    private UIHandler mHandler;
    private DotsPageIndicator mHorizontalIndicator;
    private DotsPageIndicator mVerticalIndicator;
    private CurrentTimeView mCurrentTimeView;
    private GridViewPager mPager;
    private DDSGridPageAdapter adapter;

    private class UIHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE) {
                renderCurrentActivity();
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private class MainActivityOnLayoutInflatedListener implements WatchViewStub.OnLayoutInflatedListener {
        @Override
        public void onLayoutInflated(WatchViewStub watchViewStub) {

            mHorizontalIndicator = watchViewStub.findViewById(R.id.horizontal_page_indicator);
            mVerticalIndicator = watchViewStub.findViewById(R.id.vertical_page_indicator);
            mCurrentTimeView = watchViewStub.findViewById(R.id.current_time);
            mPager = watchViewStub.findViewById(R.id.pager);

            // Rendering is queued rather than called directly, so it runs after this callback
            // returns, using the fields set just above.
            mHandler.sendEmptyMessage(MESSAGE_UPDATE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The no-argument Handler binds to this thread's Looper, so renderCurrentActivity runs on
        // the UI thread.
        mHandler = new UIHandler();

        WatchViewStub stub = findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new MainActivityOnLayoutInflatedListener());
        adapter = new DDSGridPageAdapter(getFragmentManager());
        // Started on the main thread, so the client's keep-alive checks run on the main Looper.
        // Updates are delivered only after onResume sets the listener.
        mDdsWearableClient.onCreate(this);
    }

    public void addDdsWearableClientListener(DdsWearableClient.DdsWearableClientListener listener) {
        mListeners.addListener(listener);
    }

    public void removeDdsWearableClientListener(DdsWearableClient.DdsWearableClientListener listener) {
        mListeners.removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDdsWearableClient.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Between onPause and onResume updates are dropped, and mLatestDdsData keeps the value it
        // had before the pause.
        mDdsWearableClient.setListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mListeners.clear();
        mDdsWearableClient.onDestroy();
    }

    @Override
    public void onDdsDataUpdated(WearableDdsData wearableDdsData) {

        mLatestDdsData = wearableDdsData;
        mListeners.onDdsDataUpdated(mLatestDdsData);

        // Skipped until inflation has set mCurrentTimeView, although the data is still stored and
        // forwarded. A null argument would throw at isInDemoMode.
        if(mCurrentTimeView != null) {
            // Virtual time is used only for real demo data. The NULL placeholder, sent for example
            // after a lost connection, falls back to device time.
            if (wearableDdsData.isInDemoMode() && wearableDdsData != WearableDdsData.NULL) {
                mCurrentTimeView.useVirtualDdsTime(true);
                mCurrentTimeView.setVirtualDdsTime(wearableDdsData.getCurrentDdsTime());
            } else {
                mCurrentTimeView.useVirtualDdsTime(false);
            }
        }
    }

    public WearableDdsData getLatestDdsData() {
        return mLatestDdsData;
    }

    @Override
    public void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels) {
    }

    @Override
    public void onPageSelected(int vertical, int horizontal) {
        // Rows can have different column counts, so the horizontal dot count is reset for each
        // newly selected row before the column is marked.
        mVerticalIndicator.setSelectedItem(vertical);
        // In crazy laggy situation there might be a out of sync data set, make sure it's
        // not a problem before setting selected item.
        mHorizontalIndicator.setItemsCount(adapter.getColumnCount(vertical));
        mHorizontalIndicator.setSelectedItem(horizontal);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Uses mPager and both indicators, so it depends on onLayoutInflated having set them first.
     */
    private void renderCurrentActivity() {

        final Resources res = getResources();
        //Align the rounded image positions to align with edges.
        mPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                boolean isRound = insets.isRound();
                int rowMargin = res.getDimensionPixelOffset(R.dimen.page_row_margin);
                // Round screens get their own column margin, chosen again each time insets are
                // applied.
                int colMargin = res.getDimensionPixelOffset(isRound ?
                        R.dimen.page_column_margin_round : R.dimen.page_column_margin);
                mPager.setPageMargins(rowMargin, colMargin);
                // GridViewPager relies on insets to properly handle
                // layout for round watches.
                mPager.onApplyWindowInsets(insets);
                return insets;
            }
        });

        // The initial counts assume row 0 is showing; onPageSelected corrects them as the user
        // moves.
        mVerticalIndicator.setItemsCount(adapter.getRowCount());
        mHorizontalIndicator.setItemsCount(adapter.getColumnCount(0));
        mPager.setAdapter(adapter);
        mPager.setOnPageChangeListener(this);
    }
}

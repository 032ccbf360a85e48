/*
 * Shows the help pages as five swipeable tabs, each a WebView that loads a bundled HTML file for
 * one screen of the app. One adapter is both the pager's fragment source and the listener on the
 * tab and page sides. Selecting a tab moves the pager, and swiping the pager selects the tab, so
 * the two stay in step. Each page's URL is built from mLocalizedRootUrl, which onResume points at
 * the asset help folder for the device language, or at the English folder when that language has
 * no help assets.
 */
package se.galvilor.stoneridge.dds.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Locale;

import se.galvilor.stoneridge.dds.android.R;

public class HelpActivity extends AppCompatActivity {

    /**
     * Tags identify tabs. getItem and onTabSelected pick a page by a tab's tag, not by its
     * position.
     */
    private static final String TAG_DAILY_OVERVIEW = "daily";
    private static final String TAG_CURRENT_ACTIVITY = "current";
    private static final String TAG_BREAK_OVERVIEW = "break";
    private static final String TAG_DRIVE_OVERVIEW = "drive";
    private static final String TAG_WORK_OVERVIEW = "work";
    
    /**
     * These indexes must follow the order in which onCreate adds the tabs. onTabSelected maps a
     * tag to a pager position with these constants, and onPageSelected maps a position straight
     * back to the tab at that index.
     */
    private static final int TAB_INDEX_DAILY_OVERVIEW = 0;
    private static final int TAB_INDEX_CURRENT_ACTIVITY = 1;
    private static final int TAB_INDEX_BREAK_OVERVIEW = 2;
    private static final int TAB_INDEX_DRIVE_OVERVIEW = 3;
    private static final int TAB_INDEX_WORK_OVERVIEW = 4;
    
    private static final String DAILY_OVERVIEW_HELP_FILE = "/daily_overview.html";
    private static final String DETAILED_VIEW_HELP_FILE = "/detailed_view.html";
    private static final String BREAK_OVERVIEW_HELP_FILE = "/break_overview.html";
    private static final String DRIVE_OVERVIEW_HELP_FILE = "/drive_overview.html";
    private static final String WORK_OVERVIEW_HELP_FILE = "/work_overview.html";
    
    private static final String HELP_BASE_DIR = "/help";
    /**
     * Fallback relative path, en/help, used when the device language has no help assets.
     */
    private static final String HELP_DEFAULT_DIR = "en" + HELP_BASE_DIR; 
        
    
    private static final String BASE_DIR_URL = "file:///android_asset/";

    /**
     * With five tabs, keeping four offscreen pages besides the visible one lets the pager hold
     * every help page, so WebViews are not rebuilt and reloaded on each swipe.
     */
    private static final int NUMBER_OF_CACHED_FRAGMENTS = 4;

    private ViewPager mViewPager;
    private String mLocalizedRootUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dds_activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        final NavigationAdapter navigationAdapter = new NavigationAdapter();

        mViewPager = findViewById(R.id.dds_pager);

        // Tabs are added in the order daily, current, break, drive, work, which matches TAB_INDEX
        // values 0 to 4.
        ActionBar.Tab dailyOverviewTab = getSupportActionBar().newTab();
        dailyOverviewTab.setTag(TAG_DAILY_OVERVIEW);
        dailyOverviewTab.setIcon(R.drawable.ic_tab_daily_overview);
        dailyOverviewTab.setTabListener(navigationAdapter);
        getSupportActionBar().addTab(dailyOverviewTab);

        ActionBar.Tab currentActivityTab = getSupportActionBar().newTab();
        currentActivityTab.setTag(TAG_CURRENT_ACTIVITY);
        currentActivityTab.setIcon(R.drawable.ic_tab_current_activity);
        currentActivityTab.setTabListener(navigationAdapter);
        getSupportActionBar().addTab(currentActivityTab);

        ActionBar.Tab breakOverviewTab = getSupportActionBar().newTab();
        breakOverviewTab.setTag(TAG_BREAK_OVERVIEW);
        breakOverviewTab.setIcon(R.drawable.ic_tab_break_overview);
        breakOverviewTab.setTabListener(navigationAdapter);
        getSupportActionBar().addTab(breakOverviewTab);

        ActionBar.Tab driveOverviewTab = getSupportActionBar().newTab();
        driveOverviewTab.setTag(TAG_DRIVE_OVERVIEW);
        driveOverviewTab.setIcon(R.drawable.ic_tab_drive_overview);
        driveOverviewTab.setTabListener(navigationAdapter);
        getSupportActionBar().addTab(driveOverviewTab);

        ActionBar.Tab workOverviewTab = getSupportActionBar().newTab();
        workOverviewTab.setTag(TAG_WORK_OVERVIEW);
        workOverviewTab.setIcon(R.drawable.ic_tab_work_overview);
        workOverviewTab.setTabListener(navigationAdapter);
        getSupportActionBar().addTab(workOverviewTab);

        // The adapter is attached only after all tabs exist, since getCount reads the tab count
        // from the action bar.
        mViewPager.setAdapter(navigationAdapter);
        mViewPager.setOnPageChangeListener(navigationAdapter);
        mViewPager.setOffscreenPageLimit(NUMBER_OF_CACHED_FRAGMENTS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputed on every resume. getItem reads it whenever the pager builds a page, so pages
        // built later use the current language.
        mLocalizedRootUrl = BASE_DIR_URL + getLocalizedHelpDir();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        final boolean consumed;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            consumed = true;
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        return consumed;
    }

    /**
     * Only the language code of the default locale is used. For example, a de locale resolves to
     * de/help when that asset folder lists at least one file; otherwise it falls back to en/help.
     */
    private String getLocalizedHelpDir() {
        final Locale currentLocale = Locale.getDefault();
        final String currentLanguage = currentLocale.getLanguage();

        final String helpDirForCurrentLocale = currentLanguage + HELP_BASE_DIR;

        // We silently swallow any IOException. If for some reason we cannot use
        // a specific locale, we should fall back to English which should exist
        // on all systems.
       
        String[] assetsForCurrentLocale = null;
        try {
            assetsForCurrentLocale = getAssets().list(helpDirForCurrentLocale);
        } catch (IOException e) {
        }

        String helpDirToUse = HELP_DEFAULT_DIR;
        
        // Both a null result, left by an IOException, and an empty listing choose the English
        // folder.
        if (assetsForCurrentLocale != null && assetsForCurrentLocale.length > 0) {
            helpDirToUse = helpDirForCurrentLocale;
        }
        
        return helpDirToUse;
    }

    /**
     * Acts as pager adapter, tab listener and page listener at once, so one object holds the
     * tag-to-page mapping in both directions.
     */
    private final class NavigationAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        
        public NavigationAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            // The page count follows the number of action bar tabs, five here.
            return getSupportActionBar().getTabCount();
        }

        /**
         * Picks the help file from the tag of the tab at this position, not from the position
         * itself, and throws for an unknown tag.
         */
        @Override
        public Fragment getItem(final int pPosition) {

            Fragment fragment = null;
            final ActionBar.Tab tab = getSupportActionBar().getTabAt(pPosition);

            if (TAG_CURRENT_ACTIVITY.equals(tab.getTag())) {
                fragment = WebViewFragment.newInstance(mLocalizedRootUrl + DETAILED_VIEW_HELP_FILE);
            } else if (TAG_DAILY_OVERVIEW.equals(tab.getTag())) {
                fragment = WebViewFragment.newInstance(mLocalizedRootUrl + DAILY_OVERVIEW_HELP_FILE);
            } else if (TAG_BREAK_OVERVIEW.equals(tab.getTag())) {
                fragment = WebViewFragment.newInstance(mLocalizedRootUrl + BREAK_OVERVIEW_HELP_FILE);
            } else if (TAG_DRIVE_OVERVIEW.equals(tab.getTag())) {
                fragment = WebViewFragment.newInstance(mLocalizedRootUrl + DRIVE_OVERVIEW_HELP_FILE);
            } else if (TAG_WORK_OVERVIEW.equals(tab.getTag())) {
                fragment = WebViewFragment.newInstance(mLocalizedRootUrl + WORK_OVERVIEW_HELP_FILE);
            } else {
                // This should never happen...
                throw new UnsupportedOperationException();
            }
            
            return fragment;
        }

        /**
         * Turns a tag into a pager index. A tag outside the five known ones leaves the pager where
         * it is.
         */
        @Override
        public void onTabSelected(final ActionBar.Tab pTab, final FragmentTransaction pFragmentTransaction) {
            if (TAG_CURRENT_ACTIVITY.equals(pTab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_CURRENT_ACTIVITY);
            } else if (TAG_DAILY_OVERVIEW.equals(pTab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_DAILY_OVERVIEW);
            } else if (TAG_BREAK_OVERVIEW.equals(pTab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_BREAK_OVERVIEW);
            } else if (TAG_DRIVE_OVERVIEW.equals(pTab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_DRIVE_OVERVIEW);
            } else if (TAG_WORK_OVERVIEW.equals(pTab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_WORK_OVERVIEW);
            }
        }

        @Override
        public void onTabUnselected(final ActionBar.Tab pTab, final FragmentTransaction pFragmentTransaction) {
        }

        @Override
        public void onTabReselected(final ActionBar.Tab pTab, final FragmentTransaction pFragmentTransaction) {
        }

        @Override
        public void onPageScrollStateChanged(final int pState) {
        }

        @Override
        public void onPageScrolled(final int pPosition, final float pPositionOffset, final int pPositionOffsetPixels) {
        }

        /**
         * Selecting the tab calls onTabSelected, which sets the pager to the page that is already
         * current.
         */
        @Override
        public void onPageSelected(final int pPosition) {
            final ActionBar.Tab tab = getSupportActionBar().getTabAt(pPosition);
            getSupportActionBar().selectTab(tab);
        }
    }

    /**
     * Keeps the URL in its arguments rather than in a constructor parameter, so a fragment the
     * framework recreates still knows which page to load.
     */
    public static final class WebViewFragment extends Fragment {
        private static final String ARG_URL = "url";

        private String mUrl;

        private WebView mWebView;

        public static WebViewFragment newInstance(final String pUrl) {

            final WebViewFragment webViewFragment = new WebViewFragment();

            Bundle bundle = new Bundle();
            bundle.putString(ARG_URL, pUrl);

            webViewFragment.setArguments(bundle);
            return webViewFragment;
        }

        @Override
        public void onCreate(final Bundle pSavedInstanceState) {
            super.onCreate(pSavedInstanceState);
            final Bundle bundle = getArguments();
            // Without arguments the URL is the empty string.
            mUrl = bundle != null ? bundle.getString(ARG_URL) : "";
        }

        @Override
        public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
            // The WebView is built in code from the container's context, and the pager supplies
            // that container.
            mWebView = new WebView(pContainer.getContext());
            // Giving the view an id lets the framework save and restore its state.
            mWebView.setId(android.R.id.content);
            final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mWebView.setLayoutParams(lp);
            mWebView.loadUrl(mUrl);
            mWebView.setBackgroundColor(getResources().getColor(R.color.activity_background));
            // Scrollbars are drawn over the content at the view's edge, so they take no layout
            // width.
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            return mWebView;
        }
    }
}

/*
 * Hosts the main screen: five icon tabs in the action bar backed by a swipeable pager, plus a set
 * of screenless fragments added once by tag and kept across recreation. The tab bar and the pager
 * drive each other through one adapter, so a tap selects a page and a swipe selects a tab.
 * Lifecycle calls are forwarded to the DDSAppliationController singleton, which is created in
 * onCreate and disposed only when the activity really finishes. Each resume builds a fresh Google
 * API client to probe the Wearable API, and each pause drops it. Connection errors are resolved
 * through a system activity or an error dialog, guarded by a flag saved with the instance state. A
 * back press may route through an exit dialog that decides whether to turn Bluetooth off.
 */
package se.galvilor.stoneridge.dds.android.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.DDSAppliationController;
import se.galvilor.stoneridge.dds.android.fragment.AlertDialogFragment;
import se.galvilor.stoneridge.dds.android.fragment.BreakOverviewFragment;
import se.galvilor.stoneridge.dds.android.fragment.CurrentActivityFragment;
import se.galvilor.stoneridge.dds.android.fragment.DDSConnectivityFragment;
import se.galvilor.stoneridge.dds.android.fragment.DailyOverviewFragment;
import se.galvilor.stoneridge.dds.android.fragment.DemoModeControlsFragment;
import se.galvilor.stoneridge.dds.android.fragment.DemoVirtualTimeFragment;
import se.galvilor.stoneridge.dds.android.fragment.DriveOverviewFragment;
import se.galvilor.stoneridge.dds.android.fragment.FragmentBase;
import se.galvilor.stoneridge.dds.android.fragment.OfflineModeFragment;
import se.galvilor.stoneridge.dds.android.fragment.POAFragment;
import se.galvilor.stoneridge.dds.android.fragment.WarningsFragment;
import se.galvilor.stoneridge.dds.android.fragment.WorkOverviewFragment;

/**
 * The main activity for the DDS.
 * <p/>
 * The main purpose of this class is to set up tab navigation, handle UI overflow menu, also is host to headless background fragments.
 */
public final class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = "MainActivity";

    /**
     * Set in onCreate and read by onSaveInstanceState, the tab listener and restoreLastTab through
     * the tab selection it triggers.
     */
    private ViewPager mViewPager;

    private static final String TAG_EXIT_DIALOG = "exit dialog";
    private static final String TAG_CLOSE_BT_DIALOG = "close BT dialog";

    /**
     * Tags identify each tab; getItem and onTabSelected both match on them, so every tag must be
     * distinct and known to both.
     */
    private static final String TAB_DAILY_OVERVIEW = "TAB_DAILY_OVERVIEW";
    private static final String TAB_CURRENT_ACTIVITY = "TAB_CURRENT_ACTIVITY";
    private static final String TAB_BREAK_OVERVIEW = "TAB_BREAK_OVERVIEW";
    private static final String TAB_DRIVE_OVERVIEW = "TAB_DRIVE_OVERVIEW";
    private static final String TAB_WORK_OVERVIEW = "TAB_WORK_OVERVIEW";

    /**
     * Each index must equal the position at which onCreate adds that tab. For example, the break
     * overview is the third addTab call, so its index is 2.
     */
    private static final int TAB_INDEX_DAILY_OVERVIEW = 0;
    private static final int TAB_INDEX_CURRENT_ACTIVITY = 1;
    private static final int TAB_INDEX_BREAK_OVERVIEW = 2;
    private static final int TAB_INDEX_DRIVE_OVERVIEW = 3;
    private static final int TAB_INDEX_WORK_OVERVIEW = 4;

    private static final String TAB_INDEX = "TAB_INDEX";

    private static final int LAYOUT_ID = R.layout.dds_activity_main;

    /**
     * Marks the items this activity adds, so onOptionsItemSelected can pass items of any other
     * group to the superclass untouched.
     */
    private static final int MENU_GROUP_ACTIVITY = 171;
    private static final int MENU_ITEM_PREFERENCES = 1;
    private static final int MENU_ITEM_HELP = 2;
    private static final int MENU_ITEM_ABOUT = 3;

    /**
     * Argument key for the error code; ErrorDialogFragment reads it with its own constant of the
     * same string, so the two must stay equal.
     */
    private static final String DIALOG_ERROR = "dialog_error"; // Arbitrary.
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    // Request code to use when launching the resolution activity
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    // Bool to track whether the app is already resolving an error.
    private boolean mResolvingError = false;

    /**
     * With five tabs, a limit of four pages on each side keeps every tab's fragment alive. From
     * tab 0, pages 1 to 4 are all in range, so no page is ever torn down by swiping.
     */
    private static final int NUMBER_OF_CACHED_FRAGMENTS = 4;

    /**
     * Null while paused and after a probe connection succeeds; only set again by checkWearableApi
     * on the next resume.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Exit dialog listener. The positive button with Bluetooth on applies the stored exit option:
     * auto disable turns it off and finishes, keep enabled just finishes, and prompt or any other
     * value opens a second yes/no dialog. Any other button only dismisses, so the activity stays.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final DialogInterface.OnClickListener mCloseDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    if (adapter != null && adapter.isEnabled()) {

                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        final String bluetoothOptionUponExit = Preferences.getBluetoothOptionUponExit(preferences);

                        switch (bluetoothOptionUponExit) {

                            case Preferences.PREF_BLUETOOTH_AUTO_DISABLE: {

                                turnOffBluetooth();
                                dialog.dismiss();
                                finish();
                            }
                            break;

                            case Preferences.PREF_BLUETOOTH_KEEP_ENABLED: {

                                dialog.dismiss();
                                finish();
                            }
                            break;

                            case Preferences.PREF_BLUETOOTH_PROMPT:
                            default: {

                                final AlertDialogFragment btDialog = AlertDialogFragment.newInstance(R.string.disable_bt_title,
                                        R.string.disable_bt_message);
                                btDialog.setOnClickListener(mDisableBTDialogOnClickListener);
                                btDialog.setCancelable(false);
                                btDialog.setPositiveButtonTitle(getString(android.R.string.yes));
                                btDialog.setNegativeButtonTitle(getString(android.R.string.no));
                                btDialog.show(getSupportFragmentManager(), TAG_CLOSE_BT_DIALOG);
                            }
                            break;

                        }
                        // Skips the dismiss and finish below, so in the prompt case the activity
                        // stays until the second dialog is answered.
                        return;
                    }

                    // No adapter, or Bluetooth already off: there is nothing to decide, so the
                    // activity just closes.
                    dialog.dismiss();
                    finish();
                    break;

                default:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Answer to the Bluetooth prompt. Only the positive button turns Bluetooth off, but either
     * answer closes the dialog and finishes the activity, and it cannot be cancelled.
     */
    private final DialogInterface.OnClickListener mDisableBTDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    turnOffBluetooth();
                    break;
            }
            dialog.dismiss();
            finish();
        }
    };

    /**
     * BEGIN ACTIVITY LIFECYCLE METHODS
     */

    @Override
    public void onBackPressed() {

        // With the background service enabled, back takes its default path. Otherwise the user
        // must confirm the exit through a cancellable dialog handled by
        // mCloseDialogOnClickListener.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean enabled = Preferences.isBackgroundServiceEnabled(preferences);

        if (!enabled) {

            final AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.exit_alert_title, R.string.exit_alert_message);
            dialog.setOnClickListener(mCloseDialogOnClickListener);
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), TAG_EXIT_DIALOG);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate: restoring the menu fragments there installs the action bar.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Keeps the display on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set all default preferences - false to not reset preferences to default.

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Restores the flag so that a resolution already under way before recreation is not
        // started again by the next failure callback.
        mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // The controller is set up before the layout, the tabs and the headless fragments are
        // created, and before onResume forwards to it.
        DDSAppliationController.initializeSingleton(getApplicationContext());

        setContentView(LAYOUT_ID);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = findViewById(R.id.dds_pager);
        mViewPager.setOffscreenPageLimit(NUMBER_OF_CACHED_FRAGMENTS);

        // One adapter serves as pager adapter, tab listener and page listener. getCount reads the
        // action bar's tab count, so all tabs are added before the adapter is set.
        final NavigationAdapter adapter = new NavigationAdapter(getSupportFragmentManager());
        addTab(adapter, TAB_DAILY_OVERVIEW, R.drawable.ic_tab_daily_overview);
        addTab(adapter, TAB_CURRENT_ACTIVITY, R.drawable.ic_tab_current_activity);
        addTab(adapter, TAB_BREAK_OVERVIEW, R.drawable.ic_tab_break_overview);
        addTab(adapter, TAB_DRIVE_OVERVIEW, R.drawable.ic_tab_drive_overview);
        addTab(adapter, TAB_WORK_OVERVIEW, R.drawable.ic_tab_work_overview);

        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(adapter);

        // Runs after the adapter is set, because selecting the saved tab moves the pager through
        // onTabSelected.
        restoreLastTab(savedInstanceState);

        // After recreation the fragment manager restores these fragments itself, so each is
        // created only when its tag lookup finds nothing. All creations go into one transaction
        // committed once.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();

        // Add the connectivity service fragment (never garbage collected)
        final Fragment connectivityServiceFragment = fm.findFragmentByTag(DDSConnectivityFragment.TAG);
        if (connectivityServiceFragment == null) {
            DDSConnectivityFragment.create(transaction);
        }

        // Add the demo mode virtual time fragment (never garbage collected)
        final Fragment demoVirtualTimeFragment = fm.findFragmentByTag(DemoVirtualTimeFragment.TAG);
        if (demoVirtualTimeFragment == null) {
            DemoVirtualTimeFragment.create(transaction);
        }

        // Add the offline mode fragment (never garbage collected)
        final Fragment offlineModeFragment = fm.findFragmentByTag(OfflineModeFragment.TAG);
        if (offlineModeFragment == null) {
            OfflineModeFragment.create(transaction);
        }

        // Add the demo mode controls fragment
        final Fragment demoModeControlsFragment = fm.findFragmentByTag(DemoModeControlsFragment.TAG);
        if (demoModeControlsFragment == null) {
            DemoModeControlsFragment.create(transaction);
        }

        // Add the warnings status fragment
        final Fragment warningsFragment = fm.findFragmentByTag(WarningsFragment.TAG);
        if (warningsFragment == null) {
            WarningsFragment.create(transaction);
        }

        // Add the poa fragment
        final Fragment poaFragment = fm.findFragmentByTag(POAFragment.TAG);
        if (poaFragment == null) {
            POAFragment.create(transaction);
        }

        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume to the controller singleton created in onCreate.
        DDSAppliationController.getInstance(this).onResume();
        // Builds and connects a new client every time, since onPause always drops the previous
        // one.
        checkWearableApi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DDSAppliationController.getInstance(this).onPause();
        // Drops the client so the next onResume starts from a fresh one. This also makes a late
        // resolution result in onActivityResult skip its reconnect.
        if (null != mGoogleApiClient) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A turned screen creates the activity anew: the data source keeps running for it.
        if (isFinishing()) {
            DDSAppliationController.disposeSingleton();
        }
    }

    /**
     * END ACTIVITY LIFECYCLE METHODS
     */

    // /////// //
    // Helpers //
    // /////// //

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Preferences gets order 0. Help and about share order 1, so they keep the order in which
        // they are added.
        super.onCreateOptionsMenu(menu);

        menu.add(MENU_GROUP_ACTIVITY, MENU_ITEM_PREFERENCES, 0, R.string.menu_item_preferences).setIcon(
                R.drawable.ic_menu_preferences);
        menu.add(MENU_GROUP_ACTIVITY, MENU_ITEM_HELP, 1, R.string.menu_item_help).setIcon(
                R.drawable.ic_menu_help);
        menu.add(MENU_GROUP_ACTIVITY, MENU_ITEM_ABOUT, 1, R.string.menu_item_about).setIcon(
                R.drawable.ic_menu_about);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items from other groups are not handled here and go to the superclass unchanged.
        final int groupId = item.getGroupId();

        // group id must match activity menu group id
        if (groupId != MENU_GROUP_ACTIVITY) {
            return super.onOptionsItemSelected(item);
        }

        // item id must match a known action
        final int id = item.getItemId();
        switch (id) {

            case MENU_ITEM_ABOUT: {
                final Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            }

            case MENU_ITEM_HELP: {
                final Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            }

            case MENU_ITEM_PREFERENCES: {
                final Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the result of the resolution activity started with REQUEST_RESOLVE_ERROR.
        // Clearing the flag on any outcome lets later connection failures be handled again.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {

                // Make sure the app is not already connected or attempting to connect. After a
                // pause the client is gone, and onResume connects a new one.
                if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        // Current pager page, read back by restoreLastTab when the activity is recreated.
        outState.putInt(TAB_INDEX, mViewPager.getCurrentItem());
    }

    // Wear extensions
    private void checkWearableApi() {
        // Failure handling has three outcomes: a missing Wearable API is ignored silently, a
        // resolvable error starts the system resolution activity, and any other error shows a
        // toast and an error dialog.
        GoogleApiClient.OnConnectionFailedListener apiClientConnectFailed = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // Only one resolution or error dialog runs at a time. The flag stays set until
                // onActivityResult or onDialogDismissed clears it.
                if (!mResolvingError) {
                    final int errorCode = connectionResult.getErrorCode();
                    if (errorCode == ConnectionResult.API_UNAVAILABLE) {
                        // Wearable.API is not available on this device.
                        return;
                    }

                    if (connectionResult.hasResolution()) {
                        try {
                            // The flag is set before starting, so a second failure callback
                            // arriving while the resolution runs is ignored.
                            mResolvingError = true;
                            connectionResult.startResolutionForResult(MainActivity.this, REQUEST_RESOLVE_ERROR);
                        } catch (IntentSender.SendIntentException e) {
                            // There was an error with the resolution intent. Try again.
                            mGoogleApiClient.connect();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.error_wearable_api_connection_error,
                                errorCode), Toast.LENGTH_LONG).show();
                        showErrorDialog(errorCode);
                        // Stays set while the error dialog is up; ErrorDialogFragment.onDismiss
                        // clears it through onDialogDismissed.
                        mResolvingError = true;
                    }

                }
            }
        };

        // The connection only probes availability. Once it succeeds the client is closed and
        // released, so nothing stays connected.
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        };

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(apiClientConnectFailed)
                .build();

        mGoogleApiClient.connect();

    }

    /**
     * Passes the error code to the dialog fragment through arguments, so the code survives a
     * recreation of the fragment.
     */
    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        errorDialogFragment.setArguments(args);
        errorDialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * Called when the error dialog closes, so the next connection failure is handled again.
     */
    public void onDialogDismissed() {
        mResolvingError = false;
    }

    /**
     * Public, static and with an empty constructor so the framework can recreate it. It shows the
     * Play services error dialog for the stored code; that dialog uses REQUEST_RESOLVE_ERROR, so
     * any activity it starts reports back to onActivityResult.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private static final String DIALOG_ERROR = "dialog_error";

        public ErrorDialogFragment() {
            // empty constructor required for DialogFragment
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final int errorCode = getArguments().getInt(DIALOG_ERROR);
            return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            ((MainActivity) getActivity()).onDialogDismissed();
        }
    }

    /**
     * Without saved state the first tab stays selected. Otherwise the saved index selects its tab,
     * and onTabSelected then moves the pager to match.
     */
    private void restoreLastTab(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final ActionBar actionBar = getSupportActionBar();
            final ActionBar.Tab tab = actionBar.getTabAt((savedInstanceState.getInt(TAB_INDEX)));
            tab.select();
        }
    }

    /**
     * The adapter is passed as the listener, so every tab reports selection to
     * NavigationAdapter.onTabSelected.
     */
    private void addTab(final ActionBar.TabListener tabListener, final String tag, final int drawableID) {
        final ActionBar actionBar = getSupportActionBar();
        final ActionBar.Tab tab = actionBar.newTab();
        tab.setTag(tag);
        tab.setIcon(drawableID);
        tab.setTabListener(tabListener);
        actionBar.addTab(tab);
    }

    /**
     * If disabling is refused with a SecurityException, Bluetooth stays on. The exception is
     * logged only when warning level is loggable for LOG_TAG and is otherwise ignored.
     */
    private void turnOffBluetooth() {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter.isEnabled()) {
            try {
                btAdapter.disable();
            } catch (final SecurityException ex) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "SecurityException while disabling bluetooth", ex);
                }
            }
        }
    }

    /**
     * Page count and page content come from the action bar's tabs. Tab selections move the pager,
     * and page swipes select tabs, which keeps both in step.
     */
    private final class NavigationAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
            ViewPager.OnPageChangeListener {

        public NavigationAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Follows the number of tabs added in onCreate, which is five.
            return getSupportActionBar().getTabCount();
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position. The
         * tab at that position is read by its tag to build a new page fragment, and a tag outside
         * the five known ones throws.
         */
        @Override
        public Fragment getItem(final int position) {

            // retrieving tab at index position
            final ActionBar.Tab tab = getSupportActionBar().getTabAt(position);
            FragmentBase fragment;

            if (TAB_DAILY_OVERVIEW.equals(tab.getTag())) {
                fragment = new DailyOverviewFragment();
            } else if (TAB_CURRENT_ACTIVITY.equals(tab.getTag())) {
                fragment = new CurrentActivityFragment();
            } else if (TAB_BREAK_OVERVIEW.equals(tab.getTag())) {
                fragment = new BreakOverviewFragment();
            } else if (TAB_DRIVE_OVERVIEW.equals(tab.getTag())) {
                fragment = new DriveOverviewFragment();
            } else if (TAB_WORK_OVERVIEW.equals(tab.getTag())) {
                fragment = new WorkOverviewFragment();
            } else {
                throw new UnsupportedOperationException();
            }

            return fragment;
        }

        @Override
        public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            // Maps the tag to its fixed index. When the pager is already on that page,
            // setCurrentItem changes nothing.
            if (TAB_CURRENT_ACTIVITY.equals(tab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_CURRENT_ACTIVITY);
            } else if (TAB_DAILY_OVERVIEW.equals(tab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_DAILY_OVERVIEW);
            } else if (TAB_BREAK_OVERVIEW.equals(tab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_BREAK_OVERVIEW);
            } else if (TAB_DRIVE_OVERVIEW.equals(tab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_DRIVE_OVERVIEW);
            } else if (TAB_WORK_OVERVIEW.equals(tab.getTag())) {
                mViewPager.setCurrentItem(TAB_INDEX_WORK_OVERVIEW);
            }
        }

        @Override
        public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                                   final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // A swipe selects the matching tab. That selection calls back into onTabSelected with
            // the same position, which the pager already shows, so the loop ends there.
            final ActionBar.Tab tab = getSupportActionBar().getTabAt(position);
            getSupportActionBar().selectTab(tab);
        }

    }

}

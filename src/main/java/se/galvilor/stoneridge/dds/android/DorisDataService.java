/*
 * Runs as an Android service that connects to a tachograph unit through a Bluetooth dongle, drives
 * a fixed handshake with it through DorisClient, and reports card status and collected values to
 * clients. Each workflow step is posted as a handler message and sends one request. The matching
 * DorisClient callback then posts the next step, choosing it by the stored mCurrentStep. After the
 * handshake a few values are subscribed; when one changes, a longer list is polled one value at a
 * time into an RdiValuesCollector, and the full result is checked and published. When the
 * connection drops or the card stops being usable, an OfflineInterpolator can continue from the
 * last good values, with the offline flag persisted in shared preferences.
 */
package se.galvilor.stoneridge.dds.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.galvilor.stoneridge.dds.android.model.RDIValues;
import se.galvilor.stoneridge.protocols.DorisClient;

/**
 * Implements four listener interfaces so one object receives Bluetooth daemon events, dongle
 * replies, preference changes and interpolated offline values; all of these read and update the
 * same fields below.
 */
public final class DorisDataService extends DataServiceBase implements
		BluetoothConnectionDaemon.Listener,
		DorisClient.DorisClientListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		OfflineInterpolator.OfflineInterpolatorClientListener {

	/**
	 * Flag for enabling/disabling the dumping of RDI values to file.
	 */
	private static final boolean DUMP_RDI_TO_FILE = false;

	private static final String LOG_TAG = "DorisService";
	private static final String PREF_KEY_PREFIX_OFFLINE = "OFFLINE_";

	/**
	 * Persists whether offline mode is active: startOfflineMode writes true, stopOfflineMode
	 * writes false, and onCreate reads it to restore offline mode after the service is recreated.
	 */
	public static final String PREF_KEY_OFFLINE_ENABLED = PREF_KEY_PREFIX_OFFLINE
			+ "ENABLED";
	/**
	 * Actions are sent through LocalBroadcastManager; the card slot action carries
	 * EXTRA_TACHOGRAPH_STATUS holding one of the TACHOCENTER_STATUS values below.
	 */
	public static final String ACTION_CARD_SLOT_STATUS_CHANGED = "se.galvilor.stoneridge.dds.android.action.ACTION_CARD_SLOT_STATUS_CHANGED";
	public static final String ACTION_OFFLINE_MODE_ENABLED = "se.galvilor.stoneridge.dds.android.action.ACTION_OFFLINE_MODE_ENABLED";
	public static final String ACTION_OFFLINE_MODE_DISABLED = "se.galvilor.stoneridge.dds.android.action.ACTION_OFFLINE_MODE_DISABLED";

	public static final String EXTRA_TACHOGRAPH_STATUS = "se.galvilor.stoneridge.dds.android.DorisDataService.EXTRA_TACHOGRAPH_STATUS";

	/**
	 * Status codes returned by verifyDriverCardStatus and sent in the broadcast extra; only READY
	 * lets collected values be published as online data.
	 */
	public static final int TACHOCENTER_STATUS_READY = 0;
	public static final int TACHOCENTER_STATUS_CARD_SLOT_EMPTY = 1;
	public static final int TACHOCENTER_STATUS_CARD_NOT_AUTHENTICATED = 2;
	public static final int TACHOCENTER_STATUS_CARD_UNKNOWN = 3;
	public static final int TACHOCENTER_STATUS_DDS_DISABLED = 4;
	public static final int TACHOCENTER_STATUS_DDS_NOT_SUPPORTED = 5;

	// workflow step constants
	private static final int STEP_STOP_RS232 = 0;
	/**
	 * On a healthy connection the steps run in this numeric order. Each stop or start Kline pair
	 * shares one dongle command, so the reply handler tells the pair apart by mCurrentStep.
	 */
	private static final int STEP_STOP_KLINE_INITIAL = 1;
	private static final int STEP_START_KLINE_INITIAL = 2;
	private static final int STEP_READ_SUPPLIER = 3;
	private static final int STEP_READ_HARDWARE_NUMBER = 4;
	private static final int STEP_CHECK_DDS_STATUS = 5;
	private static final int STEP_STOP_KLINE_BEFORE_SUBSCRIBE = 6;
	private static final int STEP_SUBSCRIBE_DDS = 7;
	private static final int STEP_START_KLINE_AFTER_SUBSCRIBE = 8;
	private static final int STEP_POLL_DDS_VALUES = 9;

	/**
	 * Compared against the lowercased supplier reply, so the match ignores case.
	 */
	private static final String STONERIDGE_SUPPLIER_MARKER = "stoneridge";
	/**
	 * First hardware number form: optional digits, one word character, then digit, dot, digit. The
	 * two captured digits are joined into one number, so a reply ending in 7.5 gives 75.
	 */
	private static final String STONERIDGE_REVISION_REGEX_1B = "^\\d*\\w(\\d)\\.(\\d)$";
	/**
	 * Second hardware number form: digits followed by exactly two letters. Such a number is
	 * accepted only if it also contains one of the two identifiers below.
	 */
	private static final String STONERIDGE_REVISION_REGEX_1C = "^\\d+[A-Za-z]{2}$";
	private static final Pattern StoneridgeRevisionPattern1B = Pattern
			.compile(STONERIDGE_REVISION_REGEX_1B, Pattern.CASE_INSENSITIVE);
	private static final Pattern StoneridgeRevisionPattern1C = Pattern
			.compile(STONERIDGE_REVISION_REGEX_1C, Pattern.CASE_INSENSITIVE);
	/**
	 * Public and static, so it is shared by all instances; set to true when a hardware number of
	 * the second form is accepted.
	 */
	public static boolean TACHO_GENERATION_IS_1C = false;
	private static final String STONERIDGE_1C_STANDARD_TACHO_IDENTIFIER = "588";
	private static final String STONERIDGE_1C_TRAINING_TACHO_IDENTIFIER = "653";
	/**
	 * Thresholds for the joined version digits: 74 or more allows DDS, and 75 or more also sets
	 * setTacho75(true). Example: 7.4 gives 74, which supports DDS but not the 75 flag.
	 */
	private static final int MIN_SR_REV_FOR_DDS = 74;
	private static final int MIN_SR_REV_FOR_WTD = 75;

	/**
	 * Message codes are offsets from the base class's MESSAGE_FIRST; onHandleMessage hands any
	 * other code to the superclass.
	 */
	private static final int MESSAGE_START_BT_DAEMON = MESSAGE_FIRST + 0;
	private static final int MESSAGE_DO_WORKFLOW_STEP = MESSAGE_FIRST + 1;
	private static final int MESSAGE_QUERY_RDI_VALUE = MESSAGE_FIRST + 2;
	private static final int MESSAGE_RESTART_SUBSCRIPTIONS = MESSAGE_FIRST + 3;
	private static final int MESSAGE_RESTORE_OFFLINE_MODE = MESSAGE_FIRST + 4;

	/**
	 * Values the dongle pushes after subscribeForRDI. The list in use is picked from the DDS
	 * status reply, and its length is the number of positive subscribe acknowledgements to wait
	 * for.
	 */
	private static final int[] RDI_SUBSCRIPTION_LIST_WITH_WTD = new int[] {
			DorisClient.RDI_TLSNWR, DorisClient.RDI_COAT, DorisClient.RDI_D1WS,
			DorisClient.RDI_CARD1_STATE, DorisClient.RDI_FT_STATUS, };

	private static final int[] RDI_SUBSCRIPTION_LIST_WITHOUT_WTD = new int[] {
			DorisClient.RDI_TLSNWR, DorisClient.RDI_COAT, DorisClient.RDI_D1WS,
			DorisClient.RDI_CARD1_STATE, };

	// flags of the subscribed values that must be known before polling
	private static final int RDI_SUBSCRIPTION_LIST_FLAGS = RdiValuesCollector.FLAG_D1WS
			| RdiValuesCollector.FLAG_TLSNWR | RdiValuesCollector.FLAG_COAT;

	/**
	 * Values polled one at a time, in this order, after a subscribed value changes; mNextDdsIndex
	 * walks through whichever list is current.
	 */
	private static final int[] RDI_DDS_LIST_WITHOUT_WTD = new int[] {
			DorisClient.RDI_DDS_STATUS, DorisClient.RDI_TD, DorisClient.RDI_CODT,
			DorisClient.RDI_CUBT, DorisClient.RDI_CU2WDT, DorisClient.RDI_CUDDT,
			DorisClient.RDI_CUWDT, DorisClient.RDI_TLSNDR, DorisClient.RDI_CORT,
			DorisClient.RDI_MINDR, DorisClient.RDI_MINWR, DorisClient.RDI_MDP,
			DorisClient.RDI_MDDT, DorisClient.RDI_D1NUMRDRP_SRE, DorisClient.RDI_D1NUM9DDT,
			DorisClient.RDI_D1TRS, };

	/**
	 * Chosen instead when the DDS status reply reports WTD enabled; it holds every entry of the
	 * list above plus further format, WT and FT entries.
	 */
	private static final int[] RDI_DDS_LIST_WITH_WTD = new int[] {
			DorisClient.RDI_DDS_FORMAT, DorisClient.RDI_DDS_STATUS, DorisClient.RDI_TD,
			DorisClient.RDI_CODT, DorisClient.RDI_CUBT, DorisClient.RDI_CU2WDT,
			DorisClient.RDI_CUDDT, DorisClient.RDI_CUWDT, DorisClient.RDI_TLSNDR,
			DorisClient.RDI_CORT, DorisClient.RDI_MINDR, DorisClient.RDI_MINWR,
			DorisClient.RDI_MDP, DorisClient.RDI_MDDT, DorisClient.RDI_D1NUMRDRP_SRE,
			DorisClient.RDI_D1NUMRDRP_ISO16844_2013, DorisClient.RDI_D1NUM9DDT, DorisClient.RDI_D1TRS,
			DorisClient.RDI_WTCOWT, DorisClient.RDI_WTCUDWT, DorisClient.RDI_WTCUBT,
			DorisClient.RDI_WTMINBT, DorisClient.RDI_WTCUWWT, DorisClient.RDI_D1FTMAXIT,
			DorisClient.RDI_D1FTREMIT, DorisClient.RDI_D1REMDR, DorisClient.RDI_D1WTCOBT,
			DorisClient.RDI_WTPOA, DorisClient.RDI_D1RTOCBR, };

	/**
	 * Threshold for the two time-since values in verifyDriverCardStatus; both at or above it mark
	 * values the tacho cannot supply.
	 */
	private static final int TWO_BYTES_ILLEGAL_VALUE = 0xFFFF;
	private static final int ONE_BYTE_ILLEGAL_VALUE = 0xFF;
	/**
	 * Delay before retrying the workflow after a negative reply, and between rechecks of the
	 * dongle preference when starting the daemon.
	 */
	private static final long DEFAULT_DELAY = 2000L;
	/**
	 * Marks a value not yet received, or no workflow step yet; connecting and disconnecting reset
	 * the last values and the step to it.
	 */
	private static final int NONE = -1;

	/**
	 * Watchdog period: if rescheduleRestartWorkflow is not called again within 90 s,
	 * MESSAGE_RESTART_SUBSCRIPTIONS fires and restarts the connection.
	 */
	private static final long NOTIFICATION_TIMEOUT = 90 * 1000;

	/**
	 * Static and volatile so the static start and stop helpers see the flag set by onCreate and
	 * cleared by onDestroy.
	 */
	private static volatile boolean serviceRunning = false;

	/**
	 * Created in onStartBluetoothDaemon; restarted on send failures, watchdog timeouts and dongle
	 * preference changes.
	 */
	private BluetoothConnectionDaemon mBluetoothDaemon;

	/**
	 * Exists only from onConnected until disconnection; each connection gets a new client with
	 * this service as its listener.
	 */
	private DorisClient mDorisClient;

	private Logger mLog;

	/**
	 * Accumulates and stores DDS data
	 */
	private final RdiValuesCollector mDdsDataCollector = new RdiValuesCollector();

	/**
	 * Holds the last values accepted as online data, or the last interpolated values. These are
	 * the basis for offline interpolation and are sent to newly connected clients. The field is
	 * final and is changed only through copyFrom.
	 */
	private final RDIValues mLastDataEntry = new RDIValues();

	/**
	 * Replaced each time offline mode starts or is restored, and cleared when offline mode stops.
	 */
	private OfflineInterpolator mOfflineInterpolator;

	/**
	 * The Bluetooth dongle we are currently getting data from.
	 */
	private String mActiveDongleBluetoothAddress;

	/**
	 * The file raw DDS data is dumped to; null when not dumping.
	 */
	private File mDDSDumpFile;

	/**
	 * Step currently executing; the reply callbacks read it to choose the next step.
	 */
	private int mCurrentStep = NONE;
	/**
	 * Counts positive subscribe acknowledgements; it is reset when Kline stops before subscribing.
	 */
	private int mSubscriptionCount = 0;
	/**
	 * Index into currentRdiList of the value most recently requested; pollDdsValues sets it to 0
	 * and each poll reply advances it.
	 */
	private int mNextDdsIndex = 0;
	/**
	 * Last subscribed values. They start as NONE, so the first value received always counts as a
	 * change.
	 */
	private int mLastTlsnwr = NONE;
	private int mLastCoat = NONE;
	private int mLastD1ws = NONE;
	private int mLastFTStatus = NONE;
	/**
	 * Wall-clock time of the last current-time reply, handed to a new interpolator as the starting
	 * point of offline mode.
	 */
	private long mLastDdsUpdate = 0;
	/**
	 * Starts at 0 rather than NONE. verifyDriverCardStatus reads this field, not the entry it is
	 * given, so the current slot state also decides the status of older entries.
	 */
	private int mLastCardSlot1Status = 0;

	/**
	 * TRUE if DDS support is enabled in the unit (assumed until told
	 * otherwise).
	 */
	private boolean mTachoDDSEnabled = true;

	/**
	 * Whether we are connected to the tachograph, or not.
	 */
	private volatile boolean mIsConnected = false;
	/**
	 * Changed only through setOfflineModeEnabled and setOfflineModeDisabled, which use it to avoid
	 * repeating notifications.
	 */
	private volatile boolean mIsInOfflineMode = false;

	/**
	 * Both lists default to the variants without WTD until a DDS status reply says otherwise.
	 */
	private int[] currentRdiList = RDI_DDS_LIST_WITHOUT_WTD;

	private int[] currentSubscriptionList = RDI_SUBSCRIPTION_LIST_WITHOUT_WTD;

	/**
	 * Without a Bluetooth adapter the service reports a warning and stops itself. Otherwise it
	 * listens for preference changes and posts the restore of offline mode if the persisted flag
	 * is set. Only then does it post the daemon start.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		serviceRunning = true;
		mLog = Logger.getLogger(getClass().getName());

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			notifyBluetoothNotAvailable();
			stopSelf();
		} else {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			preferences.registerOnSharedPreferenceChangeListener(this);
			final boolean isInOffline = preferences.getBoolean(
					PREF_KEY_OFFLINE_ENABLED, false);
			if (isInOffline) {
				postRestoreOfflineMode();
			}
			postStartBluetoothDaemon();

			postProbeUsage();

			createDumpFile();
		}
	}

	@Override
	public void onDestroy() {
		// Stops listening for preferences, stops the daemon and reports disconnection before
		// clearing the running flag.
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		if (mBluetoothDaemon != null) {
			mBluetoothDaemon.stop();
		}
		setServiceDisconnected();
		serviceRunning = false;
	}

	public static synchronized boolean isServiceRunning() {
		return serviceRunning;
	}

	/**
	 * Synchronized on the class so the check and the start happen together; the flag itself
	 * becomes true only when onCreate runs.
	 */
	public static synchronized void startIfNotRunning(final Context context) {
		if (!serviceRunning) {
			context.startService(new Intent(context, DorisDataService.class));
		}
	}

	public static synchronized void stopIfRunning(final Context context) {
		if (serviceRunning) {
			context.stopService(new Intent(context, DorisDataService.class));
			// Cleared at once rather than waiting for onDestroy, so a repeated call does not stop
			// the service twice and startIfNotRunning can start it again.
			serviceRunning = false;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the dongle address preference matters, and only once a daemon exists; before that,
		// onStartBluetoothDaemon rereads the preference every 2 s. A change ends offline mode and
		// reports disconnection. It then stops the daemon for the none value, or restarts it with
		// the new address.
		if (mBluetoothDaemon != null) {
			if (key.equals(Preferences.PREF_DONGLE_BLUETOOTH_CONNECTION)) {
				final String prefBlootoothAddress = sharedPreferences
						.getString(key, Preferences.NONE_BLUETOOTH_CONNECTION);
				stopOfflineMode();
				setServiceDisconnected();
				if (prefBlootoothAddress.equals(Preferences.NONE_BLUETOOTH_CONNECTION)) {
					mBluetoothDaemon.stop();
				} else {
					mBluetoothDaemon.restart(prefBlootoothAddress);
				}
			}
		}
	}

	@Override
	public boolean onBeforeEnable() {
		// Bluetooth is not enabled while in offline mode.
		return !mIsInOfflineMode;
	}

	@Override
	public boolean onBeforeConnect() {
		return true;
	}

	/**
	 * Clears the subscribed values, the step and the collector, so values from an earlier
	 * connection cannot count as changed or filled. mLastCardSlot1Status and mLastFTStatus keep
	 * their values.
	 */
	@Override
	public void onConnected(InputStream inputStream, OutputStream outputStream) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in onConnected");
		}

		// reset a few variables
		mLastCoat = NONE;
		mLastD1ws = NONE;
		mLastTlsnwr = NONE;
		mCurrentStep = NONE;
		mDdsDataCollector.setEmpty();

		mDorisClient = new DorisClient(inputStream, outputStream, this);
		mDorisClient.startResponsePolling();

		// Set before the workflow is posted, because every step method skips its dongle command
		// while this flag is false.
		mIsConnected = true;

		postStartWorkflow();
	}

	@Override
	public void onBeforeDisconnect() {
		// Cleared first so workflow steps and polls still queued skip their dongle commands once
		// the client is gone.
		mIsConnected = false;
		if (mDorisClient != null) {
			mDorisClient.stopResponsePolling();
			mDorisClient = null;
		}
	}

	/**
	 * After releasing the client, tries to keep data flowing from the interpolator and shows the
	 * connecting status.
	 */
	@Override
	public void onDisconnected() {
		mIsConnected = false;
		if (mDorisClient != null) {
			mDorisClient.stopResponsePolling();
			mDorisClient = null;
		}

		// switch to offline mode if possible
		startOfflineModeIfPossible();

		getBackgroundServiceNotification().updateStatus(
				BackgroundServiceNotification.STATUS_CONNECTING);
	}

	/**
	 * Does nothing while offline mode may continue, so a running interpolator keeps its state.
	 * Otherwise offline mode is stopped, then started fresh from mLastDataEntry only if the dongle
	 * and D1WS checks pass and that entry's status is READY. Failing that, clients are told the
	 * service is disconnected. In both cases the subscribed values and step are cleared.
	 */
	private void startOfflineModeIfPossible() {

		// don't switch back and forth between offline and online modes
		if (!canContinueOfflineMode()) {
			stopOfflineMode();
			// Checked without notifying, so testing the stored entry changes no status icon or
			// broadcast.
			int cardStatus = verifyDriverCardStatus(mLastDataEntry, false);
			if (canSwitchToOfflineMode() && cardStatus == TACHOCENTER_STATUS_READY) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Now offline");
				}
				startOfflineMode();
			} else {

				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Now disconnected");
				}

				// Notify the communication service that he lost connection with
				// the dongle
				setServiceDisconnected();
			}

			// reset values
			mLastCoat = NONE;
			mLastD1ws = NONE;
			mLastTlsnwr = NONE;
			mCurrentStep = NONE;

		}
	}

	/**
	 * Call this to (re)start offline mode and restore the interpolator.
	 */
	private void onRestoreOfflineMode() {
		// re-create the interpolator, if necessary
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The previous interpolator is stopped and detached so it no longer calls back. Unlike
		// startOfflineMode, restoring enables offline mode and starts the interpolator whether or
		// not clients are connected.
		if (mOfflineInterpolator != null) {
			mOfflineInterpolator.stop();
			mOfflineInterpolator.setListener(null);
		}
		mOfflineInterpolator = OfflineInterpolator.restore(
				getServiceHandler(), preferences);
		mOfflineInterpolator.setListener(this);
		setOfflineModeEnabled();
		mOfflineInterpolator.start();
	}

	/**
	 * Call this when we're going to enter offline mode. Stores the latest
	 * values to use as a basis, and resumes the interpolator.
	 */
	private void startOfflineMode() {
		// The flag is written with commit, which writes synchronously, so a later onCreate sees
		// it. The new interpolator starts from mLastDataEntry and mLastDdsUpdate. It is started,
		// and offline mode flagged, only while clients are connected.
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_KEY_OFFLINE_ENABLED, true);
		editor.commit();
		// stop and clean up any old interpolator.
		if (mOfflineInterpolator != null) {
			mOfflineInterpolator.stop();
			mOfflineInterpolator.setListener(null);
		}
		mOfflineInterpolator = OfflineInterpolator.createNew(mLastDataEntry,
				getServiceHandler(), preferences, mLastDdsUpdate);
		mOfflineInterpolator.setListener(this);
		// enter offline mode
		if (hasActiveClients()) {
			mOfflineInterpolator.start();
			setOfflineModeEnabled();
		}
	}

	/**
	 * Call this function when stopping offline mode. It will automatically
	 * update any registered handlers, and clean up the offline mode state.
	 */
	private void stopOfflineMode() {
		// Acts only while offline mode is flagged: it clears the persisted flag, stops and drops
		// the interpolator, then notifies.
		if (mIsInOfflineMode) {
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(PREF_KEY_OFFLINE_ENABLED, false);
			editor.commit();
			if (mOfflineInterpolator != null) {
				mOfflineInterpolator.stop();
				mOfflineInterpolator = null;
			}
			setOfflineModeDisabled();
		}
	}

	private final void setOfflineModeEnabled() {
		// The guard means repeated calls send one processor notice and one broadcast per actual
		// change.
		if (!mIsInOfflineMode) {
			getRdiValuesProcessor().onOfflineModeChange(true);
			mIsInOfflineMode = true;
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(ACTION_OFFLINE_MODE_ENABLED));
		}
	}

	private final void setOfflineModeDisabled() {
		if (mIsInOfflineMode) {
			getRdiValuesProcessor().onOfflineModeChange(false);
			mIsInOfflineMode = false;
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(ACTION_OFFLINE_MODE_DISABLED));
		}
	}

	/**
	 * Checks if the current configuration allows switching from online to
	 * offline mode.
	 */
	private boolean canSwitchToOfflineMode() {
		// Requires that the dongle in the preferences is the one that last produced online data.
		// The last D1WS value must also match the D1WS type in mLastDataEntry, both 0 or both 1.
		// Before any online data the active address is null, so the check fails. Example:
		// mLastD1ws 1 with type 1 passes; mLastD1ws NONE never does.
		final String userSelectedBTAddress = PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						Preferences.PREF_DONGLE_BLUETOOTH_CONNECTION,
						Preferences.NONE_BLUETOOTH_CONNECTION);
		final boolean isSameDongle = userSelectedBTAddress
				.equals(mActiveDongleBluetoothAddress);
		return isSameDongle
				&& mLastDataEntry != null
				&& ((mLastD1ws == 0 && mLastDataEntry.getD1WSType() == 0) || (mLastD1ws == 1 && mLastDataEntry
						.getD1WSType() == 1));
	}

	/**
	 * Checks if the current state allows continuing offline mode.
	 */
	private boolean canContinueOfflineMode() {
		// True only while offline with D1WS 0 or unknown. Example: offline with mLastD1ws 1 gives
		// false, so offline mode is stopped and may be restarted from fresh values.
		return ((mLastD1ws == 0 || mLastD1ws == NONE) && mIsInOfflineMode);
	}

	@Override
	public void onConnectionTimeout() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onConnectionTimeout");
		}
		// In offline mode a failed connection attempt is expected and raises no warning.
		if (!mIsInOfflineMode) {
			notifyServiceError(Constants.WARNING_CANNOT_CONNECT_DONGLE);
		}
	}

	@Override
	public void onOfflineDDSInterpolated(RDIValues dataEntry) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "Offline interpolation");
		}
		// Interpolated values replace mLastDataEntry, so they become the basis if offline mode
		// starts again, and they are reported to clients as connected data.
		mLastDataEntry.copyFrom(dataEntry);
		setServiceConnected();
		notifyUpdate(mLastDataEntry, 0);
	}

	@Override
	public void onResponseError(DorisClient.DorisError error) {
		switch (error.errorCode) {
		// A negative response is logged. The workflow is retried after DEFAULT_DELAY
		// (2 s) on the same connection. Any other error restarts the connection and reports the
		// card as unknown.
		case DorisClient.DorisError.ERR_NEGATIVE_RESPONSE:
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Received negative response from dongle");
			}
			postStartWorkflowDelayed();
			break;
		default:
			restartWorkflow();
			notifyTachographStatus(TACHOCENTER_STATUS_CARD_UNKNOWN);
			getBackgroundServiceNotification().updateStatus(
					BackgroundServiceNotification.STATUS_CONNECTING);
			break;
		}
	}

	@Override
	public void onRS232ControlResponse(int status) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in onRS232ControlResponse, mCurrentStep="
					+ mCurrentStep);
		}
		// A failure restarts the workflow from STEP_STOP_RS232 after DEFAULT_DELAY, on the same
		// connection.
		if (status == STATUS_OK) {
			postDoWorkflowStep(STEP_STOP_KLINE_INITIAL);
		} else {
			Log.e(LOG_TAG, "Negative response from dongle while stopping RS232");
			mLog.severe("Negative response from dongle while stopping RS232");
			// try to ascertain we can communicate with device
			postStartWorkflowDelayed();
		}
	}

	@Override
	public void onKlineControlResponse(int status) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in onKlineControlResponse, mCurrentStep="
					+ mCurrentStep);
		}
		if (status == STATUS_OK) {
			// One Kline command serves several steps, so the current step picks the next. The
			// initial stop leads to the start, that start leads to reading the supplier, and the
			// stop before subscribing resets the count and subscribes. Each advance pushes back
			// the 90 s watchdog. After STEP_START_KLINE_AFTER_SUBSCRIBE no step is posted;
			// progress then comes from subscribed values arriving.
			if (STEP_STOP_KLINE_INITIAL == mCurrentStep) {
				postDoWorkflowStep(STEP_START_KLINE_INITIAL);
				rescheduleRestartWorkflow();
			} else if (STEP_STOP_KLINE_BEFORE_SUBSCRIBE == mCurrentStep) {
				mSubscriptionCount = 0;
				postDoWorkflowStep(STEP_SUBSCRIBE_DDS);
				rescheduleRestartWorkflow();
			} else if (STEP_START_KLINE_INITIAL == mCurrentStep) {
				postDoWorkflowStep(STEP_READ_SUPPLIER);
				rescheduleRestartWorkflow();
			}
		} else {
			// The message says stopping only for the stop-before-subscribe step and starting for
			// any other. Offline mode is tried before the workflow is retried after DEFAULT_DELAY.
			final String message = "Negative response from dongle when "
					+ (STEP_STOP_KLINE_BEFORE_SUBSCRIBE == mCurrentStep ? "stopping"
							: "starting") + " Kline";
			startOfflineModeIfPossible();
			Log.e(LOG_TAG, message);
			mLog.severe(message);
			// try to ascertain we can communicate with device
			postStartWorkflowDelayed();
		}
	}

	@Override
	public void onRdiSubscribeResponse(int status, int rdi) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG,
					"in onRdiSubscribeResponse, rdi=" + Integer.toHexString(rdi));
		}
		if (status == STATUS_OK) {
			mSubscriptionCount++;
			// One request subscribes the whole list, and one acknowledgement per value comes back.
			// The workflow goes on only when the count reaches the list length: 4 without WTD, 5
			// with it. Example: with WTD, the fifth positive reply clears the collector and starts
			// Kline.
			if (mSubscriptionCount == currentSubscriptionList.length) {
				// reset the data here as we are now back online
				// (and want to ignore possible offline interpolation data)
				mDdsDataCollector.setEmpty();
				postDoWorkflowStep(STEP_START_KLINE_AFTER_SUBSCRIBE);
			}
		} else {
			// Unlike the control replies, a failed subscription restarts the Bluetooth connection
			// instead of retrying after a delay.
			Log.e(LOG_TAG,
					"Negative response from dongle while subscribing for RDI value");
			mLog.severe("Negative response from dongle while subscribing for RDI value");
			// try to ascertain we can communicate with device
			restartWorkflow();
		}
	}

	@Override
	public void onCurrentTimeResponse(long currentVuTime) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCurrentTimeResponse: " + currentVuTime);
		}

		// Stores the phone's clock at the reply, not the VU time, then continues the poll like any
		// other polled reply.
		mLastDdsUpdate = System.currentTimeMillis();

		// send next request
		postQueryRdiValue(++mNextDdsIndex);
	}

	@Override
	public void onRdiValueResponse(int rdi, String value) {
		// s is never null: a null value becomes an empty string, which contains no marker and
		// matches neither hardware pattern.
		final String s = value != null ? value.trim() : "";
		if (rdi == DorisClient.RDI_SYSTEM_SUPPLIER_IDENTIFIER) {
			if (s != null && s.toLowerCase().contains(
					STONERIDGE_SUPPLIER_MARKER)) {
				postDoWorkflowStep(STEP_READ_HARDWARE_NUMBER);
			} else {
				// no Stoneridge - no API available
				notifyTachographStatus(TACHOCENTER_STATUS_DDS_NOT_SUPPORTED);
				// An unsupported unit reports its status, leaves offline mode and is disconnected
				// for clients, then the handshake restarts at once at STEP_STOP_RS232 on the same
				// connection.
				getBackgroundServiceNotification().updateStatus(
						BackgroundServiceNotification.STATUS_DDS_NOT_SUPPORTED);
				stopOfflineMode();
				setServiceDisconnected();
				// start over again
				postDoWorkflowStep(STEP_STOP_RS232);
			}
		} else if (rdi == DorisClient.RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER) {
			// Supplier, but is it supported?
			boolean foundValidHW = false;
			if (s != null) {
				// The second form is tried first; find on this anchored pattern still needs the
				// whole string to match. A string of that form without either identifier is
				// rejected without trying the first form. Example: 1234AB fits the form but
				// contains neither identifier, so it is unsupported.
				boolean matches1C = StoneridgeRevisionPattern1C.matcher(s)
						.find();
				if (matches1C) {
					if (s.contains(STONERIDGE_1C_STANDARD_TACHO_IDENTIFIER)
							|| s.contains(STONERIDGE_1C_TRAINING_TACHO_IDENTIFIER)) {
						foundValidHW = true;
						TACHO_GENERATION_IS_1C = true;
						postDoWorkflowStep(STEP_CHECK_DDS_STATUS);
						return;
					}
				} else {
					final Matcher matcher = StoneridgeRevisionPattern1B
							.matcher(s);
					// matches needs the whole string. Example: 12X7.5 gives groups 7 and 5, parsed
					// as 75, so setTacho75(true) and DDS is supported. The same string ending in
					// 7.3 gives 73, which sets setTacho75(false) and then is rejected.
					if (matcher.matches()) {
						final String majorVersion = matcher.group(1);
						final String minorVersion = matcher.group(2);
						final int decimalVersion = Integer
								.parseInt(majorVersion + minorVersion);
						if (decimalVersion >= MIN_SR_REV_FOR_WTD) {
							mDdsDataCollector.setTacho75(true);
						} else {
							mDdsDataCollector.setTacho75(false);
						}
						if (decimalVersion >= MIN_SR_REV_FOR_DDS) {
							// Tacho supports DDS
							foundValidHW = true;
							postDoWorkflowStep(STEP_CHECK_DDS_STATUS);
							return;
						}
					}
				}
			}

			if (!foundValidHW) {
				// revision too low - no API available
				notifyTachographStatus(TACHOCENTER_STATUS_DDS_NOT_SUPPORTED);
				getBackgroundServiceNotification().updateStatus(
						BackgroundServiceNotification.STATUS_DDS_NOT_SUPPORTED);
				stopOfflineMode();
				setServiceDisconnected();
				// start over again
				postDoWorkflowStep(STEP_STOP_RS232);
			}
		} else {
			// neither of our RDI's - restart
			restartWorkflow();
		}
	}

	/**
	 * Handles both pushed subscribed values and polled values. A subscribed value is stored, and
	 * if it changed while D1WS, TLSNWR and COAT are all known, a full poll starts. Any other value
	 * goes into the collector and advances the poll until the collector is full; then the data is
	 * evaluated.
	 */
	@Override
	public void onRdiValueResponse(int rdi, int value) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in onRdiValueResponse; rdi: "
					+ Integer.toHexString(rdi) + "("
					+ DorisClient.getRdiNameForRdiCode(rdi) + "), value: "
					+ value);
		}

		// check if it's one of the values part of the subscription list
		boolean isSubscribedValue = false;
		int lastValue = NONE;

		// check whether the value belongs to the subscription list
		if (DorisClient.RDI_TLSNWR == rdi) {
			isSubscribedValue = true;
			lastValue = mLastTlsnwr;
			mLastTlsnwr = value;
		} else if (DorisClient.RDI_COAT == rdi) {
			isSubscribedValue = true;
			lastValue = mLastCoat;
			mLastCoat = value;
		} else if (DorisClient.RDI_D1WS == rdi) {
			isSubscribedValue = true;
			lastValue = mLastD1ws;
			mLastD1ws = value;
		} else if (DorisClient.RDI_FT_STATUS == rdi) {
			isSubscribedValue = true;
			lastValue = mLastFTStatus;
			mLastFTStatus = value;
		} else if (DorisClient.RDI_CARD1_STATE == rdi) {
			isSubscribedValue = true;
			lastValue = mLastCardSlot1Status;
			mLastCardSlot1Status = value;
			// Only RDI_CARD1_STATE_ENABLED counts as a card present. Not-authenticated is reported
			// only on the change to 1. Any other value reports an empty slot and returns before
			// the collector is updated or a poll is started.
			if (lastValue != DorisClient.RDI_CARD1_STATE_ENABLED
					&& mLastCardSlot1Status == DorisClient.RDI_CARD1_STATE_ENABLED) {
				notifyTachographStatus(TACHOCENTER_STATUS_CARD_NOT_AUTHENTICATED);
				getBackgroundServiceNotification().updateStatus(
						BackgroundServiceNotification.STATUS_CARD_NOT_AUTHENTICATED);
			} else if (mLastCardSlot1Status != DorisClient.RDI_CARD1_STATE_ENABLED) {
				notifyTachographStatus(TACHOCENTER_STATUS_CARD_SLOT_EMPTY);
				getBackgroundServiceNotification().updateStatus(
						BackgroundServiceNotification.STATUS_CARD_SLOT_EMPTY);
				// no need to look further at other values
				return;
			}
		} else if (DorisClient.RDI_DDS_STATUS == rdi) {
			// A DDS status value is not a subscribed value, so after choosing the lists it also
			// reaches the collector branch below. The lists and collector settings chosen here
			// apply to the next subscription and poll. The next step is posted only when the reply
			// answers STEP_CHECK_DDS_STATUS, since the status also arrives during polls.
			mTachoDDSEnabled = DorisClient.isDDSEnabled(value);
			if (!mTachoDDSEnabled) {
				notifyTachographStatus(TACHOCENTER_STATUS_DDS_DISABLED);
				getBackgroundServiceNotification().updateStatus(
						BackgroundServiceNotification.STATUS_DDS_DISABLED);
				stopOfflineMode();
				setServiceDisconnected();
			} else { // start collecting DDS data
				if (DorisClient.isDDSAndWTDEnabled(value)) {
					currentRdiList = RDI_DDS_LIST_WITH_WTD;
					currentSubscriptionList = RDI_SUBSCRIPTION_LIST_WITH_WTD;
					mDdsDataCollector.setCollectWtd(true);
					mDdsDataCollector.setTacho75(true);
				} else {
					currentRdiList = RDI_DDS_LIST_WITHOUT_WTD;
					currentSubscriptionList = RDI_SUBSCRIPTION_LIST_WITHOUT_WTD;
					mDdsDataCollector.setCollectWtd(false);
				}
			}
			// subscribe for changes in driver card and D1 working state
			if (mCurrentStep == STEP_CHECK_DDS_STATUS) {
				postDoWorkflowStep(STEP_STOP_KLINE_BEFORE_SUBSCRIBE);
			}
		}

		// Example: COAT 5 arriving when COAT was 4, with D1WS and TLSNWR known, posts
		// STEP_POLL_DDS_VALUES; the same 5 again does nothing. Card state and FT status are stored
		// but are not among the flags checked.
		if (isSubscribedValue) {
			mDdsDataCollector.updateDdsValue(rdi, value);
			if (lastValue != value
					&& mDdsDataCollector
							.isFilledForValues(RDI_SUBSCRIPTION_LIST_FLAGS)) {
				// this is a value we have all the other needed values for,
				// and it has just changed => time to get the "full monty"
				postDoWorkflowStep(STEP_POLL_DDS_VALUES);
			}
		} else {
			// Polled values are chained: each reply requests the next index, so one request is
			// outstanding at a time. Once the collector reports full, the values are evaluated
			// instead of being requested further.
			mDdsDataCollector.updateDdsValue(rdi, value);
			if (!mDdsDataCollector.isFull()) {
				// send next request
				postQueryRdiValue(++mNextDdsIndex);
			} else {
				notifyOnlineDdsValuesChanged();
			}
		}
	}

	/**
	 * Notify usage about the latest DDS data collected.
	 */
	private void notifyLatestDdsData() {
		if (mLastDataEntry != null) {
			notifyUpdate(mLastDataEntry, 0);
		}
	}

	/**
	 * Called every time DDS values have changed.
	 * 
	 * This method contains the logic for whether it is possible to switch to
	 * offline mode or not.
	 */
	private void notifyOnlineDdsValuesChanged() {

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "we notify DDS values have changed");
		}

		final RDIValues dataEntry = mDdsDataCollector.getDdsValues();

		// Records which dongle produced this data, for canSwitchToOfflineMode to compare later.
		mActiveDongleBluetoothAddress = this.mBluetoothDaemon
				.getCurrentBluetoothAddress();

		// Called with notify, so the status broadcast and icon are updated here for every outcome
		// below.
		final int dataEntryCardStatus = verifyDriverCardStatus(dataEntry, true);
		// A READY entry becomes the new basis and is published. Otherwise offline mode starts if
		// the previous entry was READY and switching is allowed, keeping that entry as the basis.
		// Failing both, the new entry is stored and clients are told the service is disconnected.
		if (dataEntryCardStatus == TACHOCENTER_STATUS_READY) {
			// We are online, stop offline mode
			mLastDataEntry.copyFrom(dataEntry);
			stopOfflineMode();
			setServiceConnected();
			notifyUpdate(dataEntry, 0);
		} else {
			final int lastDataEntryCardStatus = verifyDriverCardStatus(
					mLastDataEntry, false);

			if (canSwitchToOfflineMode()
					&& lastDataEntryCardStatus == TACHOCENTER_STATUS_READY) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Now offline");
				}
				startOfflineMode();
			} else {
				mLastDataEntry.copyFrom(dataEntry);
				stopOfflineMode();
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Now disconnected");
				}
				setServiceDisconnected();
			}
		}
	}

	@Override
	protected void onClientConnected(int totalClients) {
		super.onClientConnected(totalClients);
		// Bluetooth enable prompts are allowed only while at least one client is connected.
		final boolean hasActiveClients = totalClients > 0;
		updateDaemontBtEnablePrompt(hasActiveClients);

		// The current mode is resent even though it did not change, so a newly connected client
		// learns it.
		if (mIsInOfflineMode) {
			getRdiValuesProcessor().onOfflineModeChange(true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(ACTION_OFFLINE_MODE_ENABLED));
		} else {
			getRdiValuesProcessor().onOfflineModeChange(false);
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(ACTION_OFFLINE_MODE_DISABLED));
		}

		// Cached values are sent only when the base class reports a data source.
		if (isConnectedToDataSource()) {
			// update immediately with the latest cached RDI values
			notifyLatestDdsData();
		}
	}

	@Override
	protected void onClientDisconnected(int totalClients) {
		super.onClientDisconnected(totalClients);
		// Once the last client leaves, the daemon may no longer prompt the user to enable
		// Bluetooth.
		final boolean hasActiveClients = totalClients > 0;
		updateDaemontBtEnablePrompt(hasActiveClients);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_START_BT_DAEMON:
			onStartBluetoothDaemon();
			break;

		case MESSAGE_DO_WORKFLOW_STEP:
			// arg1 carries the step or list index passed to obtainMessage when the message was
			// posted.
			final int step = msg.arg1;
			doWorkflowStep(step);
			break;

		case MESSAGE_QUERY_RDI_VALUE:
			final int rdiIndex = msg.arg1;
			queryRdiValue(rdiIndex);
			break;
		case MESSAGE_RESTART_SUBSCRIPTIONS:
			restartWorkflow();
			break;
		case MESSAGE_RESTORE_OFFLINE_MODE:
			onRestoreOfflineMode();
			break;
		default:
			super.onHandleMessage(msg);
			break;
		}
	}

	private void updateDaemontBtEnablePrompt(boolean canPrompt) {
		final BluetoothConnectionDaemon daemon = mBluetoothDaemon;
		if (daemon != null) {
			daemon.setPromptUserForBluetooth(canPrompt);
		}
	}

	private void onStartBluetoothDaemon() {
		final String address = Preferences
				.getDongleBluetoothConnection(PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext()));
		// With a usable address, an existing daemon is stopped and dropped, and this message is
		// posted again after 2 s, so the replacement is created on the next pass. Without one, the
		// method rechecks every 2 s until an address is set.
		if (!TextUtils.isEmpty(address) && !Preferences.NONE_BLUETOOTH_CONNECTION.equals(address)) {
			if (mBluetoothDaemon != null) {
				mBluetoothDaemon.stop();
				mBluetoothDaemon = null;
				// retry in a few seconds
				postStartBluetoothDaemonDelayed();
			} else {
				mBluetoothDaemon = new BluetoothConnectionDaemon(this,
						BluetoothAdapter.getDefaultAdapter(), this, address);
				mBluetoothDaemon.start();
			}
		} else {
			// no device set yet (or it has been unset) - wait until user sets a
			// new one
			postStartBluetoothDaemonDelayed();
		}
	}

	private void doWorkflowStep(int step) {
		// The step is stored before the command is sent because the reply callbacks read
		// mCurrentStep to pick the next step. An unknown step throws UnsupportedOperationException
		// on the handler.
		mCurrentStep = step;

		switch (step) {
		case STEP_STOP_RS232:
			stopRS232();
			break;
		case STEP_STOP_KLINE_INITIAL:
		case STEP_STOP_KLINE_BEFORE_SUBSCRIBE:
			stopKline();
			break;
		case STEP_START_KLINE_INITIAL:
		case STEP_START_KLINE_AFTER_SUBSCRIBE:
			startKline();
			break;
		case STEP_READ_SUPPLIER:
			readSupplier();
			break;
		case STEP_READ_HARDWARE_NUMBER:
			readHardwareNumber();
			break;
		case STEP_CHECK_DDS_STATUS:
			checkDDSStatus();
			break;
		case STEP_SUBSCRIBE_DDS:
			subscribeDDS();
			break;
		case STEP_POLL_DDS_VALUES:
			pollDdsValues();
			break;
		default:
			throw new UnsupportedOperationException("step #" + step
					+ " is unsupported");
		}
	}

	/**
	 * Stops RS232 (used initially after connection has been established).
	 */
	private void stopRS232() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in stopRS232");
		}
		// Each step method only sends a request; the result arrives through a DorisClient
		// callback. While disconnected the request is skipped and nothing follows. A send failure
		// restarts the Bluetooth connection.
		if (mIsConnected) {
			try {
				// stop RS232
				mDorisClient.stopRS232Control();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error sending stop RS232 message to dongle", e);
				mLog.log(Level.SEVERE,
						"Error sending stop RS232 message to dongle", e);
				restartWorkflow();
			}
		}
	}

	/**
	 * Stops Kline (used during workflow).
	 */
	private void stopKline() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in stopKline");
		}
		// Serves both the initial stop and the stop before subscribing; onKlineControlResponse
		// tells them apart by mCurrentStep.
		if (mIsConnected) {
			try {
				// stop Kline
				mDorisClient.stopKlineControl();
			} catch (IOException e) {
				Log.e(LOG_TAG,
						"Error sending stop Kline message to dongle", e);
				mLog.log(Level.SEVERE,
						"Error sending stop Kline message to dongle", e);
				restartWorkflow();
			}
		}
	}

	private void startKline() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in startKline");
		}
		// Serves both the initial start and the start after subscribing.
		if (mIsConnected) {
			try {
				mDorisClient.startKlineControl();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error sending start Kline message to dongle",
						e);
				mLog.log(Level.SEVERE,
						"Error sending start Kline message to dongle", e);
				restartWorkflow();
			}
		}
	}

	private void readSupplier() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in readSupplier");
		}
		// The reply arrives as a string through the String overload of onRdiValueResponse.
		if (mIsConnected) {
			try {
				// query tachograph supplier
				mDorisClient.requestRDI(DorisClient.RDI_SYSTEM_SUPPLIER_IDENTIFIER);
			} catch (IOException e) {
				Log.e(LOG_TAG,
						"Error sending RDI_SYSTEM_SUPPLIER_IDENTIFIER to dongle",
						e);
				mLog.log(Level.SEVERE,
						"Error sending RDI_SYSTEM_SUPPLIER_IDENTIFIER to dongle",
						e);
				restartWorkflow();
			}
		}
	}

	private void checkDDSStatus() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in checkDDSStatus");
		}
		// The reply arrives as an int and is handled in the RDI_DDS_STATUS branch of
		// onRdiValueResponse.
		if (mIsConnected) {
			try {
				// query DDS status
				mDorisClient.requestRDI(DorisClient.RDI_DDS_STATUS);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error sending RDI_DDS_STATUS to dongle", e);
				mLog.log(Level.SEVERE,
						"Error sending RDI_DDS_STATUS to dongle", e);
				restartWorkflow();
			}
		}
	}

	private void readHardwareNumber() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in readHardwareNumber");
		}
		// The string reply is checked against the two revision patterns.
		if (mIsConnected) {
			try {
				// query tachograph hardware number (revision)
				mDorisClient.requestRDI(DorisClient.RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER);
			} catch (IOException e) {
				Log.e(LOG_TAG,
						"Error sending RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER to dongle",
						e);
				mLog.log(Level.SEVERE,
						"Error sending RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER to dongle",
						e);
				restartWorkflow();
			}
		}
	}

	private void subscribeDDS() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in subscribeDDS");
		}
		// The whole current list goes out in one request; onRdiSubscribeResponse counts the
		// acknowledgements.
		if (mIsConnected) {
			try {
				// subscribe for changes in driver card and D1 working state
				mDorisClient.subscribeForRDI(currentSubscriptionList);
			} catch (IOException e) {
				Log.e(LOG_TAG,
						"Error sending subscribe for RDI message to dongle", e);
				mLog.log(Level.SEVERE,
						"Error sending subscribe for RDI message to dongle", e);
				restartWorkflow();
			}
		}
	}

	private void pollDdsValues() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "in pollDdsValues");
		}
		// reset the collector
		mDdsDataCollector.setEmpty();
		// make sure to add values from the initial subscriptions too
		mDdsDataCollector.updateDdsValue(DorisClient.RDI_COAT, mLastCoat);
		mDdsDataCollector.updateDdsValue(DorisClient.RDI_D1WS, mLastD1ws);
		mDdsDataCollector.updateDdsValue(DorisClient.RDI_TLSNWR, mLastTlsnwr);
		// restart the poll
		unpostQueryRdiValue();
		// Query messages still pending from an earlier poll are removed first, so two request
		// chains cannot interleave and skip indexes.
		mNextDdsIndex = 0;
		postQueryRdiValue(0);

		// Each poll pushes the 90 s watchdog back, so the connection is not restarted while value
		// changes keep triggering polls.
		rescheduleRestartWorkflow();
	}

	private void restartWorkflow() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "restartWorkflow");
		}
		// Stops reading replies, then restarts the Bluetooth connection only while connected. When
		// the daemon reconnects, onConnected starts the workflow from the first step.
		if (mDorisClient != null) {
			mDorisClient.stopResponsePolling();
		}
		if (this.mIsConnected) {
			mBluetoothDaemon.restart();
		}
	}

	/**
	 * Queries the value of an RDI.
	 * 
	 * @param rdiIndex
	 *            index of the RDI in the currentRdiList to query.
	 */
	private void queryRdiValue(final int rdiIndex) {
		assert (rdiIndex >= 0);

		// make sure we haven't gotten to the end of the list of RDIs to query
		if (rdiIndex < currentRdiList.length) {

			// send request to the dongle
			int rdi = currentRdiList[rdiIndex];
			try {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG,
							"queryRdiValue, rdi:" + Integer.toHexString(rdi));
				}
				if (mIsConnected) {
					mDorisClient.requestRDI(rdi);
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error sending request RDI message to dongle", e);
				mLog.log(Level.SEVERE,
						"Error sending request RDI message to dongle", e);
				restartWorkflow();
			}
		}
	}

	private void postRestoreOfflineMode() {
		final Message msg = obtainMessage(MESSAGE_RESTORE_OFFLINE_MODE);
		sendMessage(msg);
	}

	private void postStartBluetoothDaemon() {
		final Message msg = obtainMessage(MESSAGE_START_BT_DAEMON);
		sendMessage(msg);
	}

	private void postStartBluetoothDaemonDelayed() {
		final Message msg = obtainMessage(MESSAGE_START_BT_DAEMON);
		sendMessageDelayed(msg, DEFAULT_DELAY);
	}

	private void postStartWorkflow() {
		// The workflow always begins at STEP_STOP_RS232, with or without delay.
		postDoWorkflowStep(STEP_STOP_RS232);
	}

	private void postStartWorkflowDelayed() {
		postDoWorkflowStep(STEP_STOP_RS232, DEFAULT_DELAY);
	}

	private void postDoWorkflowStep(int step) {
		postDoWorkflowStep(step, 0);
	}

	private void postDoWorkflowStep(int step, long delay) {
		final Message msg = obtainMessage(MESSAGE_DO_WORKFLOW_STEP, step);
		// A delay of 0 or less sends the message without waiting.
		if (delay > 0) {
			sendMessageDelayed(msg, delay);
		} else {
			sendMessage(msg);
		}
	}

	private void rescheduleRestartWorkflow() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "rescheduleRestartWorkflow");
		}

		// Any pending restart is removed before a new one is posted, so each call moves the
		// deadline to 90 s from now instead of adding a second one.
		removeMessages(MESSAGE_RESTART_SUBSCRIPTIONS);
		final Message msg = obtainMessage(MESSAGE_RESTART_SUBSCRIPTIONS);
		sendMessageDelayed(msg, NOTIFICATION_TIMEOUT);
	}

	private void postQueryRdiValue(final int rdiValueIndex) {
		final Message msg = obtainMessage(MESSAGE_QUERY_RDI_VALUE, rdiValueIndex);
		sendMessage(msg);
	}

	private void unpostQueryRdiValue() {
		removeMessages(MESSAGE_QUERY_RDI_VALUE);
	}

	private void notifyBluetoothNotAvailable() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "BT not available");
		}
		notifyServiceError(Constants.WARNING_BLUETOOTH_NOT_AVAILABLE);
		getBackgroundServiceNotification().updateStatus(
				BackgroundServiceNotification.STATUS_CONNECTING);
	}

	/**
	 * Creates the RDI dump file; does nothing while dumping is disabled.
	 */
	private void createDumpFile() {
	}

	/**
	 * Development helper for dumping RDI values; does nothing while dumping is
	 * disabled.
	 */
	@SuppressWarnings("unused")
	private void dumpDdsValuesToTestFile() {
	}

	/**
	 * Notify usage about tachograph status, e.g. no card inserted, driver card
	 * not active, etc.
	 * 
	 * @param status
	 *            the tachograph status to notify about
	 */
	private final void notifyTachographStatus(int status) {

		// The values processor is told first; then a local broadcast carries the status in
		// EXTRA_TACHOGRAPH_STATUS.
		getRdiValuesProcessor().onCardSlotStatusChanged(status);

		final Intent intent = new Intent(ACTION_CARD_SLOT_STATUS_CHANGED);

		intent.putExtra(EXTRA_TACHOGRAPH_STATUS, status);
		// sending a local broadcast prevents a "leak" of the status of Doris
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * Check to what extent the driver's card is able to operate.
	 * 
	 * @param dataEntry
	 *            the RDI values to analyze
	 * @param notify
	 *            whether the method should also notify listening apps and
	 *            change the status icon.
	 * @return one of the "TACHOCENTER_STATUS_*" constants
	 */
	private int verifyDriverCardStatus(RDIValues dataEntry, boolean notify) {
		// Checks run in order, and the first that applies decides: null entry, DDS disabled, card
		// slot not enabled, then values the tacho cannot supply. The DDS and slot checks read
		// service fields, not the entry. With notify false nothing is sent, so callers can test an
		// older entry quietly.
		int status = TACHOCENTER_STATUS_READY;
		if (dataEntry == null) {
			status = TACHOCENTER_STATUS_CARD_UNKNOWN;
			if (notify) {
				notifyTachographStatus(status);
				getBackgroundServiceNotification().updateStatus(
						BackgroundServiceNotification.STATUS_CONNECTING);
			}
		} else if (!mTachoDDSEnabled) {
			status = TACHOCENTER_STATUS_DDS_DISABLED;
			if (notify) {
				notifyTachographStatus(status);
				getBackgroundServiceNotification().updateStatus(
						BackgroundServiceNotification.STATUS_DDS_DISABLED);
				// With notify, disabled DDS also ends offline mode and reports disconnection, as
				// the DDS status handler does.
				stopOfflineMode();
				setServiceDisconnected();
			}
		} else if (mLastCardSlot1Status != DorisClient.RDI_CARD1_STATE_ENABLED) {
			status = TACHOCENTER_STATUS_CARD_SLOT_EMPTY;
			if (notify) {
				notifyTachographStatus(status);
				getBackgroundServiceNotification().updateStatus(
						BackgroundServiceNotification.STATUS_CARD_SLOT_EMPTY);
			}
		} else {
			// check if we have "illegal" values from tacho
			boolean illegalValues = (dataEntry.getMINDRMinutes() >= 15300
					&& dataEntry.getMINWRMinutes() >= 15300
					&& dataEntry.getMDDTMinutes() >= 15300 && dataEntry
					.getMDPMinutes() >= 15300)
					|| (dataEntry.getTLSNDRMinutes() >= TWO_BYTES_ILLEGAL_VALUE && dataEntry
							.getTLSNWRMinutes() >= TWO_BYTES_ILLEGAL_VALUE);
			// Either all four minute values are 15300 or more, or both time-since values reach
			// 0xFFFF (65535). Example: MINDR, MINWR and MDDT at 15300, with MDP at 15299 and
			// TLSNDR below 65535, count as real data.
			if (illegalValues) { // tacho is not able to deliver real data
									// because driver's card is not authorized
				status = TACHOCENTER_STATUS_CARD_NOT_AUTHENTICATED;
				if (notify) {
					notifyTachographStatus(status);
					getBackgroundServiceNotification().updateStatus(
							BackgroundServiceNotification.STATUS_CARD_NOT_AUTHENTICATED);
				}
			} else { // everything looks fine
				status = TACHOCENTER_STATUS_READY;
				if (notify) {
					notifyTachographStatus(status);
					getBackgroundServiceNotification().updateStatus(
							BackgroundServiceNotification.STATUS_READY);
				}
			}
		}
		return status;
	}
}

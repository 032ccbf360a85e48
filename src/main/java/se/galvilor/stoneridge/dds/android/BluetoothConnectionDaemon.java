package se.galvilor.stoneridge.dds.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that controls bluetooth connection with logger.
 * It has some default behaviors:
 * - Connect in SPP profile
 * - Use RFCOMM channel
 * - Ask user for BT approval when necessary (active only if {@link #mPromptUserForBluetooth} flag is set.
 * - Trying to live autonomously.
 */
public final class BluetoothConnectionDaemon {
    /**
     * Log.isLoggable() throws for tags longer than 23 characters on older platform versions, so
     * keep this tag short.
     */
    private static final String LOG_TAG = "BtDaemon";

    /**
     * Interface for callback.
     */
    public static interface Listener {
        /**
         * Called just before we try to enable bluetooth
         * @return boolean just an idea if popup can and should be shown right now.
         */
        boolean onBeforeEnable();
        /**
         * Called just before we try to connect
         * @return boolean that shows if we should continue and connect.
         */
        boolean onBeforeConnect();
        /**
         * Connected successfully.
         * @param inputStream {@link InputStream} of connection.
         * @param outputStream {@link OutputStream} of connection.
         */
        void onConnected(InputStream inputStream, OutputStream outputStream);
        /**
         * Called just before we try to disconnect
         */
        void onBeforeDisconnect();
        /**
         * Disconnected successfully.
         */
        void onDisconnected();
        /**
         * We've passed connection timeout.
         */
        void onConnectionTimeout();
    }
    /**
     * 1 minute in millis.
     */
    private final static long CONNECTION_TIMEOUT = 60 * 1000;
    /**
     * When querying for bluetooth connection we want
     * to check connection each 3 sec (till we get connection).
     */
    private final static long CHEK_DELAY = 3 * 1000;
    
    /**
     * Milliseconds from SystemClock.elapsedRealtime(), which keeps counting in deep sleep and
     * ignores wall-clock changes. Set on start, on restart and after each timeout.
     */
    private volatile long mStartConnectionTimestamp;
    /**
     * SPP "always the same" UUID.
     * don't try to change in not sure.
     */
    private static final UUID CONNECTION_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Our logger.
     */
    private final Logger mLog;

    /**
     * {@link Context} we will use.
     */
    private final Context mAndroidContext;
    /**
     * {@link BluetoothAdapter} we will use for all bluetooth operations.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * {@link Listener} to notify about connection result.
     */
    private final Listener mListener;
    
    /**
     * This flag shows what type of connection we SHOULD try to use.
     * 
     * Switched by {@link #startConnecting()} on every attempt.
     */
    private boolean mConnectUsingService = true;
    
    /**
     * Flag determine if we need to ask user for bluetooth.
     * this type of prompt should be properly listened on each step!
     */
    private volatile boolean mPromptUserForBluetooth = false;

    /**
     * Current bluetooth address.
     */
    private String mBluetoothAddress;
    /**
     * Current connection {@link BluetoothSocket}.
     */
    private volatile BluetoothSocket mBluetoothSocket = null;

    /**
     * Flag that shows if bluetooth connection daemon started.
     */
    private volatile boolean mIsStarted = false;

    /**
     * Flag that shows if bluetooth socket is connected.
     */
    private volatile boolean mIsConnected = false;

    /**
     * Flag that shows if the broadcast receiver is registered. A refused connect clears
     * {@link #mIsStarted} but leaves the receiver registered until stop().
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * Keep alive message. Called in {@link #CHEK_DELAY}.
     */
    private static final int MESSAGE_ON_KEEP_ALIVE = 163;
    /**
     * Periodic check for connection timeout.
     */
    private static final int MESSAGE_CHECK_CONNECTIVITY_DELAY = 164;
    
    /**
     * Bluetooth enabling state from intent.
     */
    private static final int MESSAGE_ON_BT_STATE_CHANGED = 161;

    /**
     * Bluetooth device disconnected, from intent.
     */
    private static final int MESSAGE_ON_BT_DEVICE_DISCONNECTED = 162;

    /**
     * {@link Handler} message: Called then we want to start workflow.
     */
    private static final int MESSAGE_START_WORKFLOW = 165;

    /**
     * Steps of working cycle
     */
    /**
     * Initial connection step.
     * {@link #doWorkflowStep(int)}
     */
    private static final int STEP_START = 0;

    /**
     * Step which do bluetooth enabling.
     * {@link #doWorkflowStep(int)}
     */
    private static final int STEP_ENABLE_BT = 1;

    /**
     * Step which do actual bluetooth connection.
     */
    private static final int STEP_CONNECT_BT = 2;

    /**
     * {@link Handler} to handle messages:
     * Sending and receiving messages.
     */
    private final Handler mHandler = new Handler() {
        /**
         * Processing messages, dispatch
         * them to the handling methods.
         */
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler constructor binds mHandler to the looper of the thread that
            // constructs the daemon, so every case below runs there.
            switch (msg.what) {
                case MESSAGE_CHECK_CONNECTIVITY_DELAY:
                    onCheckConnectivityDelay();
                    break;
                case MESSAGE_ON_KEEP_ALIVE:
                    onKeepAlive();
                    break;
                case MESSAGE_START_WORKFLOW:
                    // Every pass begins with the enable step, which moves straight on to
                    // connecting when the adapter is already on.
                    doWorkflowStep(STEP_ENABLE_BT);
                    break;
                case MESSAGE_ON_BT_STATE_CHANGED:
                    final int state = msg.arg1;
                    onBtStateChanged(state);
                    break;
                case MESSAGE_ON_BT_DEVICE_DISCONNECTED:
                    final BluetoothDevice device = (BluetoothDevice)msg.obj;
                    onBtDeviceDisconnected(device);
                    break;
                default:
                    // Any new MESSAGE_ constant needs a case here, otherwise handling it throws.
                    throw new UnsupportedOperationException();
            }
        }
    };

    /**
     * Listens for bluetooth adapter state changes and device disconnections
     * and forwards them to {@link #mHandler}.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra reads as STATE_OFF, which restarts the workflow.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "mBroadcastReceiver.onReceive: action=ACTION_STATE_CHANGED, state=" + state);
                }
                // The receiver only forwards events; all state handling runs in handleMessage. The
                // state travels in arg1.
                Message.obtain(mHandler, MESSAGE_ON_BT_STATE_CHANGED, state, 0).sendToTarget();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "mBroadcastReceiver.onReceive: action=ACTION_ACL_DISCONNECTED, device=" + device.getName());
                }
                Message.obtain(mHandler, MESSAGE_ON_BT_DEVICE_DISCONNECTED, device).sendToTarget();
            }
        }
    };

    /**
     * Create {@link BluetoothConnectionDaemon}.
     * @param androidContext android {@link Context} will be using inside.
     * @param bluetoothAdapter {@link BluetoothAdapter}.
     * @param listener {@link Listener} to get callbacks from connection daemon.
     * @param bluetoothAddress bluetooth address to connect to
     */
    public BluetoothConnectionDaemon(Context androidContext,
            BluetoothAdapter bluetoothAdapter,
            Listener listener, String bluetoothAddress) {
        // First validate that we have everything we want.
        assert androidContext != null;
        assert bluetoothAdapter != null;
        assert listener != null;
        assert !TextUtils.isEmpty(bluetoothAddress);
        
        // The asserts above run only when assertions are enabled; this check always runs.
        // checkBluetoothAddress() expects the colon-separated form with upper-case hex digits.
        if (!BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
            throw new IllegalArgumentException(bluetoothAddress + " is not a valid bluetooth address.");
        }
        mLog = Logger.getLogger(getClass().getName());
        mAndroidContext = androidContext;
        mBluetoothAddress = bluetoothAddress;
        mBluetoothAdapter = bluetoothAdapter;
        mListener = listener;
    }

    /**
     * Get current bluetooth address.
     * @return String bluetooth address.
     */
    public String getCurrentBluetoothAddress() {
        return mBluetoothAddress;
    }

    /**
     * Shows if every action that can and will end
     * by users prompt can happen at any step.
     * Here you can suppress annoying messages, or notifications.
     */
    public void setPromptUserForBluetooth(boolean promptUserForBluetooth) {
        mPromptUserForBluetooth = promptUserForBluetooth;
    }

    /**
     * Starts the bluetooth connection daemon.
     */
    public void start() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "start");
        }
        logThreadName();
        subscribeBroadcastReceiver();
        // Set before anything is scheduled, since every handler path returns early while it is
        // false.
        mIsStarted = true;
        // start counting towards the connection timeout
        mStartConnectionTimestamp = SystemClock.elapsedRealtime();
        scheduelConnectivityDelayCheck();
        scheduelKeepAlive();
        startWorkflow();
    }
    
    /**
     * Stop bluetooth daemon. Will close bluetooth
     * and release any object connected.
     */
    public void stop() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "stop");
        }
        // Queued messages stay in place: each handler path checks mIsStarted and returns, and the
        // keep-alive and timeout chains stop rescheduling.
        if (mIsStarted) {
            logThreadName();
            mIsStarted = false;
            // cleaning socket
            closeActiveSocket();
        }
        unsubscribeBroadcastReceiver();
    }

    /**
     * Restart bluetooth daemon
     * to quickly restart connection.
     */
    public void restart() {
        // This does not register the receiver; restart(String) calls it only while started.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "restart");
        }
        logThreadName();
        // Cleared while the old socket closes, so workflow steps that reach their checks in the
        // meantime exit instead of connecting.
        mIsStarted = false;
        closeActiveSocket();
        // removing pending messages from buffer
        // otherwise they will be executed.
        mHandler.removeMessages(MESSAGE_ON_BT_DEVICE_DISCONNECTED);
        // Keep-alive, timeout and workflow messages are not removed here; the calls below replace
        // them.
        mHandler.removeMessages(MESSAGE_ON_BT_STATE_CHANGED);
        mIsStarted = true;
        // start counting towards the connection timeout
        mStartConnectionTimestamp = SystemClock.elapsedRealtime();
        scheduelConnectivityDelayCheck();
        scheduelKeepAlive();
        startWorkflow();
    }

    /**
     * Make connection to new address.
     * @param bluetoothAddress String new bluetooth address
     */
    public void restart(String bluetoothAddress) {
        // Validated as in the constructor, before anything changes. The next connection attempt
        // uses it.
        if (!BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
            throw new IllegalArgumentException(bluetoothAddress + " is not a valid bluetooth address.");
        }
        mBluetoothAddress = bluetoothAddress;
        if (mIsStarted) {
            restart();
        } else {
            start();
        }
    }

    /**
     * Subscribe to any change in bluetooth connectivity adapter.
     */
    private void subscribeBroadcastReceiver() {
        if (mIsReceiverRegistered) {
            return;
        }
        mIsReceiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mAndroidContext.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Unsubscribe broadcast receiver.
     */
    private void unsubscribeBroadcastReceiver() {
        if (mIsReceiverRegistered) {
            mIsReceiverRegistered = false;
            mAndroidContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Do connection workflow in iterations:
     *  - enabling bluetooth
     *  - connecting to device
     *
     * @param step int step of workflow to do
     */
    private void doWorkflowStep(int step) {
        if (!mIsStarted) {
            // like an exit from workflow,
            return;
        }
        switch (step) {
            case STEP_ENABLE_BT:
                startBtEnabling();
                break;
            case STEP_CONNECT_BT:
                final boolean canConnect = mListener.onBeforeConnect();
                if (canConnect) {
                    startConnecting();
                    break;
                } else {
                    // A refused connect ends the workflow. Keep-alive and timeout checks stop
                    // rescheduling, and nothing retries until start() or restart().
                    mIsStarted = false;
                }
                break;
            default:
                // STEP_START and any other value throw here.
                throw new UnsupportedOperationException();
        }
    }

    /**
     * We need to keep bluetooth as long as we are STarted.
     */
    private void onKeepAlive() {
        if (!mIsStarted) {
            return;
        }
        // The next pulse is scheduled only from this branch, so pulses stop once the adapter is
        // found enabled. start() and restart() schedule them again.
        if (!mBluetoothAdapter.isEnabled()) {
            try {
                startWorkflow();
            } finally {
                scheduelKeepAlive();
            }
        }
    }

    /**
     * Notifies the listener if no connection was made
     * within {@link #CONNECTION_TIMEOUT}.
     */
    private void onCheckConnectivityDelay() {
        if (!mIsStarted || mIsConnected) {
            // this check available ONLY
            // in case we are working
            // and ONLY when we do not got connection.
            return;
        }
        final long delta = SystemClock.elapsedRealtime() - mStartConnectionTimestamp;
        // Checks run about every 3 s and the comparison is strict. With a start at 0 ms, the check
        // at 60000 ms passes and the timeout fires at about 63000 ms. The base is then reset, so
        // the next timeout comes about 63 s later.
        if (delta > CONNECTION_TIMEOUT) {
            mListener.onConnectionTimeout();
            // start counting towards the next connection timeout
            mStartConnectionTimestamp = SystemClock.elapsedRealtime();
        }
        // depend on connectivity state we must try to check
        // if we've got it or now.
        scheduelConnectivityDelayCheck();
    }

    /**
     * Schedule keep alive pulses.
     */
    private void scheduelKeepAlive() {
        // Removing first keeps one pending pulse, so a repeated call restarts the 3 s delay
        // instead of adding a pulse.
        mHandler.removeMessages(MESSAGE_ON_KEEP_ALIVE);
        mHandler.sendEmptyMessageDelayed(MESSAGE_ON_KEEP_ALIVE, CHEK_DELAY);
    }
    
    /**
     * Schedule the next connection timeout check.
     */
    private void scheduelConnectivityDelayCheck() {
        // Same rule as the keep-alive: at most one pending check, and each call restarts the 3 s
        // delay.
        mHandler.removeMessages(MESSAGE_CHECK_CONNECTIVITY_DELAY);
        mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_CONNECTIVITY_DELAY, CHEK_DELAY);
    }
    
    /**
     * This is "workflow cycle":
     * here we will go forward or looped
     * between enabling and connection.
     */
    private void startWorkflow() {
        // Removing before sending keeps at most one workflow message queued. Posting instead of
        // calling means retries from failure paths run later on the handler instead of recursing.
        mHandler.removeMessages(MESSAGE_START_WORKFLOW);
        mHandler.sendEmptyMessage(MESSAGE_START_WORKFLOW);
    }
    
    /**
     * Stop checking for connection timeout.
     */
    private void cancelConnectivityDelayCheck() {
        mHandler.removeMessages(MESSAGE_CHECK_CONNECTIVITY_DELAY);
    }

    // region: Actions with bluetooth
    /**
     * Handles adapter state changes: connects when bluetooth
     * is turned on, restarts the workflow when it is turned off.
     */
    private void onBtStateChanged(int state) {
        logThreadName();
        // Only STATE_ON and STATE_OFF are acted on; the turning states are ignored. STATE_ON skips
        // the enable step and goes straight to connecting.
        if (BluetoothAdapter.STATE_ON == state) {
            doWorkflowStep(STEP_CONNECT_BT);
        } else if (BluetoothAdapter.STATE_OFF == state) {
            // most likely we've been disconnected from logger
            if (mBluetoothSocket != null) {
                // onDisconnected() fires only if a socket was held, so repeated off events report
                // it once.
                onSocketLost();
            }
            startWorkflow();
        }
    }

    /**
     * We want to receive notification about bluetooth disconnected.
     */
    private void onBtDeviceDisconnected(BluetoothDevice device) {
        logThreadName();
        String deviceAddress = device.getAddress();
        // Addresses are compared as exact strings, and disconnects of any other device are
        // ignored.
        if (!TextUtils.isEmpty(deviceAddress) && deviceAddress.equals(mBluetoothAddress)) {
            if (mBluetoothSocket != null) {
                // Nulled with the close, so a second disconnect is not reported.
                onSocketLost();
            }
            startWorkflow();
        }
    }

    /**
     * The held socket's link is gone: it is closed as an unconnected socket, without
     * onBeforeDisconnect(), the listener hears of it, and the connection timeout counts again from
     * here.
     */
    private void onSocketLost() {
        mIsConnected = false;
        closeActiveSocket();
        mListener.onDisconnected();
        mStartConnectionTimestamp = SystemClock.elapsedRealtime();
        scheduelConnectivityDelayCheck();
    }
    
    /**
     * Enable bluetooth. Will show system message
     * if allowed external prompt (configuration flag)
     * and mListener also agree to enable bluetooth.
     */
    private void startBtEnabling() {
        // onBeforeEnable() is called on every pass, even when the adapter is already on and its
        // result goes unused.
        logThreadName();
        // if adapter was enabled, we should continue
        boolean canPromptUser = mListener.onBeforeEnable();
        // otherwise we should send enabling message
        if (!mBluetoothAdapter.isEnabled()) {
            // A new task flag is needed, as the activity may be started
            // from outside of an Activity context.
            if (mPromptUserForBluetooth && canPromptUser) {
                // When the user cannot be prompted, nothing is queued here. The workflow resumes
                // from a STATE_ON broadcast or from the next keep-alive pulse.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mAndroidContext.startActivity(enableBtIntent);
            }
        } else {
            doWorkflowStep(STEP_CONNECT_BT);
        }
    }
    
    /**
     * Attempt real connection to
     * target bluetooth device.
     */
    private void startConnecting() {
        logThreadName();
        // Cancel discovery because it will slow down a connection
        mBluetoothAdapter.cancelDiscovery();
        // If the previous socket could not be closed, no second socket is opened and the workflow
        // is queued to try again.
        final boolean closed = closeActiveSocket();
        if (!closed) {
            startWorkflow();
            return;
        }
        // mIsStarted is checked again before each step that touches the device, so a stop() that
        // arrives meanwhile ends this attempt.
        if (!mIsStarted) {
            // like an exit from workflow,
            return;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBluetoothAddress);
        if (!mIsStarted) {
            // like an exit from workflow,
            return;
        }
        try {
            // The flag starts as true and is flipped before use, so the first attempt uses the
            // hidden createRfcommSocket(1). Later attempts alternate: attempts 1, 3 and 5 use
            // channel 1, and attempts 2, 4 and 6 use the SPP UUID service record.
            mConnectUsingService = !mConnectUsingService;
            if (mConnectUsingService) {
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(CONNECTION_UUID);
            } else {
                // Alternate with the hidden createRfcommSocket(int) on channel 1.
                Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                m.setAccessible(true);
                mBluetoothSocket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
            }
        } catch (IOException e) {
            // A failed socket creation is retried through the workflow, and the retry uses the
            // other creation method.
            handleBtExceptionAndRestartWorkflow(e);
            return;
        } catch (NoSuchMethodException e) {
            handleBtExceptionAndRestartWorkflow(e);
            return;
        } catch (IllegalAccessException e) {
            handleBtExceptionAndRestartWorkflow(e);
            return;
        } catch (InvocationTargetException e) {
            handleBtExceptionAndRestartWorkflow(e);
            return;
        }
        if (!mIsStarted) {
            // like an exit from workflow,
            return;
        }
        // ACHTUNG: this is a blocking, potentially slow operation.
        try {
            // connect() blocks the handler's thread. Keep-alive, timeout and broadcast messages
            // wait in the queue until it returns or throws.
            mBluetoothSocket.connect();
            mIsConnected = true;
            // After a successful connect the timeout check is cancelled.
            // onCheckConnectivityDelay() also returns early while mIsConnected is true.
            cancelConnectivityDelayCheck();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to connect bluetooth socket", e);
            mLog.log(Level.SEVERE, "Failed to connect bluetooth socket", e);
            mIsConnected = false;
            // The retry is queued with no delay, so the pace of attempts is set by how long
            // connect() takes to fail.
            startWorkflow();
            return;
        }
        try {
            InputStream inputStream = mBluetoothSocket.getInputStream();
            OutputStream outputStream = mBluetoothSocket.getOutputStream();
            // The listener gets the socket's streams but the daemon keeps the socket.
            // closeActiveSocket() calls onBeforeDisconnect() before closing it.
            mListener.onConnected(inputStream, outputStream);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot acquire BT socket streams", e);
            startWorkflow();
        }
    }
    
    /**
     * Logs a socket creation failure and restarts the workflow.
     */
    private void handleBtExceptionAndRestartWorkflow(Exception e) {
        Log.e(LOG_TAG, "Failed to create bluetooth socket", e);
        mLog.log(Level.SEVERE, "Failed to create bluetooth socket", e);
        startWorkflow();
    }
    
    /**
     * Closes currently active socket.
     * @return false if closing the socket failed.
     */
    private boolean closeActiveSocket() {
        logThreadName();
        boolean retVal = false;
        // An absent or unconnected socket counts as closed: an unconnected one is closed quietly
        // and neither listener callback fires.
        if (mBluetoothSocket == null || !mIsConnected) {
            if (mBluetoothSocket != null) {
                try {
                    mBluetoothSocket.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error while closing unconnected socket.", e);
                }
                mBluetoothSocket = null;
            }
            return true;
        }
        // The listener hears this while its streams are still open.
        mListener.onBeforeDisconnect();
        try {
            mBluetoothSocket.close();
            mBluetoothSocket = null;
            mListener.onDisconnected();
            retVal = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while closing current socket.", e);
            mLog.log(Level.SEVERE, "Error while closing current socket.", e);
        } finally {
            // The flag is cleared even when close() throws, so the next call returns true at once
            // and a new socket is created.
            mIsConnected = false;
        }
        return retVal;
    }

    /**
     * Log current thread name (full). For debug purposes.
     */
    private static void logThreadName() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Current thread is: " + Thread.currentThread().getName());
        }
    }
}

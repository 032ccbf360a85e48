/*
 * Runs one BluetoothOperation per intent over an RFCOMM socket to a dongle whose address the
 * subclass supplies. onHandleIntent asks the subclass for the operation and checks that an adapter
 * exists, is enabled and has an address set. It then connects, hands the socket streams to the
 * operation and closes the socket afterwards. Connecting tries a service-record socket first and
 * falls back to a reflected channel-1 socket. Each failure calls one abstract hook, except a
 * missing operation or a close error, which are only logged.
 */
package se.galvilor.stoneridge.bluetooth;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public abstract class BluetoothService extends IntentService {
    private static final String LOG_TAG = "BluetoothService";
    private static final String SERVICE_NAME = "BluetoothService";
    /**
     * Used only by the first connection attempt; the reflection fallback connects by channel
     * number and ignores it.
     */
    private static final UUID CONNECTION_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set by loadDongleAddress during isReady and read by connectDongle, so isReady must run
     * before connecting on every intent.
     */
    private String mDongleAddress;
    /**
     * Read once when the service object is built; it is null on a device without Bluetooth, which
     * isBluetoothReady reports through onBluetoothAdapterNotAvailable.
     */
    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothService() {
        super(SERVICE_NAME);
    }

    /**
     * May return null, in which case the intent is dropped with a warning and no hook is called.
     */
    protected abstract BluetoothOperation getOperation(Intent intent);
    protected abstract String getDongleAddress();
    protected abstract void onBluetoothAdapterNotAvailable();
    protected abstract void onBluetoothIsDisabled();
    protected abstract void onDongleNotSelected();
    protected abstract void onCannotConnectDongle();
    protected abstract void onCommunicationError();

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking connect and
     * stream I/O below stay off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Thread.currentThread().setName(SERVICE_NAME);
        BluetoothOperation operation = getOperation(intent);
        // The operation is checked before any Bluetooth state, so a null operation skips even the
        // adapter checks and their hooks.
        if (operation == null) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "No operation to perform.");
            }
            return;
        }

        // isReady has already called the matching hook on failure, so this only returns.
        if (!isReady()) return;

        BluetoothSocket socket = connectDongle();

        // Null means both connection approaches failed or the address was malformed.
        if (socket == null) {
            onCannotConnectDongle();
            return;
        }

        // The finally block closes the socket on every exit, including the early return after a
        // stream error and any unchecked exception thrown by the operation.
        try {
            InputStream inputStream;
            OutputStream outputStream;
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Error connecting the dongle.", e);
                }
                onCannotConnectDongle();
                return;
            }
            operation.execute(inputStream, outputStream);
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error communicating with dongle.", e);
            }
            onCommunicationError();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Error closing bluetooth socket.", e);
                }
            }
        }
    }

    private BluetoothSocket connectDongle() {
        // Discovery is cancelled first because an ongoing scan slows down or disrupts a connection
        // attempt.
        mBluetoothAdapter.cancelDiscovery();
        BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that
            // becomes a null result, which the caller reports as onCannotConnectDongle.
            device = mBluetoothAdapter.getRemoteDevice(mDongleAddress);
        } catch (IllegalArgumentException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error connecting the dongle.", e);
            }
            return null;
        }
        return connectBluetoothSocket(device);
    }

    /**
     * Connects using one of the following approaches:
     * 1. {@link BluetoothDevice#createRfcommSocketToServiceRecord}
     * 2. Using reflection, the hidden method createRfcommSocket invoked on channel 1.
     */
    private BluetoothSocket connectBluetoothSocket(BluetoothDevice device) {
        // A null from the first attempt triggers the fallback, whether socket creation or connect
        // failed; null from both means no connection.
        BluetoothSocket socket = connectBluetoothSocketUsingServiceRecord(device);
        if (socket == null) {
            socket = connectBluetoothSocketUsingRfcommSocket(device);
        }
        return socket;
    }

    private BluetoothSocket connectBluetoothSocketUsingServiceRecord(BluetoothDevice device) {
        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(CONNECTION_UUID);
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error connecting the dongle.", e);
            }
            return null;
        }
        try {
            // A failed connect discards the socket and returns null so the caller moves on to the
            // fallback.
            socket.connect();
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error connecting the dongle.", e);
            }
            socket = null;
        }
        return socket;
    }

    private BluetoothSocket connectBluetoothSocketUsingRfcommSocket(BluetoothDevice device) {
        BluetoothSocket socket;
        try {
            // The hidden createRfcommSocket(int) is looked up by name on the device's runtime
            // class; any reflection failure below yields null.
            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            m.setAccessible(true);
            socket = (BluetoothSocket) m.invoke(device, 1);
        } catch (NoSuchMethodException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error connecting the dongle.", e);
            }
            return null;
        } catch (IllegalAccessException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error connecting the dongle.", e);
            }
            return null;
        } catch (InvocationTargetException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error connecting the dongle.", e);
            }
            return null;
        }
        try {
            socket.connect();
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Error connecting the dongle.", e);
            }
            socket = null;
        }
        return socket;
    }

    private boolean isReady() {
        // The address is read, and onDongleNotSelected may fire, only after Bluetooth is confirmed
        // present and enabled, because && short-circuits.
        return isBluetoothReady() && loadDongleAddress();
    }

    private boolean isBluetoothReady() {
        boolean isReady = true;
        // Nullness is checked before isEnabled, so at most one of the two hooks fires.
        if (mBluetoothAdapter == null) {
            onBluetoothAdapterNotAvailable();
            isReady = false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            onBluetoothIsDisabled();
            isReady = false;
        }

        return isReady;
    }

    private boolean loadDongleAddress() {
        mDongleAddress = getDongleAddress();
        // TextUtils.isEmpty treats both null and an empty address as not selected.
        boolean hasDongleAddress = !TextUtils.isEmpty(mDongleAddress);
        if (!hasDongleAddress) {
            onDongleNotSelected();
        }
        return hasDongleAddress;
    }
}

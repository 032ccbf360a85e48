/*
 * Connects to the Wearable data layer through a GoogleApiClient and turns what arrives there into
 * WearableDdsData for one listener, and into WearablePreferences for a second one. Once connected,
 * it registers for node, data and message events and asks for the connected nodes. When a peer is
 * present it reads the stored data items; when none is, it reports WearableDdsData.NULL. Later
 * data changes are decoded only while a peer is known. Messages go to a KeepAliveWatchHelper whose
 * expiry sends a local connection-lost broadcast, which this class itself receives and turns into
 * NULL. onCreate must run before any other call, and onDestroy reverses it.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.LinkedList;
import java.util.List;

import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsDataBinaryReader;
import se.galvilor.stoneridge.dds.android.wearable.WearablePreferences;

public final class DdsWearableClient implements KeepAliveWatchHelper.Listener {
    private static final String LOG_TAG = "DdsWearableClient";

    private Context mContext;
    private DdsWearableClientListener mListener;
    private DdsWearablePreferencesListener mPreferencesListener;
    private GoogleApiClient mGoogleApiClient;
    private WearableDdsDataBinaryReader mWearableDdsDataBinaryReader;
    private KeepAliveWatchHelper mKeepAliveWatchHelper;
    /**
     * Written by mNodesResultCallback from the latest connected-nodes query and read by
     * onDataChanged to choose between decoding a batch and reporting NULL. It starts false, so
     * data changes that arrive before the first node answer are reported as NULL.
     */
    private boolean mIsNodeConnected = false;
    /**
     * Receives the local connection-lost broadcast, including the one onKeepAliveExpired sends,
     * and clears the listener's data by reporting WearableDdsData.NULL.
     */
    private final DdsConnectionLostBroadcastReceiver mDdsConnectionLostBroadcastReceiver = new DdsConnectionLostBroadcastReceiver() {
        @Override
        protected void onDdsConnectionLost() {

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Dds Connection Lost notification received");
            }

            onDdsDataUpdated(WearableDdsData.NULL);
        }
    };

    /**
     * Handles the full snapshot of stored items requested after a peer is found. Any result that
     * isValid rejects is replaced by WearableDdsData.NULL rather than passed on.
     */
    private final ResultCallback<DataItemBuffer> mDataItemsResultCallback = new ResultCallback<DataItemBuffer>() {
        @Override
        public void onResult(@NonNull DataItemBuffer dataItemBuffer) {

            WearableDdsData wearableDdsData = fetchWearableDdsData(dataItemBuffer);

            if (wearableDdsData.isValid()) {
                onDdsDataUpdated(wearableDdsData);
            } else {
                onDdsDataUpdated(WearableDdsData.NULL);
            }
        }
    };

    /**
     * Each answer refreshes mIsNodeConnected. A null or empty node list means no peer, so NULL is
     * reported; otherwise all stored data items are requested and handed to
     * mDataItemsResultCallback.
     */
    private final ResultCallback<NodeApi.GetConnectedNodesResult> mNodesResultCallback = new ResultCallback<NodeApi.GetConnectedNodesResult>() {
        @Override
        public void onResult(@NonNull NodeApi.GetConnectedNodesResult getConnectedNodesResult) {

            List<Node> nodes = getConnectedNodesResult.getNodes();
            mIsNodeConnected = (nodes != null && !nodes.isEmpty());

            if (!mIsNodeConnected) {
                onDdsDataUpdated(WearableDdsData.NULL);
            } else {
                PendingResult<DataItemBuffer> pendingResult = Wearable.DataApi.getDataItems(mGoogleApiClient);
                pendingResult.setResultCallback(mDataItemsResultCallback);
            }
        }
    };

    public interface DdsWearablePreferencesListener {
        void onPreferencesChanged(WearablePreferences preferences);
    }

    public interface DdsWearableClientListener {

        void onDdsDataUpdated(WearableDdsData wearableDdsData);
    }

    /**
     * Fans one update out to every registered listener, in the order they were added. All methods
     * share the instance lock, so adds and removes wait while a dispatch is iterating. Adding the
     * same listener twice makes it receive each update twice, and one remove drops only one of
     * those entries.
     */
    public static final class CompositeDdsWearableClientListener implements DdsWearableClientListener {

        private final List<DdsWearableClientListener> mListeners = new LinkedList<>();

        public synchronized void addListener(DdsWearableClientListener listener) {
            mListeners.add(listener);
        }

        public synchronized void removeListener(DdsWearableClientListener listener) {
            mListeners.remove(listener);
        }

        public synchronized void clear() {
            mListeners.clear();
        }

        @Override
        public synchronized void onDdsDataUpdated(WearableDdsData wearableDdsData) {

            for (DdsWearableClientListener listener : mListeners) {
                listener.onDdsDataUpdated(wearableDdsData);
            }
        }
    }

    public void setPreferencesListener(DdsWearablePreferencesListener listener) {
        mPreferencesListener = listener;
    }

    public void setListener(DdsWearableClientListener listener) {
        mListener = listener;
    }

    /**
     * One instance serves both as the connection callback and, once connected, as the node, data
     * and message listener, so every Wearable event for this client lands here.
     */
    private class GoogleApiClientListener implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            DataApi.DataListener,
            NodeApi.NodeListener,
            MessageApi.MessageListener {

        @Override
        public void onConnected(Bundle bundle) {

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Google API Client was connected");
            }

            // Listeners can only be added once the client is connected. checkConnectedNodes then
            // sets mIsNodeConnected and loads the current data, so the UI gets a value without
            // waiting for a change.
            Wearable.NodeApi.addListener(mGoogleApiClient, this);
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            Wearable.MessageApi.addListener(mGoogleApiClient, this);

            checkConnectedNodes();
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Connection to Google API client was suspended");
            }

            // Suspension and failure both report NULL, so the UI stops showing data that can no
            // longer be refreshed.
            onDdsDataUpdated(WearableDdsData.NULL);
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.e(LOG_TAG, "Google API Client connection failed");
            onDdsDataUpdated(WearableDdsData.NULL);
        }

        @Override
        public void onDataChanged(final DataEventBuffer dataEventBuffer) {

            // Without a connected peer, changes are reported as NULL. A batch with no "/sr-dds"
            // item, for example one holding only preferences, leaves the data as it is.
            if (mIsNodeConnected) {
                WearableDdsData wearableDdsData = fetchWearableDdsData(dataEventBuffer);
                if (wearableDdsData != null) {
                    onDdsDataUpdated(wearableDdsData);
                }
            } else {
                onDdsDataUpdated(WearableDdsData.NULL);
            }
        }

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onMessageReceived");
            }

            // Every message is passed on; the helper ignores every path except the keep-alive
            // path.
            mKeepAliveWatchHelper.onMessageReceived(messageEvent);
        }

        @Override
        public void onPeerConnected(Node node) {
            // Peer changes re-run the full node query instead of using the node passed in, so
            // mIsNodeConnected reflects whether any peer remains after a disconnect.
            checkConnectedNodes();
        }

        @Override
        public void onPeerDisconnected(Node node) {
            checkConnectedNodes();
        }
    }

    /**
     * Must run on a thread with a Looper, because the keep-alive checks are posted to the caller's
     * Looper.
     */
    public void onCreate(Context context) {
        DdsConnectionLostBroadcastReceiver.registerBroadcastReceiver(context, mDdsConnectionLostBroadcastReceiver);
        mContext = context;
        mWearableDdsDataBinaryReader = new WearableDdsDataBinaryReader();

        mKeepAliveWatchHelper = new KeepAliveWatchHelper(Looper.myLooper());
        mKeepAliveWatchHelper.setListener(this);
        mKeepAliveWatchHelper.onCreate();

        GoogleApiClientListener googleApiClientListener = new GoogleApiClientListener();
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(googleApiClientListener)
                .addOnConnectionFailedListener(googleApiClientListener)
                .build();

        // connect returns at once; the outcome arrives later in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    public void onDestroy() {
        // Reverses onCreate. The helper's listener is cleared before the helper's onDestroy, so
        // the notify that onDestroy performs does not send a connection-lost broadcast.
        DdsConnectionLostBroadcastReceiver.unregisterBroadcastReceiver(mContext, mDdsConnectionLostBroadcastReceiver);

        mGoogleApiClient.disconnect();
        mWearableDdsDataBinaryReader.close();
        mWearableDdsDataBinaryReader = null;

        mKeepAliveWatchHelper.setListener(null);
        mKeepAliveWatchHelper.onDestroy();
    }

    /**
     * Reads mListener once into a local, so a concurrent setListener(null) between the check and
     * the call cannot cause a null dereference. With no listener set, for example while the
     * activity is paused, the update is dropped.
     */
    private void onDdsDataUpdated(WearableDdsData wearableDdsData) {

        DdsWearableClientListener listener = mListener;
        if (listener != null) {
            listener.onDdsDataUpdated(wearableDdsData);
        }
    }

    private void checkConnectedNodes() {

        PendingResult<NodeApi.GetConnectedNodesResult> getConnectedNodesResultPendingResult = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
        getConnectedNodesResultPendingResult.setResultCallback(mNodesResultCallback);
    }

    /**
     * Freezes the events into a list before releasing the buffer, because buffer entries can't be
     * used after release. Only TYPE_CHANGED events count. Preferences items met before the data
     * item go to the preferences listener as they are found, but the scan returns at the first
     * DDS_DATA_PATH item, so a preferences item after it in the same batch is not reported.
     * Returns null, not NULL, when the batch holds no data item.
     */
    private WearableDdsData fetchWearableDdsData(DataEventBuffer dataEventBuffer) {
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEventBuffer);
        dataEventBuffer.release();

        for (DataEvent event : events) {

            if (event.getType() != DataEvent.TYPE_CHANGED) {
                continue;
            }

            DataItem item = event.getDataItem();
            String path = item.getUri().getPath();

            if (WearableDdsData.DDS_DATA_PATH.equals(path)) {

                byte[] data = item.getData();

                return getWearableDdsData(data);

            } else if (WearablePreferences.DDS_PREFERENCES_PATH.equals(path)) {
                onPreferencesChanged(item);
            }
        }

        return null;
    }

    private void onPreferencesChanged(DataItem item) {

        DdsWearablePreferencesListener listener = mPreferencesListener;
        if(listener != null) {
            listener.onPreferencesChanged(new WearablePreferences(item));
        }
    }

    /**
     * Null or empty bytes map to NULL. Otherwise a new object is filled by the shared binary
     * reader, so each update yields a fresh instance.
     */
    private WearableDdsData getWearableDdsData(byte[] data) {

        if (data == null || data.length == 0) {
            return WearableDdsData.NULL;
        }

        WearableDdsData wearableDdsData = new WearableDdsData();
        mWearableDdsDataBinaryReader.read(wearableDdsData, data);

        return wearableDdsData;
    }

    /**
     * The same scan over stored items as the event version, with three differences: there are no
     * event types to filter, preferences items are ignored, and NULL is returned when no data item
     * exists.
     */
    private WearableDdsData fetchWearableDdsData(DataItemBuffer dataItemBuffer) {
        List<DataItem> items = FreezableUtils.freezeIterable(dataItemBuffer);
        dataItemBuffer.release();

        for (DataItem item : items) {

            String path = item.getUri().getPath();

            if (WearableDdsData.DDS_DATA_PATH.equals(path)) {

                byte[] data = item.getData();

                return getWearableDdsData(data);
            }
        }

        return WearableDdsData.NULL;
    }

    /**
     * Sends the broadcast through LocalBroadcastManager. It reaches
     * mDdsConnectionLostBroadcastReceiver in this class and any other receiver registered for that
     * action in the app.
     */
    @Override
    public void onKeepAliveExpired() {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onKeepAliveExpired");
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(DdsConnectionLostBroadcastReceiver.BROADCAST_ACTION_DDS_CONNECTION_LOST));
    }
}

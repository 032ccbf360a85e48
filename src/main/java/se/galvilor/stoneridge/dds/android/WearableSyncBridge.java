/*
 * Mirrors the domain model to connected wearable nodes through the Google Play services Wearable
 * API. It serializes the model into one fixed-size byte buffer that backs a single urgent
 * PutDataRequest, and publishes that request as a data item. sync is the entry point for each
 * model change: when the client is connected it refills and sends the buffer, and when it is not
 * it reconnects at most once per retry window. Separately, a handler loop runs every few seconds
 * and, while connected, sends an empty keep-alive message to every connected node. connect creates
 * the writer that sync and disconnect use, so it must run first.
 */
package se.galvilor.stoneridge.dds.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsDataBinaryWriter;

/**
 * Implements a bridge between the {@link DomainModel} meant to run on the
 * phone, and the wearable. Any updates to the {@link DomainModel} should be
 * explicitly synced using {@link #sync()}. 
 */
public class WearableSyncBridge implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, NodeApi.NodeListener {
    private static final String LOG_TAG = "WearableSyncBridge";

    /**
     * Keep-alive period in milliseconds. The loop reschedules itself at this interval whether or
     * not the client is connected.
     */
    private static final int KEEP_ALIVE_DELAY = 5000;
    
    /**
     * Created without a looper argument, so it posts to the thread that constructs the bridge, and
     * that thread must have a Looper.
     */
    private final Handler mKeepAliveHandler = new Handler();

    private final GoogleApiClient mGoogleApiClient;
    private final DomainModel mDomainModel;
    /**
     * Built once for the DDS data path and passed to every putDataItem call. It is marked urgent
     * so the item is delivered without the usual batching delay.
     */
    private final PutDataRequest mPutDataRequest;
    /**
     * Reusable holder that each sync fills from the domain model before serializing it.
     */
    private final WearableDdsData wearableDdsData = new WearableDdsData();
    private WearableDdsDataBinaryWriter mWearableDdsDataWriter;
    
    /**
     * Minimum wait between reconnect attempts from sync, measured from mLastRetryTimestamp, which
     * connect stamps. Example: after a connect at 0 ms, a disconnected sync at 310000 ms
     * reconnects because 310000 > 300000, while one at exactly 300000 ms does not.
     */
    private static final int RETRY_DELAY = 300000;  // Five minutes
    private long mLastRetryTimestamp = 0;

    /**
     * Initializes a new wearable sync bridge
     * 
     * @param pContext
     *            Any Android context. Used to initialize the
     *            {@link GoogleApiClient}
     * @param pDomainModel
     *            {@link DomainModel} instance to read synch data from
     */
    public WearableSyncBridge(final Context pContext, final DomainModel pDomainModel) {

        // The bridge receives its own connection success and failure callbacks; connect only
        // starts the asynchronous connection.
        mGoogleApiClient = new GoogleApiClient.Builder(pContext).addApi(Wearable.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        mDomainModel = pDomainModel;

        mPutDataRequest = PutDataRequest.create(WearableDdsData.DDS_DATA_PATH);
        // mPutDataRequestBuffer is declared further down, but as a field initializer it is already
        // allocated when this constructor body runs.
        mPutDataRequest.setData(mPutDataRequestBuffer);
        mPutDataRequest.setUrgent();
    }

    /**
     * Connects to the Google API client and starts sending keep-alive
     * messages to the wearable.
     */
    public void connect() {
        // A new writer is created on each connect, and disconnect closes and clears it.
        mWearableDdsDataWriter = new WearableDdsDataBinaryWriter();
        mGoogleApiClient.connect();
        // Stamps this attempt so that sync waits a full RETRY_DELAY before trying again.
        mLastRetryTimestamp = System.currentTimeMillis();
        scheduleKeepAliveMessage();
    }

    /**
     * Stops sending keep-alive messages and disconnects from the Google API
     * client.
     */
    public void disconnect() {
        // The loop is cancelled first so it stops querying nodes on a client that is being
        // disconnected.
        cancelKeepAliveMessage();
        mGoogleApiClient.disconnect();
        mWearableDdsDataWriter.close();
        mWearableDdsDataWriter = null;
    }

    /**
     * Clones the domain model to the wearable
     */
    public synchronized void sync() {
        // While disconnected nothing is written, so the buffer keeps the last serialized state
        // until the connection returns.
        if (mGoogleApiClient.isConnected()) {
            mDomainModel.fillWearableDdsData(wearableDdsData);
            
            mWearableDdsDataWriter.write(wearableDdsData,
                    mPutDataRequestBuffer);
            sendDataToWearable();
        } else if (System.currentTimeMillis() - mLastRetryTimestamp > RETRY_DELAY) {
            connect();
        }
    }

    private void scheduleKeepAliveMessage() {
        mKeepAliveHandler.postDelayed(mKeepAliveCallback, KEEP_ALIVE_DELAY);
    }

    private void cancelKeepAliveMessage() {
        mKeepAliveHandler.removeCallbacks(mKeepAliveCallback);
    }

    /**
     * Checks isConnected again because the client may have disconnected while the node query was
     * pending. It then sends a zero-length message on the keep-alive path to each returned node
     * and ignores the send results.
     */
    private final ResultCallback<NodeApi.GetConnectedNodesResult> mGetConnectedNodesCallback = new ResultCallback<NodeApi.GetConnectedNodesResult>() {
        @Override
        public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Sending KA...");
            }
            if (mGoogleApiClient.isConnected()) {
                List<Node> nodes = getConnectedNodesResult.getNodes();
                for (Node node : nodes) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Sending KA to " + node.getId());
                    }
                    Wearable.MessageApi
                            .sendMessage(mGoogleApiClient, node.getId(),
                                    WearableDdsData.DDS_KEEP_ALIVE_PATH,
                                    new byte[0]);
                }
            }
        }
    };

    /**
     * Reposts itself unconditionally, so the loop keeps running while disconnected and ends only
     * through cancelKeepAliveMessage.
     */
    private final Runnable mKeepAliveCallback = new Runnable() {
        @Override
        public void run() {
            if (mGoogleApiClient.isConnected()) {
                Wearable.NodeApi
                        .getConnectedNodes(mGoogleApiClient).setResultCallback(
                                mGetConnectedNodesCallback);
            }
            scheduleKeepAliveMessage();
        }
    };
    
    /**
     * Only logs failures. Nothing is retried here; the next sync, connection or peer event sends
     * the data again.
     */
    private final ResultCallback<DataApi.DataItemResult> resultCallback = new ResultCallback<DataApi.DataItemResult>() {
        @Override
        public void onResult(DataApi.DataItemResult dataItemResult) {
            Status status = dataItemResult.getStatus();
            if (!status.isSuccess()) {
                Log.e(LOG_TAG, "Failed to send data to wearable. Status code: " + status.getStatusCode());
            }
        }
    };
    
    /**
     * Sized to the serialized form of WearableDdsData; each sync overwrites it in place through
     * the writer.
     */
    private final byte[] mPutDataRequestBuffer = new byte[WearableDdsData.SERIALIZED_SIZE];
    
    private void sendDataToWearable() {
        Wearable.DataApi.putDataItem(mGoogleApiClient, mPutDataRequest).setResultCallback(resultCallback);
    }

    /**
     * Starts listening for nodes joining and pushes the request right away, so the wearable gets
     * the latest buffer contents without waiting for the next sync.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Google API Client was connected");
        }
        Wearable.NodeApi.addListener(mGoogleApiClient, this);
        sendDataToWearable();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Connection to Google API client was suspended");
        }
        Wearable.NodeApi.removeListener(mGoogleApiClient, this);
    }

    /**
     * No reconnect is attempted here; sync retries once RETRY_DELAY has passed since the last
     * connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(LOG_TAG, "Google API Client connection failed");
        Wearable.NodeApi.removeListener(mGoogleApiClient, this);
    }

    @Override
    public void onPeerConnected(Node node) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Connection to a Wearable Node");
        }
        // A node that has just joined gets the current data at once.
        sendDataToWearable();
    }

    @Override
    public void onPeerDisconnected(Node node) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Disconnection from a Wearable Node");
        }
    }
}

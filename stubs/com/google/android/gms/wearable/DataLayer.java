// Stand-in for Google Play Services (not available here): the wearable data layer of phone and
// watch in one process. It stores the data items by path, hands puts to every data listener,
// messages to every message listener and live WearableListenerService, and lists one peer node
// while the peer is connected. Every callback is posted to the main looper.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataLayer implements DataApi, MessageApi, NodeApi {
    static final DataLayer INSTANCE = new DataLayer();

    private static final String PEER_ID = "loopback-peer";
    private static final int STATUS_NOT_CONNECTED = 4;

    private static Handler sHandler;
    private static final Map<String, DataItem> sItems = new LinkedHashMap<>();
    private static final List<Registration<DataListener>> sDataListeners = new ArrayList<>();
    private static final List<Registration<MessageListener>> sMessageListeners = new ArrayList<>();
    private static final List<Registration<NodeListener>> sNodeListeners = new ArrayList<>();
    private static final List<WearableListenerService> sServices = new ArrayList<>();
    private static boolean sPeerConnected = true;

    private DataLayer() {
    }

    /** Test hook: forgets every item, listener and service, and connects the peer again. */
    public static synchronized void reset() {
        sItems.clear();
        sDataListeners.clear();
        sMessageListeners.clear();
        sNodeListeners.clear();
        sServices.clear();
        sPeerConnected = true;
    }

    /** Test hook: connects or disconnects the peer device and tells the node listeners. */
    public static synchronized void setPeerConnected(boolean connected) {
        sPeerConnected = connected;
        final Node peer = new Node(PEER_ID);
        for (final Registration<NodeListener> registration : sNodeListeners) {
            post(registration.client, new Runnable() {
                @Override
                public void run() {
                    if (sPeerConnected) {
                        registration.listener.onPeerConnected(peer);
                    } else {
                        registration.listener.onPeerDisconnected(peer);
                    }
                }
            });
        }
    }

    /** Runs the task on the main looper, unless the token's client disconnects first. */
    public static synchronized void post(Object token, Runnable task) {
        if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper()) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.postAtTime(task, token, SystemClock.uptimeMillis());
    }

    /** Drops the client's listeners and its undelivered callbacks. */
    public static synchronized void disconnect(GoogleApiClient client) {
        if (sHandler != null) {
            sHandler.removeCallbacksAndMessages(client);
        }
        removeAll(sDataListeners, client, null);
        removeAll(sMessageListeners, client, null);
        removeAll(sNodeListeners, client, null);
    }

    static synchronized void addService(WearableListenerService service) {
        sServices.add(service);
    }

    static synchronized void removeService(WearableListenerService service) {
        sServices.remove(service);
        if (sHandler != null) {
            sHandler.removeCallbacksAndMessages(service);
        }
    }

    @Override
    public synchronized PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) {
            return new Result<DataItemResult>(client, new ItemResult(new Status(STATUS_NOT_CONNECTED)));
        }
        byte[] data = request.getData();
        DataItem item = new DataItem(Uri.parse("wear://" + PEER_ID + request.getPath()),
                data == null ? null : data.clone());
        sItems.put(request.getPath(), item);
        for (final Registration<DataListener> registration : sDataListeners) {
            final DataEventBuffer events = new DataEventBuffer(
                    Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
            post(registration.client, new Runnable() {
                @Override
                public void run() {
                    registration.listener.onDataChanged(events);
                }
            });
        }
        return new Result<DataItemResult>(client, new ItemResult(new Status(0)));
    }

    @Override
    public synchronized PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        return new Result<>(client, new DataItemBuffer(new ArrayList<>(sItems.values())));
    }

    @Override
    public synchronized void addListener(GoogleApiClient client, DataListener listener) {
        sDataListeners.add(new Registration<>(client, listener));
    }

    @Override
    public synchronized void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        // The nodeId and data arguments are ignored: every message listener and registered service
        // gets an event that carries the path only, while the library sends the bytes to the named
        // node alone.
        final MessageEvent event = new MessageEvent(path);
        for (final Registration<MessageListener> registration : sMessageListeners) {
            post(registration.client, new Runnable() {
                @Override
                public void run() {
                    registration.listener.onMessageReceived(event);
                }
            });
        }
        for (final WearableListenerService service : sServices) {
            post(service, new Runnable() {
                @Override
                public void run() {
                    service.onMessageReceived(event);
                }
            });
        }
    }

    @Override
    public synchronized void addListener(GoogleApiClient client, MessageListener listener) {
        sMessageListeners.add(new Registration<>(client, listener));
    }

    @Override
    public synchronized PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = new ArrayList<>();
        if (sPeerConnected) {
            nodes.add(new Node(PEER_ID));
        }
        return new Result<GetConnectedNodesResult>(client, new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }
        });
    }

    @Override
    public synchronized void addListener(GoogleApiClient client, NodeListener listener) {
        sNodeListeners.add(new Registration<>(client, listener));
    }

    /** A client that is not connected has no listeners; removing one is then a no-op. */
    @Override
    public synchronized void removeListener(GoogleApiClient client, NodeListener listener) {
        removeAll(sNodeListeners, client, listener);
    }

    private static <L> void removeAll(List<Registration<L>> registrations, GoogleApiClient client, L listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration<L> registration = registrations.get(i);
            if (registration.client == client && (listener == null || registration.listener == listener)) {
                registrations.remove(i);
            }
        }
    }

    private static final class Registration<L> {
        final GoogleApiClient client;
        final L listener;

        Registration(GoogleApiClient client, L listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    private static final class ItemResult implements DataItemResult {
        private final Status mStatus;

        ItemResult(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    private static final class Result<R> implements PendingResult<R> {
        private final GoogleApiClient mClient;
        private final R mResult;

        Result(GoogleApiClient client, R result) {
            mClient = client;
            mResult = result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            post(mClient, new Runnable() {
                @Override
                public void run() {
                    callback.onResult(mResult);
                }
            });
        }
    }
}

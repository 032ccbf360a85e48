// Stand-in for Google Play Services (not available here): the connected peer devices, served by
// the in-process DataLayer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

public interface NodeApi {
    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

    /**
     * Returns void, unlike Play Services, where it returns PendingResult<Status>.
     */
    void addListener(GoogleApiClient client, NodeListener listener);

    void removeListener(GoogleApiClient client, NodeListener listener);

    interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    interface NodeListener {
        void onPeerConnected(Node node);

        void onPeerDisconnected(Node node);
    }
}

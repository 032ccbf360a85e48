// Stand-in for Google Play Services (not available here): a client of the in-process wearable
// data layer (com.google.android.gms.wearable.DataLayer). Connecting succeeds, as the data layer
// is always there; callbacks arrive on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.DataLayer;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mConnectionCallbacks = builder.mConnectionCallbacks;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        DataLayer.post(this, new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /** Drops this client's listeners and its undelivered callbacks. */
    public void disconnect() {
        mConnected = false;
        mConnecting = false;
        DataLayer.disconnect(this);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The api is ignored here; the library connects only the APIs added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped, since connecting never fails in this stub; the library reports
         * failures to it.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

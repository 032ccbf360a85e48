// Stand-in for Google Play Services (not available here): a result of the in-process data layer
// that is handed to its callback on the main looper.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
    void setResultCallback(ResultCallback<? super R> callback);
}

/*
 * Holds a single boolean preference and moves it between SharedPreferences, the in-memory field
 * and a Wearable data item. Both stores use the same key and the same default of false, so a value
 * written to one is read back unchanged from the other. Changes made through the setter persist
 * only after save, and reach the wearable only after sendToWearable.
 */
package se.galvilor.stoneridge.dds.android.wearable;

import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class WearablePreferences
{
    /**
     * The data item path written by sendToWearable. The DataItem constructor does not check an
     * item's path, so callers must pass an item taken from this path.
     */
    public static final String DDS_PREFERENCES_PATH = "/dds/prefs";

    public static final String PREFERENCE_VIBRATE_ON_REST_FULFILLED = "WEAR_PREF_VIBRATE_ON_REST_END";
    public static final boolean DEFAULT_VIBRATE_ON_REST_FULFILLED = false;

    private boolean mVibrateOnRestFulfilled;

    public WearablePreferences(SharedPreferences sharedPreferences)
    {
        mVibrateOnRestFulfilled = sharedPreferences.getBoolean(PREFERENCE_VIBRATE_ON_REST_FULFILLED,
                DEFAULT_VIBRATE_ON_REST_FULFILLED);
    }

    /**
     * A missing key yields DEFAULT_VIBRATE_ON_REST_FULFILLED, which is false.
     */
    public WearablePreferences(DataItem dataItem)
    {
        mVibrateOnRestFulfilled = DataMapItem.fromDataItem(dataItem).getDataMap()
                .getBoolean(PREFERENCE_VIBRATE_ON_REST_FULFILLED, DEFAULT_VIBRATE_ON_REST_FULFILLED);
    }

    public void setVibrateOnRestFulfilled(boolean vibrateOnRestFulfilled)
    {
        mVibrateOnRestFulfilled = vibrateOnRestFulfilled;
    }

    public boolean vibrateOnRestFulfilled()
    {
        return mVibrateOnRestFulfilled;
    }

    public void save(SharedPreferences sharedPreferences)
    {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // it gives no success result.
        sharedPreferences.edit()
                .putBoolean(PREFERENCE_VIBRATE_ON_REST_FULFILLED, mVibrateOnRestFulfilled)
                .apply();
    }

    public void sendToWearable(GoogleApiClient googleApiClient,
                               final OnPreferenceUpdateFailedCallback onPreferenceUpdateFailedCallback)
    {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(DDS_PREFERENCES_PATH);
        putDataMapReq.getDataMap().putBoolean(PREFERENCE_VIBRATE_ON_REST_FULFILLED, vibrateOnRestFulfilled());
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

        // Asynchronous: the method returns before the item is stored, and the callback below runs
        // once the data layer reports a result.
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, putDataReq);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>()
        {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult)
            {
                // Only failure is reported. Success is silent, and a null callback means failures
                // are dropped.
                if (!dataItemResult.getStatus().isSuccess() && onPreferenceUpdateFailedCallback != null)
                {
                    onPreferenceUpdateFailedCallback.onPreferenceUpdateFailed();
                }
            }
        });
    }

    public interface OnPreferenceUpdateFailedCallback
    {
        void onPreferenceUpdateFailed();
    }
}

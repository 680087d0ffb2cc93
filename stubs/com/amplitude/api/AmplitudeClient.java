/*
 * Stand-in for the Amplitude Android SDK's client (com.amplitude.api.AmplitudeClient). No
 * analytics server exists here: once initialised with an API key, the client writes each event
 * with its properties and time to the device log instead of uploading it.
 */
package com.amplitude.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AmplitudeClient {
    private static final String TAG = "Amplitude";

    private String mApiKey;

    public synchronized AmplitudeClient initialize(Context context, String apiKey) {
        if (context != null && apiKey != null && !apiKey.isEmpty()) {
            mApiKey = apiKey;
        }
        return this;
    }

    /** Events logged before initialize, or without a type, are dropped. */
    public synchronized void logEvent(String eventType, JSONObject eventProperties) {
        if (mApiKey == null || eventType == null || eventType.isEmpty()) {
            return;
        }
        Log.d(TAG, System.currentTimeMillis() + " " + eventType + " "
                + (eventProperties == null ? "{}" : eventProperties.toString()));
    }
}

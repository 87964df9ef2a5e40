/*
 * Stand-in for the Amplitude analytics client, an outside service that is not rebuilt here. It
 * sends nothing: each logged event is written to the Android log under the tag "Amplitude", with
 * its JSON properties.
 */
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Amplitude {
    private static final Amplitude INSTANCE = new Amplitude();

    public static Amplitude getInstance() {
        return INSTANCE;
    }

    public Amplitude initialize(Context context, String apiKey) {
        return this;
    }

    public Amplitude enableForegroundTracking(Application application) {
        return this;
    }

    public void setServerUrl(String serverUrl) {
    }

    public void logEvent(String eventType) {
        Log.i("Amplitude", eventType);
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        Log.i("Amplitude", eventType + " " + eventProperties);
    }
}

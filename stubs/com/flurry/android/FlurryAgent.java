// Stand-in for the Flurry analytics SDK (FlurryAgent), a remote analytics service: it only writes
// what it is given to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "Session started");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "Session ended");
    }

    public static void onPageView() {
        Log.i(TAG, "Page view");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "User: " + userId);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "Event: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "Event: " + eventId + " " + parameters);
    }
}

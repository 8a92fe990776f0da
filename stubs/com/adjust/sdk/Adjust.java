// Stand-in for the Adjust SDK (the served 5.0.1 lacks setExternalDeviceIdInDelay). Events before
// initSdk are dropped; the session that initSdk starts and each tracked event are written to the
// log (tag "Adjust") in place of the upload, and an event whose deduplication id was seen before is
// counted once.
package com.adjust.sdk;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Adjust {

    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static String externalDeviceId;
    private static final Set<String> deduplicationIds = new HashSet<>();

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "session app=" + config.appToken + " " + config.environment);
    }

    public static void setExternalDeviceIdInDelay(String id) {
        externalDeviceId = id;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            return;
        }
        if (event.deduplicationId != null && !deduplicationIds.add(event.deduplicationId)) {
            Log.i(TAG, "event " + event.token + " already counted for " + event.deduplicationId);
            return;
        }
        Log.i(TAG, "event " + event.token
                + " revenue=" + event.revenue + " " + event.currency
                + " product=" + event.productId + " order=" + event.orderId
                + " callback=" + event.callbackParameters
                + " app=" + config.appToken + " " + config.environment
                + " device=" + externalDeviceId);
    }
}

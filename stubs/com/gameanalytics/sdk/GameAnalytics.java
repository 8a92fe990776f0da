// Stand-in for the GameAnalytics SDK (no registry serves it). It keeps its configuration (build,
// user id, the available values of custom dimension 01); events before initialize are dropped,
// and after it each design and business event is written to the log (tag "GameAnalytics") with
// its fields, in place of the upload, as is the session that initialize starts.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GameAnalytics {

    private static final String TAG = "GameAnalytics";

    private static boolean infoLog;
    private static boolean verboseLog;
    private static boolean initialized;
    private static String build;
    private static String userId;
    private static String gameKey;
    private static List<String> availableDimensions01 = Arrays.asList();
    private static String dimension01;

    public static void setEnabledInfoLog(boolean enabled) {
        infoLog = enabled;
    }

    public static void setEnabledVerboseLog(boolean enabled) {
        verboseLog = enabled;
    }

    public static void configureBuild(String gameBuild) {
        build = gameBuild;
    }

    public static void configureUserId(String id) {
        userId = id;
    }

    public static void configureAvailableCustomDimensions01(String[] values) {
        availableDimensions01 = Arrays.asList(values.clone());
    }

    public static void setCustomDimension01(String value) {
        if (!availableDimensions01.contains(value)) {
            Log.w(TAG, "custom dimension 01 refused, not available: " + value);
            return;
        }
        dimension01 = value;
    }

    public static void initialize(Activity activity, String key, String secretKey) {
        gameKey = key;
        initialized = true;
        record("session start game=" + gameKey);
    }

    public static void addDesignEvent(String eventId, Map<String, Object> fields) {
        record("design " + eventId + " fields=" + fields);
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId,
                                        String cartType, String receipt) {
        record("business " + currency + " " + amount + " " + itemType + ":" + itemId
                + " cart=" + cartType + " receipt=" + receipt);
    }

    private static void record(String event) {
        if (!initialized) {
            return;
        }
        Log.i(TAG, event + " user=" + userId + " build=" + build + " dimension01=" + dimension01);
    }
}

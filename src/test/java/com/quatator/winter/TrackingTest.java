/*
 * Drives the started app through its bridge calls and checks what reaches the tracker classes
 * under stubs and a local ErrorLogServer. GameAnalytics appends the current user, build and
 * dimension 01 to each line it logs, and Adjust appends the external device id, so user ids and
 * custom values are read back from those lines. The last test calls SDKLog without startApp to
 * check which levels reach the Android log.
 */
package com.quatator.winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Log;

import com.quatator.yssdk.R;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.util.SDKLog;

import errorlog.ErrorLogServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** User ids, game events and error uploads, as the trackers and the error-log server get them. */
public class TrackingTest extends AppTest {

    /**
     * The event value is a JSON text held inside a string, so it is parsed a second time: its
     * level 3 shows up as the design fields {level=3} and as the Adjust callback parameters.
     */
    private static final String LOGIN_EVENT = "{\"eventKey\":\"af_login\",\"eventValue\":\"{\\\"level\\\":3}\"}";

    @Test
    public void userIdReachesAdsAndTrackers() throws Exception {
        startApp();
        activity.SetUserID("u-42");
        // Lets queued work run before the event that should carry the new id is sent.
        idle();
        activity.sdkAppsFlyerEvent(LOGIN_EVENT);

        assertTrue(log("GameAnalytics", Log.INFO).toString().contains("user=u-42"));
        assertTrue(log("Adjust", Log.INFO).toString().contains("device=u-42"));

        activity.sdkSetCustomUserId("u-43");
        // GameAnalytics keeps a dimension 01 value only if it is in its configured list, so
        // dimension01=20000 also shows that 20000 is one of the available values.
        YSSDK.getInstance().setCustomValue("20000");
        activity.sdkAppsFlyerEvent(LOGIN_EVENT);
        assertTrue(log("GameAnalytics", Log.INFO).toString().contains("user=u-43 build=1.5.2 dimension01=20000"));
    }

    @Test
    public void gameEventReachesTheTrackers() throws Exception {
        startApp();
        activity.sdkAppsFlyerEvent(LOGIN_EVENT);
        activity.sdkAdjustEvent("{\"token\":\"abc\"}");
        activity.sdkAdjustRevenueEvent("{\"token\":\"abc\"}");

        // Index 1 skips the first GameAnalytics line, the session start that initialize records.
        assertTrue(log("GameAnalytics", Log.INFO).get(1).startsWith("design af_login fields={level=3}"));
        // Two lines: the session that initSdk logs and the af_login event; the token-only calls on
        // the two lines above add no line.
        assertEquals(2, log("Adjust", Log.INFO).size());
        assertTrue(log("Adjust", Log.INFO).get(1).startsWith("event imvp80 revenue=null null product=null order=null callback={level=3}"));
    }

    @Test
    public void eventWithABadValueReachesGameAnalyticsOnly() throws Exception {
        startApp();
        activity.sdkAppsFlyerEvent("{\"eventKey\":\"boss_down\",\"eventValue\":\"not json\"}");
        // A value that is not JSON leaves empty design fields, and Adjust logs nothing past its
        // session line.
        assertTrue(log("GameAnalytics", Log.INFO).get(1).startsWith("design boss_down fields={}"));
        assertEquals(1, log("Adjust", Log.INFO).size());
    }

    @Test
    public void eachDistinctErrorIsUploadedOnceWithTheDeviceAndDebugPrefixes() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        String url = RuntimeEnvironment.getApplication().getString(R.string.sdk_error_report_url);
        // The server listens on the port of the configured report URL and writes what it receives
        // to the autoflushing stream that the assertions read.
        ErrorLogServer server = new ErrorLogServer(android.net.Uri.parse(url).getPort(), new PrintStream(received, true));
        try {
            startApp();
            activity.sdkSetDebugPrefix("[qa]");
            idle();
            SDKLog.error(SDKLog.TAG, "boss fight desync");
            SDKLog.exception(SDKLog.TAG, "boss fight desync");
            SDKLog.exception(SDKLog.TAG, "save failed");

            // Uploads arrive later, so the test waits for the last message before it reads all the
            // received lines.
            assertTrue(await(() -> received.toString().contains("content=[a1b2][qa]save failed")));
            String lines = received.toString();
            // The content of each upload is prefixed first with the Android id and then with the
            // debug prefix: a1b2 and [qa] give [a1b2][qa].
            assertTrue(lines.contains("error log: clientid=winterus content=[a1b2][qa]boss fight desync"));
            // The same text sent through error and through exception is received only once.
            assertEquals(lines.indexOf("boss fight desync"), lines.lastIndexOf("boss fight desync"));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void onlyErrorsAndExceptionsAreLoggedUnlessInDebugMode() throws Exception {
        SDKLog.info(SDKLog.TAG, "info line");
        SDKLog.debug(SDKLog.TAG, "debug line");
        SDKLog.warning(SDKLog.TAG, "warning line");
        SDKLog.error(SDKLog.TAG, "error line");
        // Without debug mode only the error line is logged under SDKLog.TAG.
        assertEquals("[error line]", ShadowLog.getLogsForTag(SDKLog.TAG).stream().map(i -> i.msg).toList().toString());

        YSSDK.getInstance().setDebugInfo(true);
        SDKLog.info(SDKLog.TAG, "info line");
        assertTrue(log(SDKLog.TAG, Log.INFO).contains("info line"));
        // Turning debug mode off again hides the lower levels once more.
        YSSDK.getInstance().setDebugInfo(false);
        SDKLog.warning(SDKLog.TAG, "warning line");
        assertFalse(log(SDKLog.TAG, Log.WARN).contains("warning line"));
    }
}

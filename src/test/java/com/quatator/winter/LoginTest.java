/*
 * Tests login and logout through the bridge. Each sign-in screen is answered with receiveResult,
 * and the outcome is read from the game's last NativeCallBack for that action. Tests that need
 * other login types configure them through YSSDK.initSDKConfig before startApp, because the launch
 * reads that configuration. A Facebook login whose screen is never answered does not count as
 * logged in: an empty logout then sends no callback, while a logout naming LT_Facebook still
 * answers code 0.
 */
package com.quatator.winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.quatator.yssdk.YSSDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Login and logout through the bridge, with the sign-in screens answering as here. */
public class LoginTest extends AppTest {

    @Test
    public void facebookLoginCancelledOnItsScreenReachesTheGame() throws Exception {
        startApp();
        // The bridge posts the login, so the Facebook screen only starts after idle.
        activity.sdkFacebookLogin("{}");
        idle();

        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), screen.intent.getComponent().getClassName());
        // Cancelling the Facebook screen reaches the game as Code 1 with the Message "Cancel".
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);

        JSONObject result = new JSONObject(lastCallBack("Login"));
        assertEquals(1, result.getInt("Code"));
        assertEquals("Cancel", result.getString("Message"));
    }

    @Test
    public void googleLoginThatFailsOnItsScreenReachesTheGameAsCode10() throws Exception {
        startApp();
        activity.sdkGoogleLogin("{}");
        idle();

        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The Google screen is started for result under this request code, which routes its answer
        // back to the login.
        assertEquals(9901, screen.requestCode);
        // A cancelled result with no data reaches the game as Code 10.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);

        assertEquals(10, new JSONObject(lastCallBack("Login")).getInt("Code"));
    }

    @Test
    public void googleSignInAccountReachesTheGameAndLogoutOfAllSignsItOut() throws Exception {
        startApp();
        activity.sdkGoogleLogin("{}");
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The id, token and email given here are the values the Login callback must carry back as
        // Id, AcessToken and Email.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-17", "id-token", "player@example.com", "Player",
                null, null, null, System.currentTimeMillis() / 1000 + 3600, "obfuscated", new HashSet<>());
        // The result intent holds the account and a success status under the extra keys the
        // sign-in result is read from.
        Intent signedIn = new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, signedIn);

        JSONObject result = new JSONObject(lastCallBack("Login"));
        assertEquals(0, result.getInt("Code"));
        assertEquals("g-17", result.getString("Id"));
        assertEquals("player@example.com", result.getString("Email"));
        assertEquals("id-token", result.getString("AcessToken"));
        assertEquals("LT_Google", result.getString("LoginType"));

        // Empty: every provider that is logged in logs out.
        activity.sdkLogout("");
        // Logout answers from an SDK thread, so await polls for up to five seconds.
        assertTrue(await(() -> lastCallBack("Logout") != null));
    }

    @Test
    public void otherConfiguredLoginTypesKeepTheRequestAndAnswerNothing() throws Exception {
        // Three configured types; each accepts the request, yet none answers the game.
        YSSDK.getInstance().initSDKConfig(Arrays.asList("LT_GoogleCM", "LT_Twitter", "LT_QooApp"), Collections.emptyList());
        startApp();
        for (String type : new String[] {"LT_GoogleCM", "LT_Twitter", "LT_QooApp"}) {
            YSSDK.getInstance().startLogin(type, "{}");
        }
        idle();
        assertNull(lastCallBack("Login"));
    }

    @Test
    public void logoutReachesTheGameAndForgetsTheServiceUser() throws Exception {
        startApp();
        // Sets the service user p-9 so the logout below can be seen to clear it.
        activity.sdkSetUserInfo("{\"PlayerId\":\"p-9\",\"ExtInfo\":\"vip\"}");
        activity.sdkFacebookLogin("{}");
        idle();

        activity.sdkLogout("LT_Facebook");
        idle();

        // Naming LT_Facebook answers Code 0 even though its sign-in screen was never answered.
        assertEquals(0, new JSONObject(lastCallBack("Logout")).getInt("Code"));
        activity.sdkHelp("{\"Title\":\"Help\",\"Uri\":\"game://help\",\"SourceTitle\":\"Settings\",\"ExtInfo\":\"\"}");
        // After logout, the help session reports the user as anonymous instead of p-9.
        assertTrue(log("Unicorn", Log.INFO).toString().contains("user=anonymous"));
    }

    @Test
    public void vkWithoutItsLibraryLeavesTheLaterTypesWorking() throws Exception {
        // LT_VK comes first, so this checks that its failure at start does not stop LT_Facebook
        // after it.
        YSSDK.getInstance().initSDKConfig(Arrays.asList("LT_VK", "LT_Facebook"), Collections.emptyList());
        startApp();
        // The error text includes its leading space exactly as logged.
        assertTrue(log("YSSDK", Log.ERROR).contains(" Valid login type: LT_VK"));

        activity.sdkFacebookLogin("{}");
        idle();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loginRoutingTakesOnlyConfiguredTypes() throws Exception {
        startApp();
        // A known type that is not configured logs the same error and starts nothing.
        YSSDK.getInstance().startLogin("LT_Huawei", "{}");
        assertTrue(log("YSSDK", Log.ERROR).contains(" Valid login type: LT_Huawei"));
        // A name that is no login type throws instead of logging.
        assertThrows(IllegalArgumentException.class, () -> YSSDK.getInstance().startLogin("LT_Nobody", "{}"));
        assertNull(lastCallBack("Login"));
    }

    @Test
    public void logoutOfAnEmptyOrUnknownTypeLogsOutOnlyLoggedInProviders() throws Exception {
        startApp();
        activity.sdkFacebookLogin("{}");
        idle();
        // Clears the log so that only the logout calls below are checked.
        ShadowLog.clear();

        activity.sdkLogout("");
        activity.sdkLogout("LT_Nobody");
        idle();

        // The Facebook screen was never answered, so no provider is logged in and neither logout
        // sends a callback.
        assertNull(lastCallBack("Logout"));
        assertTrue(log("YSSDK", Log.ERROR).contains("YSSDK logout type:->LT_Nobody"));
    }
}

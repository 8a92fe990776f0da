/*
 * Drives UnityPlayerActivity's bridge methods the way the game calls them, then checks the effects
 * through Robolectric shadows: started intents, values the methods return, and the Unity log tag.
 * Each test launches through AppTest.startApp. Any bridge call that posts to the main thread is
 * followed by idle or await before asserting. Where the activity reads the package manager, the
 * test seeds the shadow package manager first, for example with a share target, the install
 * permission, signatures or disk stats. The Unity tag is split by priority: game() reads INFO for
 * what reached the game, and engine() reads DEBUG for what reached the UnityPlayer.
 */
package com.quatator.winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** The activity's bridge calls that the game makes outside login, payment, ads and tracking. */
public class BridgeTest extends AppTest {

    /**
     * The application id under test; the settings, market, store-page and file-provider URIs below
     * are all expected to embed it.
     */
    private static final String PACKAGE = "com.coregames.duskofdragons";

    @Test
    public void shareTextOpensAChooserWithTheTitle() throws Exception {
        startApp();
        // Registers an activity for plain-text ACTION_SEND, so the package manager reports a share
        // target for the intent the activity builds.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);

        // The JSON title must surface as the chooser's EXTRA_TITLE and the content as EXTRA_TEXT
        // of the wrapped send intent.
        activity.sdkShareText("{\"title\":\"Invite friends\",\"content\":\"Join my guild\"}");
        // The share is posted to the main thread, so nothing is started until the looper runs.
        idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Invite friends", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // A chooser carries the real send intent inside it under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join my guild", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void installApkAsksForTheUnknownSourcesSettingThenInstallsThroughTheFileProvider() throws Exception {
        startApp();
        // The file must exist and lie under getFilesDir, a directory the provider's paths cover,
        // unlike the /proc path in the next test.
        File apk = new File(activity.getFilesDir(), "update.apk");
        apk.createNewFile();
        // With installs not allowed, the activity has to send the user to the unknown-sources
        // setting before it can install.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        activity.InstallApk(apk.getPath());

        // The setting is started for result, so its answer comes back through the activity's
        // result handling.
        ShadowActivity.IntentForResult setting = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.intent.getAction());
        assertEquals("package:" + PACKAGE, setting.intent.getDataString());

        // The user allows installs and goes back, so the settings screen answers cancelled.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result code stays cancelled here, just as in the next test. Only the permission
        // differs, and here it leads to the install, so the outcome follows the re-checked
        // permission and not the result code.
        shadowOf(activity).receiveResult(setting.intent, Activity.RESULT_CANCELED, null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Worked example: the authority is PACKAGE plus ".YSFileProvider", and getFilesDir maps to
        // the "files" segment, so filesDir/update.apk becomes this URI.
        assertEquals("content://" + PACKAGE + ".YSFileProvider/files/update.apk", install.getDataString());
        // The installer must be granted read access to open a content URI owned by this app.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkErrorsReachTheGameAsCode1000() throws Exception {
        startApp();
        // The user leaves the unknown-sources setting without allowing installs.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The file is never created; with installs still refused, the permission check fails
        // before the path matters.
        activity.InstallApk(new File(activity.getFilesDir(), "update.apk").getPath());
        ShadowActivity.IntentForResult setting = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(setting.intent, Activity.RESULT_CANCELED, null);
        // A refused permission reaches the game as an Error callback with code 1000.
        assertTrue(lastError().contains("\"code\":1000"));

        // A file that the provider's paths do not cover.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Clearing both the started intents and the log ensures that the asserts below see only
        // the /proc attempt.
        shadowOf(activity).clearNextStartedActivities();
        ShadowLog.clear();
        activity.InstallApk("/proc/update.apk");
        assertTrue(lastError().contains("\"code\":1000"));
        // No install intent may be started when the provider cannot map the path.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Error callbacks use a lowercase "action" key, which lastCallBack's "Action" match would
     * miss, so this reads the last game message directly. An empty log fails with an index error
     * rather than an assertion.
     */
    private static String lastError() {
        List<String> messages = game();
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("GameMain.NativeCallBack {\"action\":\"Error\""));
        return last;
    }

    @Test
    public void storeCallsOpenThePlayStore() throws Exception {
        startApp();
        // Given a store package, the review intent is a market URI restricted to that package.
        activity.ShowStoreReview("com.android.vending");
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + PACKAGE, review.getDataString());
        assertEquals("com.android.vending", review.getPackage());

        // startLinkStore answers "1" at once but posts the intent, hence the idle before reading
        // it.
        assertEquals("1", activity.startLinkStore(""));
        idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, page.getDataString());
        assertEquals("com.android.vending", page.getPackage());

        // Without the Play Store the in-app review flow ends in an error, which the SDK logs.
        activity.openGameStore("");
        // The in-app review answers from another thread, so await polls the YSSDK error log for up
        // to five seconds.
        assertTrue(await(() -> log("YSSDK", android.util.Log.ERROR).toString().contains("Google review errorCode")));
    }

    @Test
    public void infoGettersDescribeThisBuild() throws Exception {
        startApp();
        // Seeds the package's signature so that GetSignature has a value; the getter must return
        // the same hex string given here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                new Signature[] {new Signature("3082abcd")};
        // The arguments are 100 blocks in total, 20 free and 10 available. The expected 10 × 4096
        // = 40960 shows that GetFreeDiskSpace multiplies the available count, not the free count,
        // by the shadow's 4096-byte block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);

        assertEquals("winterus", activity.GetClientID(""));
        assertEquals("10000", activity.GetMedia(""));
        assertEquals("https://gameapi.example", activity.GetMainURL(""));
        assertEquals("DISTRIBUTION", activity.GetRunMode(""));
        assertEquals("release", activity.GetVersionType(""));
        assertEquals(String.valueOf(10 * 4096L), activity.GetFreeDiskSpace(""));
        assertEquals("", activity.GetQAConfig(""));
        assertEquals("1050200", activity.GetVersionCode(""));
        assertEquals("1.5.2", activity.GetVersionName(""));
        assertEquals("3082abcd", activity.GetSignature(""));
        assertEquals("", activity.GetNetworkState(""));
        assertEquals("", activity.sdkGetChannelID(""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clipboardUrlAndPicture() throws Exception {
        startApp();
        activity.copyStr("guild-42");
        // The copied text round-trips through the system clipboard.
        assertEquals("guild-42", activity.pasteStr());

        activity.OpenURL("https://gameapi.example/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://gameapi.example/news", view.getDataString());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // SharePicture answers 1 for bytes that decode as an image and 0 for bytes that do not.
        assertEquals(1, activity.SharePicture(png.toByteArray()));
        assertEquals(0, activity.SharePicture("not a picture".getBytes()));
    }

    @Test
    public void deepLinkOnlyForTheGameHostReachesTheGame() throws Exception {
        startApp();
        // newIntent delivers the intent to the running activity; a VIEW link on the game host is
        // forwarded whole as GameMain.OpenView.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gameapi.example/invite?code=7")));
        assertTrue(game().contains("GameMain.OpenView https://gameapi.example/invite?code=7"));

        // Clears the log so the negative check below sees only the following three intents.
        ShadowLog.clear();
        // A different host, a www subdomain of the game host, and a non-VIEW intent: none of them
        // may reach the game.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/invite?code=7")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gameapi.example/invite")));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertFalse(game().toString().contains("OpenView"));
    }

    @Test
    public void lifecycleAndInputReachTheUnityPlayer() throws Exception {
        startApp();
        controller.pause().resume();
        activity.onWindowFocusChanged(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // A moderate trim must not forward lowMemory; the critical trim on the next line must.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(engine().contains("engine lowMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // Ending the lifecycle yields the engine pause, stop and destroy calls expected below.
        controller.pause().stop().destroy();

        List<String> engine = engine();
        for (String call : new String[] {"engine start", "engine resume", "engine pause", "engine windowFocusChanged false",
                "engine lowMemory", "engine stop", "engine destroy"}) {
            assertTrue(call + " in " + engine, engine.contains(call));
        }
        // Injected events are matched by the prefix of their toString, since the rest of it holds
        // times that vary between runs.
        assertTrue(engine.toString().contains("engine injectEvent KeyEvent { action=ACTION_DOWN, keyCode=" + KeyEvent.KEYCODE_BACK));
        assertTrue(engine.toString().contains("engine injectEvent MotionEvent { action=ACTION_DOWN"));
    }

    private static List<String> engine() {
        return log("Unity", android.util.Log.DEBUG);
    }
}

package com.quatator.winter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.util.Log;

import com.quatator.yssdk.YSLoginSDK;
import com.quatator.yssdk.YSPaySDK;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.util.LOGLEVEL;
import com.quatator.yssdk.util.SDKLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app under Robolectric as Android runs it. The SDK's singletons and the stand-ins keep
 * static state that outlives a test in Robolectric's shared class loader, so each test ends by
 * resetting it, before the next test's application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    /**
     * Starts the app as Android does: the manifest's content providers, then the activity that the
     * package's launcher intent names.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        for (ProviderInfo provider : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launcher).setup();
    }

    @SuppressWarnings("unchecked")
    protected void startApp() throws Exception {
        controller = (ActivityController<UnityPlayerActivity>) launch();
        activity = controller.get();
    }

    /** Runs what the bridge calls posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most five seconds, as SDK threads answer. */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The messages logged under a tag at a priority, in order. */
    protected static List<String> log(String tag, int priority) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == priority) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** What the game received through UnityPlayer.UnitySendMessage, in order. */
    protected static List<String> game() {
        return log("Unity", Log.INFO);
    }

    /** The last NativeCallBack that the game received with this action, or null. */
    protected static String lastCallBack(String action) {
        String found = null;
        for (String message : game()) {
            if (message.startsWith("GameMain.NativeCallBack ") && message.contains("\"Action\":\"" + action + "\"")) {
                found = message.substring("GameMain.NativeCallBack ".length());
            }
        }
        return found;
    }

    @After
    public void resetProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[] {YSSDK.class, YSLoginSDK.class, YSPaySDK.class,
                GoogleMobileAdsConsentManager.class}) {
            setStatic(singleton, "instance", null);
        }
        SDKLog.loglevel = LOGLEVEL.LT_Error;
        setStatic(SDKLog.class, "uploadPrefix", "");
        ((Collection<?>) getStatic(SDKLog.class, "uploadedMessageList")).clear();
        setStatic(com.adjust.sdk.Adjust.class, "config", null);
        setStatic(com.adjust.sdk.Adjust.class, "externalDeviceId", null);
        ((Collection<?>) getStatic(com.adjust.sdk.Adjust.class, "deduplicationIds")).clear();
        setStatic(com.gameanalytics.sdk.GameAnalytics.class, "initialized", false);
        setStatic(com.gameanalytics.sdk.GameAnalytics.class, "userId", null);
        setStatic(com.gameanalytics.sdk.GameAnalytics.class, "dimension01", null);
        for (String field : new String[] {"options", "language", "area", "userInfo"}) {
            setStatic(com.qiyukf.unicorn.api.Unicorn.class, field, null);
        }
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

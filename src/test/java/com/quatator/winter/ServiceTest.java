/*
 * Covers customer-service sessions opened by sdkHelp, the permission handler WinterApplication
 * puts into the service SDK's options, and the foreground service. Sessions are read from the
 * Unicorn INFO log, which holds one entry from start (index 0) before any session line. Permission
 * tests call the handler directly with the activity, then check toasts, dialogs, the stored denial
 * counter and any started settings intent.
 */
package com.quatator.winter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;
import com.quatator.yssdk.YSSDK;
import com.unity3d.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Customer service, its permission requests, and the foreground service. */
public class ServiceTest extends AppTest {

    /**
     * Carries all four fields sdkHelp needs; the test that sends only two shows that a partial
     * request opens no session.
     */
    private static final String HELP = "{\"Title\":\"Support\",\"Uri\":\"game://shop\",\"SourceTitle\":\"Shop\",\"ExtInfo\":\"order o-1\"}";

    @Test
    public void helpOpensAServiceSessionForTheUserInTheirLanguage() throws Exception {
        startApp();
        activity.sdkSetLanguage("{\"Language\":\"en\",\"Area\":\"US\",\"TemplateID\":\"6612\"}");
        activity.sdkSetUserInfo("{\"PlayerId\":\"p-9\",\"ExtInfo\":\"vip\"}");
        activity.sdkHelp(HELP);

        // Worked example: the Title; the Uri, SourceTitle and ExtInfo as source; PlayerId and its
        // ExtInfo as user; Language and Area joined as en_US; and the TemplateID, all in one
        // session line after the start entry.
        assertEquals("service session: title=Support source=game://shop Shop order o-1 user=p-9 vip language=en_US template=6612",
                log("Unicorn", Log.INFO).get(1));
    }

    @Test
    public void helpWithoutEveryFieldOpensNothing() throws Exception {
        startApp();
        activity.sdkHelp("{\"Title\":\"Support\",\"Uri\":\"game://shop\"}");
        // Only the entry logged at start remains, so no session was opened.
        assertEquals(1, log("Unicorn", Log.INFO).size());
    }

    private UnicornEventBase<RequestPermissionEventEntry> permissionHandler() {
        // options() caches its result, so this is the same handler that Unicorn.config received
        // when the application started.
        return ((WinterApplication) activity.getApplication()).options().requestPermissionEvent;
    }

    private static AlertDialog latestDialog() {
        // Returns null when no dialog has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        // Requires a shown dialog; with none, the lookup throws instead of failing an assertion.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void permissionRequestShowsAToastForNotificationsElseAConfirmDialog() throws Exception {
        startApp();
        List<RequestPermissionEventEntry> confirmed = new ArrayList<>();
        RequestPermissionEventEntry camera = new RequestPermissionEventEntry(1, Collections.singletonList(Manifest.permission.CAMERA));

        // A notification request is answered with a toast alone: no dialog, and no confirmation,
        // since the list ends up holding only the camera entry.
        permissionHandler().onEvent(new RequestPermissionEventEntry(10, Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS)),
                activity, confirmed::add);
        assertEquals(activity.getString(R.string.notification_bar_permission), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        permissionHandler().onEvent(camera, activity, confirmed::add);
        // A camera request opens a confirm dialog that shows the storage_permission text.
        assertEquals(activity.getString(R.string.storage_permission), dialogMessage());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is delivered through the main thread, so it only lands in the list
        // after idle.
        idle();
        assertEquals(Collections.singletonList(camera), confirmed);
    }

    @Test
    public void fourthDenialOffersTheAppSettings() throws Exception {
        startApp();
        RequestPermissionEventEntry camera = new RequestPermissionEventEntry(1, Collections.singletonList(Manifest.permission.CAMERA));
        // While the system still offers to ask, denials are counted before the settings are
        // offered.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        for (int denial = 1; denial <= 3; denial++) {
            assertTrue(permissionHandler().onDenyEvent(activity, camera));
            // Each denial raises the counter stored under "storage_permission", kept as a string,
            // and shows a toast instead of a dialog.
            assertEquals(String.valueOf(denial), YSSDK.getInstance().getPreferences("storage_permission"));
            assertEquals(activity.getString(R.string.reject_storage_permission), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
        }
        assertTrue(permissionHandler().onDenyEvent(activity, camera));
        assertEquals("4", YSSDK.getInstance().getPreferences("storage_permission"));
        // The fourth denial, with the counter at 4, switches to the dialog that offers the app
        // settings.
        assertEquals(activity.getString(R.string.no_storage_permission), dialogMessage());

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming opens this app's details page in the system settings.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.coregames.duskofdragons", settings.getDataString());
    }

    @Test
    public void denialWhenTheSystemNoLongerAsksOffersTheAppSettingsAtOnce() throws Exception {
        startApp();
        RequestPermissionEventEntry camera = new RequestPermissionEventEntry(1, Collections.singletonList(Manifest.permission.CAMERA));
        // With the system no longer offering to ask, the settings dialog appears on the second
        // denial instead of the fourth.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        permissionHandler().onDenyEvent(activity, camera);
        assertNull(ShadowDialog.getLatestDialog());
        permissionHandler().onDenyEvent(activity, camera);
        assertEquals(activity.getString(R.string.no_storage_permission), dialogMessage());
    }

    @Test
    public void foregroundServicePostsANotificationThatOpensTheGame() throws Exception {
        // The service is created and started on its own, with no app launch, and must go to the
        // foreground right away.
        WinterForegroundService service = Robolectric.setupService(WinterForegroundService.class);

        assertEquals(123, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.getSmallIcon());
        // The notification's pending intent must be immutable and must open the game's activity.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
    }
}

/*
 * Robolectric tests of how MainActivity starts and reacts, checked from the outside: the texts on
 * its screen, overlay windows, started services and activity requests. Each test sets the overlay
 * permission through ShadowSettings before launching, and reads the screen through TvScreen. The
 * tests cover the permission request and its answer, the maintenance broadcasts and the rollback
 * driven by the "update" preferences.
 */
package com.alsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Myglobal.myGlobalVariables;
import dorlabex.Config;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Strings that no code names are not pinned in R.java: look them up by name.
    private String string(String name) {
        // The id is resolved at run time; an unknown name gives id 0 and getString throws, which
        // fails the test.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private static String screen(Activity activity) {
        return TvScreen.texts(activity.findViewById(android.R.id.content));
    }

    private MainActivity launch(boolean overlayAllowed) {
        // Set before setupActivity because the activity checks the permission during its start-up
        // lifecycle.
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startWithOverlayPermissionShowsMainScreenAndStartsMessageService() {
        MainActivity activity = launch(true);

        assertEquals("on", myGlobalVariables.getInstance().getPower());
        assertEquals(string("app_name"), screen(activity));
        // getNextStartedService removes the intent from the queue, so later assertions only see
        // later starts.
        assertEquals(MessageService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void overlayPermissionAnswerShowsOverlayAndStartsServiceOnlyWhenGranted() {
        MainActivity refused = launch(false);
        ShadowActivity.IntentForResult ask = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // The activity asks for the overlay permission with request code 1234 and starts no
        // service until it is granted.
        assertEquals(1234, ask.requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // A cancelled answer leaves no overlay and still starts no service.
        assertTrue(TvScreen.overlays().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        MainActivity granted = launch(false);
        // The setting changes before the result arrives, as when the user grants the permission on
        // the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(granted).receiveResult(
                shadowOf(granted).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Once granted, a confirmation overlay with the service_active text appears and
        // MessageService is started.
        assertEquals(string("service_active"), TvScreen.texts(TvScreen.overlays().get(0)));
        assertEquals(MessageService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Advancing the main-looper clock by 3 s shows that the confirmation overlay is gone
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(TvScreen.overlays().isEmpty());
    }

    @Test
    public void maintenanceBroadcastsSwitchTheScreen() {
        MainActivity activity = launch(true);

        app.sendBroadcast(new Intent("ACTION_MAINTENANCE").setPackage(app.getPackageName()));
        // Broadcasts are delivered through the main looper, so it must be idled before checking
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // startsWith, because the maintenance screen may show more text after its title.
        assertTrue(screen(activity).startsWith(string("maintenance_title")));

        app.sendBroadcast(new Intent("ACTION_MAINTENANCE_OFF").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string("app_name"), screen(activity));
    }

    @Test
    public void rollbackInstallsPreviousVersionOnceUnlessServerVersionRuns() {
        SharedPreferences prefs = app.getSharedPreferences("update", Activity.MODE_PRIVATE);
        // commit() writes synchronously, so the values exist before launch. Previous version 1.1
        // and server version 1.3 with a different running build trigger the rollback.
        prefs.edit().putString("previousVersion", "1.1").putString("serverLatestVersion", "1.3").commit();

        MainActivity rolledBack = launch(true);
        Intent ota = shadowOf(app).getNextStartedService();
        assertEquals(OtaUpdateService.class.getName(), ota.getComponent().getClassName());
        // The APK name comes from the version with dots turned into underscores: "1.1" gives
        // alsavik_tv_1_1.apk.
        assertEquals(Config.FILE_LIEN_URL + "tv_apk/alsavik_tv_1_1.apk", ota.getStringExtra("apkUrl"));
        assertEquals("1.1", ota.getStringExtra("latestVersion"));
        // During the rollback the screen shows no text.
        assertEquals("", screen(rolledBack));
        // Only the OTA service starts; MessageService does not.
        assertNull(shadowOf(app).getNextStartedService());
        // Both keys are cleared, so the rollback happens only once.
        assertTrue(prefs.getAll().isEmpty());

        prefs.edit().putString("previousVersion", "1.1")
                .putString("serverLatestVersion", BuildConfig.VERSION_NAME).commit();
        MainActivity current = launch(true);
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(string("app_name"), screen(current));
    }
}

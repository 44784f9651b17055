/*
 * A JUnit entry point, not a check. It launches MainActivity under Robolectric and, for
 * tv.minutes, plays the user and the system around it, printing each change in French. Each pass
 * of the loop grants any pending permission request and starts queued services. It then prints
 * launched activities, screen changes, overlays added or removed, and new download requests. The
 * main-looper clock advances about as fast as real time.
 */
package com.alsavik.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start, not a test: does the TV's part for the app under Robolectric and prints what the TV
 * shows. Run by the README's command, with note_tv.url and note_tv.iconnect naming stubs/server.js;
 * tv.minutes (default 10) sets how long the TV stays on.
 */
@RunWith(RobolectricTestRunner.class)
public class TvLauncher {

    /**
     * One controller per service class name, so a repeated start reuses the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so the server always sees the same TV.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-salon");
        // Starts without the permission, so the activity's request path runs and the loop answers
        // it.
        ShadowSettings.setCanDrawOverlays(false);
        // Launched with the package's launch intent, as from the home screen.
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));

        String screen = null;
        List<View> overlays = new ArrayList<>();
        int downloadsSeen = 0;
        // Long.getLong reads a system property; the default of 10 gives 10 × 60 000 = 600 000 ms.
        long end = System.currentTimeMillis() + Long.getLong("tv.minutes", 10) * 60_000;
        while (System.currentTimeMillis() < end) {
            // Each permission request is answered by granting it: the setting first, then
            // RESULT_OK.
            ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
            if (ask != null) {
                System.out.println("TV> l'utilisateur accorde : " + ask.intent.getAction());
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
            }
            // Drains the queue of started services.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) start(i);
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("TV> activité lancée : " + i);
            }
            String now = TvScreen.texts(activity.findViewById(android.R.id.content));
            // Prints only on change; the assignment inside records the new text.
            if (!now.equals(screen)) System.out.println("TV> écran : " + (screen = now));
            List<View> shown = TvScreen.overlays();
            for (View v : shown) {
                // contains() compares views by identity here, so a replaced overlay counts as
                // removed and its replacement as added.
                if (!overlays.contains(v)) System.out.println("TV> overlay affiché : " + TvScreen.texts(v));
            }
            for (View v : overlays) {
                if (!shown.contains(v)) System.out.println("TV> overlay retiré : " + TvScreen.texts(v));
            }
            overlays = shown;
            // downloadsSeen is the number already printed, so each request appears once.
            for (; downloadsSeen < downloads.getRequestCount(); downloadsSeen++) {
                ShadowDownloadManager.ShadowRequest r = shadowOf(downloads.getRequest(downloadsSeen));
                System.out.println("TV> téléchargement : " + r.getUri() + " -> " + r.getDestination());
            }
            // The real sleep lets socket and HTTP threads run. idleFor then moves the main clock
            // by the same 100 ms, so delays such as the overlay's 10 s timer pass at roughly real
            // speed.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** As the system does: one instance a service, created on its first start. */
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        System.out.println("TV> service démarré : " + name);
        // The first start builds and creates the service; later starts only deliver a new command.
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, 1);
        // A service that stopped itself is destroyed and forgotten, so its next start creates a
        // fresh instance.
        if (shadowOf(service.get()).isStoppedBySelf()) services.remove(name).destroy();
    }
}

/*
 * On creation the activity marks the power state "on" and reads two version strings saved under
 * "update" preferences. If both exist and the running version differs from the server's latest, it
 * clears them, asks OtaUpdateService to fetch the previous version's APK, and stops before
 * building any UI. Otherwise it shows the main layout and registers two receivers that switch
 * between the maintenance and main layouts. It starts MessageService right away when overlay
 * drawing is already allowed; if not, it first asks for that permission. After the permission is
 * granted, a three-second banner appears before the service starts.
 */
package com.alsavik.tv;

import Myglobal.myGlobalVariables;
import dorlabex.Config;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import io.socket.client.Socket;

public class MainActivity extends AppCompatActivity {

    private static final int REQ_OVERLAY = 1234;
    private WindowManager windowManager;
    private View overlayView;
    private boolean receiversRegistered;
    /**
     * Read once when the activity object is built, so an id set on the holder afterwards is not
     * seen through this field.
     */
    String tvId = myGlobalVariables.getInstance().getTvId();

    /**
     * Fetched once at construction, before this activity's onCreate runs.
     */
    Socket socket = MessageService.getSocket();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MAIN", "MainActivity lancée !");
        // Set before the rollback check, so the power state reads "on" even when onCreate returns
        // early.
        myGlobalVariables.getInstance().setPower("on");


        SharedPreferences prefs = getSharedPreferences("update", MODE_PRIVATE);

        // Both values are null when nothing has stored them, and the whole rollback block is then
        // skipped.
        String previousVersion = prefs.getString("previousVersion", null);
        String serverLatestVersion = prefs.getString("serverLatestVersion", null);

        Log.d("MAIN", "serverLatestVersion : " + serverLatestVersion);

// ✅ Cas normal : rollback seulement si versions distinctes
        if (previousVersion != null && serverLatestVersion != null) {
            // Example: previousVersion "1.1", serverLatestVersion "1.3", VERSION_NAME "1.2"
            // differ, so a rollback to 1.1 starts. Removing both keys first means the next launch
            // finds them null and does not repeat it.
            if (!BuildConfig.VERSION_NAME.equals(serverLatestVersion)) {
                prefs.edit().remove("previousVersion").remove("serverLatestVersion").apply();
                triggerRollback(previousVersion);
                // Returning skips the layout, the receivers and the service start, so
                // receiversRegistered stays false.
                return;
            } else {
                // Si versions identiques → rollback inutile
                prefs.edit().remove("previousVersion").apply();
                // The versions match, so both keys are only cleared.
                prefs.edit().remove("serverLatestVersion").apply();
            }
        }




    // Si on arrive ici sans rollback (anciennes versions ou versions identiques)

        setContentView(R.layout.activity_main);

        // Receivers maintenance
        registerReceiver(
                maintenanceReceiver,
                new IntentFilter("ACTION_MAINTENANCE"),
                RECEIVER_NOT_EXPORTED
        );

        registerReceiver(
                maintenanceOffReceiver,
                new IntentFilter("ACTION_MAINTENANCE_OFF"),
                RECEIVER_NOT_EXPORTED
        );
        // onDestroy unregisters only when this flag is true.
        receiversRegistered = true;


        // Without the permission, the settings screen for this package opens, and the service
        // start waits for onActivityResult.
        if (!Settings.canDrawOverlays(this)) {

            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())
            );
            startActivityForResult(intent, REQ_OVERLAY);

        } else {

            // On this path no banner is shown; only the service starts.
            startMessageService();
        }


    }

    private void triggerRollback(String version) {

        // Dots become underscores, so "1.1" gives a file name ending in "_1_1.apk".
        String safeVersion = version.replace(".", "_");
        String rollbackUrl =
                Config.FILE_LIEN_URL + "tv_apk/alsavik_tv_" + safeVersion + ".apk";

        // OtaUpdateService télécharge l'APK, le vérifie et ouvre l'installateur
        startService(new Intent(this, OtaUpdateService.class)
                .putExtra("apkUrl", rollbackUrl).putExtra("latestVersion", version));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the permission itself is checked again.
        if (requestCode == REQ_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                Log.d("MAIN", "Permission overlay accordée après retour");
                showServiceActiveOverlay();
                startMessageService();
            } else {
                Log.d("MAIN", "Permission overlay refusée");
            }
        }
    }

    private void showServiceActiveOverlay() {
        // A second call while the banner is still showing adds no second view.
        if (overlayView != null) return; // déjà affiché

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_service_active, null);

        // TYPE_APPLICATION_OVERLAY draws above other apps. FLAG_NOT_FOCUSABLE and
        // FLAG_NOT_TOUCH_MODAL let keys and touches outside the banner reach the windows below it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // This offset counts down from the top edge because the gravity is TOP.
        params.y = 80; // marge depuis le haut

        windowManager.addView(overlayView, params);

        // After 3000 ms on the main thread the banner is removed, and nulling overlayView lets a
        // later call show it again.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (overlayView != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        }, 3000);
    }

    private void startMessageService() {
        Intent service = new Intent(this, MessageService.class);
        startService(service);
    }

    /**
     * Registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach it.
     */
    private final android.content.BroadcastReceiver maintenanceReceiver =
            new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showMaintenanceScreen();
                }
            };

    private final android.content.BroadcastReceiver maintenanceOffReceiver =
            new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    hideMaintenanceScreen();
                }
            };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Receivers are not registered when onCreate left early for a rollback
        if (receiversRegistered) {
            unregisterReceiver(maintenanceReceiver);
            unregisterReceiver(maintenanceOffReceiver);
            receiversRegistered = false;
        }
    }

    private void showMaintenanceScreen() {
        // Replacing the content view drops the current hierarchy, and hideMaintenanceScreen
        // inflates activity_main again.
        setContentView(R.layout.screen_maintenance);
    }

    private void hideMaintenanceScreen() {
        setContentView(R.layout.activity_main);
    }

    private void downloadApk(String url) {
        // The file goes to the public Downloads folder under one fixed name, and a notification
        // stays visible while it downloads.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("Téléchargement de la mise à jour");
        request.setDescription("Téléchargement en cours…");
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE
        );
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "alsavik_tv_update.apk"
        );
        DownloadManager dm =
                (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The system download service does the transfer asynchronously, and the id returned here
        // is not kept.
        dm.enqueue(request);
    }



}

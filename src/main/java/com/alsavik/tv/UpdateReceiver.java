/*
 * Listens for the silent-update action. It stores the advertised version and the currently running
 * version name in the "update" preferences, then starts OtaUpdateService with the same URL and
 * version extras. Validation of the URL is left to the service.
 */
package com.alsavik.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Every other action is logged and dropped, including a null action.
        if (!"ACTION_SILENT_UPDATE".equals(action)) {
            Log.d("UPDATE_RECEIVER", "Action ignorée : " + action);
            return;
        }

        // Récupère URL + version
        String apkUrl = intent.getStringExtra("apkUrl");
        String latestVersion = intent.getStringExtra("latestVersion");

        Log.d("UPDATE_RECEIVER", "Mise à jour reçue : " + apkUrl);
        Log.d("UPDATE_RECEIVER", "Version reçue : " + latestVersion);

        // Stocke la dernière version disponible dans les prefs
        SharedPreferences prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE);
        // A null version removes serverLatestVersion, because putString with null acts like remove.
        prefs.edit().putString("serverLatestVersion", latestVersion)
                .putString("previousVersion", BuildConfig.VERSION_NAME).apply();

        // Lance le service OTA
        Intent serviceIntent = new Intent(context, OtaUpdateService.class);
        serviceIntent.putExtra("apkUrl", apkUrl);
        serviceIntent.putExtra("latestVersion", latestVersion);

        Log.d("UPDATE_RECEIVER", "Démarrage du service OTA…");

        // The service gets both extras even when they are null, and it stops itself if the URL is
        // missing.
        context.startService(serviceIntent);
    }
}

/*
 * Runs a self-update of the app. A start intent gives an APK URL and a version; the server is told
 * about the version, and DownloadManager fetches the APK into the app's external downloads folder.
 * A receiver, registered after the enqueue, waits for the completion broadcast that carries
 * downloadId. installDownloadedApk then checks that the file has this app's package name and
 * signatures before it hands the file to the system installer through a FileProvider URI.
 * latestVersion carries the version from the start call to the later install step, and the
 * receiver stays registered until onDestroy.
 */
package com.alsavik.tv;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dorlabex.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

public class OtaUpdateService extends Service {

    /**
     * Set from every start intent and read again when the install step notifies the server, so a
     * later start call overwrites the version that the install step reports.
     */
    private String latestVersion;

    /**
     * Stays -1 until the first enqueue. The receiver acts only on a broadcast with this id, so a
     * second start call replaces it and the completion of the earlier download is then ignored.
     */
    private long downloadId = -1;

    // ---------------------------------------------------------
    //  RECEIVE APK DOWNLOAD COMPLETION
    // ---------------------------------------------------------
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No download status is read here. The install step relies on the file being there and
            // passing the signature check.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) {
                Log.d("APK UPDATE", "Téléchargement terminé, installation…");
                installDownloadedApk(context);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service restarted by the system gets a null intent, so it stops here instead of
        // staying idle.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String apkUrl = intent.getStringExtra("apkUrl");
        latestVersion = intent.getStringExtra("latestVersion");

        if (apkUrl != null && !apkUrl.trim().isEmpty() &&
                (apkUrl.startsWith("http://") || apkUrl.startsWith("https://"))) {

            // Notifie le serveur PHP
            notifyServerUpdate(latestVersion);

            // Lancer le téléchargement du nouvel APK
            lancerTelechargement(this, apkUrl);

        } else {
            Log.e("OTA", "URL invalide ou manquante, téléchargement annulé : " + apkUrl);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Keeps the service running for the pending completion broadcast, because the receiver
        // belongs to this instance.
        return START_STICKY;
    }

    // ---------------------------------------------------------
    //  START APK DOWNLOAD
    // ---------------------------------------------------------
    private void lancerTelechargement(Context context, String apkUrl) {
        Log.d("APK UPDATE", "Téléchargement silencieux de : " + apkUrl);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The download goes to the app-specific external directory, so no storage permission is
        // needed. The file name must match the one installDownloadedApk reads, so a file left by an
        // earlier update goes first: DownloadManager would write under another name, or keep it on a failure.
        new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_alsavik.apk").delete();
        request.setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "update_alsavik.apk"
        );

        // The returned id is what the receiver compares against.
        downloadId = dm.enqueue(request);

        // Registered after enqueue, so downloadId already holds this download's id when a
        // completion arrives. onDestroy undoes the registration.
        ContextCompat.registerReceiver(
                this,
                downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        Log.d("APK UPDATE", "Download ID = " + downloadId);
    }


    // ---------------------------------------------------------
    //  INSTALL THE APK
    // ---------------------------------------------------------
    private void installDownloadedApk(Context ctx) {

        // Same directory and file name as the download destination set in lancerTelechargement.
        File apkFile = new File(
                ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "update_alsavik.apk"
        );

        if (!apkFile.exists()) {
            Log.e("APK UPDATE", "APK introuvable !");
            return;
        }

        // A rejected file is deleted, so a later attempt has to download again.
        if (!isSignedLikeThisApp(ctx, apkFile)) {
            Log.e("APK UPDATE", "APK refusé : paquet ou signature différents");
            apkFile.delete();
            return;
        }

        // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
        // covers the file's directory, and this call sits outside the try below.
        Uri apkUri = FileProvider.getUriForFile(
                ctx,
                "com.alsavik.tv.provider",
                apkFile
        );

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is required because the context is the service, not an Activity. The read grant
        // lets the installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A failure to start the installer is only logged, and the notify block below still runs.
        try {
            ctx.startActivity(install);
            Log.d("APK UPDATE", "Installation lancée");
        } catch (Exception e) {
            Log.e("APK UPDATE", "Erreur installation : " + e.getMessage(), e);
        }

        // Notifie le serveur uniquement s'il ne l'a jamais été
        SharedPreferences prefs = getSharedPreferences("update", MODE_PRIVATE);

        // The server was already notified when the download began. Once this flag is true, every
        // later install skips this second call.
        if (!prefs.getBoolean("notified", false)) {
            notifyServerUpdate(latestVersion);
            prefs.edit().putBoolean("notified", true).apply();
        }
    }


    /**
     * Returns true only when the archive parses, its package name equals this app's, it has at
     * least one signature, and its signature array equals the installed one element by element in
     * order. A missing installed package gives false.
     */
    private boolean isSignedLikeThisApp(Context ctx, File apkFile) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(
                    apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    // ---------------------------------------------------------
    //  CLEANUP
    // ---------------------------------------------------------
    @Override
    public void onDestroy() {
        try {
            // Unregistering throws if the receiver was never registered, for example after an
            // invalid URL stopped the service before any download. That exception is ignored.
            unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    // ---------------------------------------------------------
    //  REPORT THE NEW VERSION TO PHP
    // ---------------------------------------------------------
    private void notifyServerUpdate(String version) {
        Log.d("APK UPDATE VERSION ", version);
        // Runs on a new thread because both callers run on the main thread, where network access
        // throws NetworkOnMainThreadException.
        new Thread(() -> {
            try {
                SharedPreferences p = getSharedPreferences("TV_PREFS", MODE_PRIVATE);
                // "UNKNOWN" is sent when no tvId has been stored.
                String tvId = p.getString("tvId", "UNKNOWN");

                // String.valueOf turns a null version into the text "null", so a missing version
                // is sent as version=null.
                String url = Config.FILE_LIEN_URL + "update_tv.php?tvId="
                        + URLEncoder.encode(tvId, "UTF-8")
                        + "&version=" + URLEncoder.encode(String.valueOf(version), "UTF-8");

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // Calling getResponseCode sends the request. The body is never read, and any
                // status is only logged, with no retry.
                int code = conn.getResponseCode();
                Log.d("APK UPDATE SERVEUR", "Serveur PHP mis à jour : " + code);
                conn.disconnect();

            } catch (Exception e) {
                Log.e("APK UPDATE SERVEUR", "Erreur requête PHP", e);
            }

        }).start();
    }

}

/*
 * Robolectric tests of the silent-update path. An ACTION_SILENT_UPDATE broadcast makes
 * UpdateReceiver store versions and start OtaUpdateService. The service queues the APK with
 * DownloadManager and reports the version to a MockWebServer. A download-complete broadcast opens
 * the installer only for the service's own download id and an APK signed like the running app. The
 * shadow DownloadManager records requests without fetching anything.
 */
package com.alsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import dorlabex.Config;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    private static final String APK_URL = "http://127.0.0.1/tv_apk/alsavik_tv_1_3.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer site = new MockWebServer();
    /**
     * The same "update" preferences that MainActivity reads for its rollback.
     */
    private final SharedPreferences update = app.getSharedPreferences("update", 0);

    @Before
    public void startSite() throws Exception {
        // Bound to the port of Config.FILE_LIEN_URL, so version reports reach it.
        site.start(HttpUrl.get(Config.FILE_LIEN_URL).port());
        // Three empty replies, enough for the version reports the tests make.
        for (int i = 0; i < 3; i++) site.enqueue(new MockResponse());
        // OtaUpdateService reads the TV id from TV_PREFS to build its report.
        app.getSharedPreferences("TV_PREFS", 0).edit().putString("tvId", "tv-42").commit();
    }

    @After
    public void stopSite() throws Exception {
        site.shutdown();
    }

    private OtaUpdateService startOta(Intent intent) {
        return Robolectric.buildService(OtaUpdateService.class, intent).create()
                .startCommand(0, 1).get();
    }

    private Intent otaIntent(String apkUrl) {
        return new Intent(app, OtaUpdateService.class)
                .putExtra("apkUrl", apkUrl).putExtra("latestVersion", "1.3");
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(app.getSystemService(DownloadManager.class));
    }

    private String nextReport() throws InterruptedException {
        // Waits up to 5 s; with no request, takeRequest returns null and getPath throws.
        return site.takeRequest(5, TimeUnit.SECONDS).getPath();
    }

    @Test
    public void silentUpdateOrderStoresVersionsAndStartsOtaService() {
        app.sendBroadcast(new Intent("ACTION_SILENT_UPDATE").setPackage(app.getPackageName())
                .putExtra("apkUrl", APK_URL).putExtra("latestVersion", "1.3"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1.3", update.getString("serverLatestVersion", null));
        // The version running before the update is kept as the rollback target.
        assertEquals(BuildConfig.VERSION_NAME, update.getString("previousVersion", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OtaUpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals(APK_URL, started.getStringExtra("apkUrl"));
        assertEquals("1.3", started.getStringExtra("latestVersion"));

        // Any other action is ignored, even when it carries an apkUrl.
        new UpdateReceiver().onReceive(app, new Intent("ACTION_OTHER").putExtra("apkUrl", APK_URL));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void otaServiceDownloadsHttpApkAndReportsVersion() throws Exception {
        startOta(otaIntent(APK_URL));

        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(APK_URL, request.getUri().toString());
        // The APK is saved under the app's external Downloads directory with a fixed name.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_alsavik.apk"),
                new File(request.getDestination().getPath()));
        // The report is a GET carrying tvId and the new version.
        assertEquals("/note_tv/update_tv.php?tvId=tv-42&version=1.3", nextReport());
    }

    @Test
    public void otaServiceStopsWithoutHttpUrl() {
        // An ftp URL, an empty URL and a null intent each make the service stop itself without
        // queuing a download.
        for (Intent intent : new Intent[] {otaIntent("ftp://127.0.0.1/x.apk"), otaIntent(""), null}) {
            assertTrue(shadowOf(startOta(intent)).isStoppedBySelf());
        }
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void completedDownloadOpensInstallerOnlyForOwnIdAndSameSignature() throws Exception {
        Signature ours = new Signature("0a0b0c");
        // The installed app is given one signature and the downloaded archive another.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {ours};
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_alsavik.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature("0d0e0f")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        startOta(otaIntent(APK_URL));
        // Consumes the report sent when the download was queued.
        nextReport();

        apk.createNewFile();
        // The shadow numbered the queued download 0, so id 1 is someone else's and the file is
        // kept.
        complete(1);
        assertTrue(apk.exists());
        complete(0);
        // Its own id with a signature mismatch deletes the APK and opens no installer.
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        archive.signatures = new Signature[] {ours};
        apk.createNewFile();
        complete(0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.alsavik.tv.provider", install.getData().getAuthority());
        // The installer gets a FileProvider content URI plus a read grant, which it needs to open
        // the file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // "notified" is set once the installer has been opened.
        assertTrue(update.getBoolean("notified", false));
        assertEquals("/note_tv/update_tv.php?tvId=tv-42&version=1.3", nextReport());

        // This second start queues another download, which the shadow numbers 1.
        startOta(otaIntent(APK_URL));
        complete(1); // the next download failed: the APK installed before is not opened again
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void complete(long downloadId) {
        // Sent as DownloadManager would; idling runs the service's receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

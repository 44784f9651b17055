/*
 * Robolectric tests of MessageService with no real socket server. Each test creates and starts the
 * service with ANDROID_ID set to "tv-42". It then calls the listeners the service put on the
 * shared socket directly, as if the server had emitted the event. Acknowledgments go to a
 * MockWebServer bound to the port of Config.FILE_LIEN_URL, which lets the tests check the HTTP
 * request body and how UserFunctions delivers answers and errors.
 */
package com.alsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Myglobal.myGlobalVariables;
import dorlabex.Config;
import dorlabex.JSONParser;
import dorlabex.UserFunctions;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listens on the port of Config.FILE_LIEN_URL, so UserFunctions' requests reach it.
     */
    private final MockWebServer site = new MockWebServer();
    private ServiceController<MessageService> service;

    @Before
    public void startService() throws Exception {
        site.start(HttpUrl.get(Config.FILE_LIEN_URL).port());
        // Set before create(), because onCreate reads ANDROID_ID there.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-42");
        // create() then startCommand(), the same order the system uses for a started service.
        service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() throws Exception {
        // destroy() disconnects the static socket and removes its listeners, so the next test's
        // service does not inherit this one's handlers.
        service.destroy();
        site.shutdown();
    }

    /** The server pushes an event: it reaches the listeners that the service put on the app's socket. */
    private static void push(String event, String json) throws Exception {
        JSONObject data = new JSONObject(json);
        // Calls the service's listeners synchronously; idling then runs the overlay work they
        // posted to the main thread.
        MessageService.getSocket().listeners(event).forEach(listener -> listener.call(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast; throws if none was sent.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void pushedMessageShowsOverlayAndIsAcknowledged() throws Exception {
        assertEquals("tv-42", app.getSharedPreferences("TV_PREFS", 0).getString("tvId", null));
        assertEquals("tv-42", myGlobalVariables.getInstance().getTvId());
        // Two responses, one for each message's acknowledgment.
        site.enqueue(new MockResponse().setBody("{\"success\":1}"));
        site.enqueue(new MockResponse().setBody("{\"success\":1}"));

        push("message", "{\"id\":7,\"name\":\"Accueil\",\"content\":\"Bonjour\",\"date\":\"16/12/2026\"}");
        // TvScreen joins the layout's TextViews in order with " | ": name, content, date.
        assertEquals("Accueil | Bonjour | 16/12/2026", TvScreen.texts(TvScreen.overlays().get(0)));
        RecordedRequest ack = site.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/note_tv/get_register.php", ack.getPath());
        // Form-encoded body; the numeric id 7 is sent as "7".
        assertEquals("tvId=tv-42&messageId=7&tag=AckMessageRead", ack.getBody().readUtf8());

        push("message", "{\"id\":8,\"name\":\"Info\",\"content\":\"Suite\",\"date\":\"17/12/2026\"}");
        List<View> shown = TvScreen.overlays();
        // Only one overlay remains: the second message replaced the first.
        assertEquals(1, shown.size());
        assertEquals("Info | Suite | 17/12/2026", TvScreen.texts(shown.get(0)));

        // Ten seconds after the second message its timer removes the overlay; the first message's
        // timer had no effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(TvScreen.overlays().isEmpty());
    }

    @Test
    public void serverCommandsBecomeTheAppsBroadcasts() throws Exception {
        push("maintenance", "{\"on\":true}");
        assertEquals("ACTION_MAINTENANCE", lastBroadcast().getAction());
        // The broadcast is limited to this package.
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());
        push("maintenance", "{\"on\":false}");
        assertEquals("ACTION_MAINTENANCE_OFF", lastBroadcast().getAction());

        push("update", "{\"apkUrl\":\"http://127.0.0.1/x.apk\",\"latestVersion\":\"1.3\"}");
        Intent update = lastBroadcast();
        assertEquals("ACTION_SILENT_UPDATE", update.getAction());
        assertEquals(app.getPackageName(), update.getPackage());
        assertEquals("http://127.0.0.1/x.apk", update.getStringExtra("apkUrl"));
        assertEquals("1.3", update.getStringExtra("latestVersion"));
    }

    @Test
    public void ackAnswerReachesListenerOnMainThreadAndNonJsonReachesOnError() throws Exception {
        // Slot 0 holds the answer or the exception; slot 1 holds the looper that onResponse ran
        // on.
        Object[] outcome = new Object[2];
        JSONParser.Listener listener = new JSONParser.Listener() {
            @Override
            public void onResponse(JSONObject json) {
                outcome[0] = json;
                outcome[1] = Looper.myLooper();
            }

            @Override
            public void onError(Exception e) {
                outcome[0] = e;
            }
        };
        site.enqueue(new MockResponse().setBody("{\"ack\":\"7\"}"));
        new UserFunctions().AckMessageRead("tv-42", "7", listener);
        // The HTTP answer comes from another thread and is posted to the main looper, so the test
        // idles until the listener has run.
        TvScreen.idleUntil(() -> outcome[0] != null);
        assertEquals("7", ((JSONObject) outcome[0]).getString("ack"));
        // Proves the answer is delivered on the main thread.
        assertSame(Looper.getMainLooper(), outcome[1]);

        outcome[0] = null;
        site.enqueue(new MockResponse().setBody("<html>erreur</html>"));
        new UserFunctions().AckMessageRead("tv-42", "7", listener);
        TvScreen.idleUntil(() -> outcome[0] != null);
        // A body that is not JSON reaches onError as a JSONException instead of onResponse.
        assertTrue(outcome[0] instanceof org.json.JSONException);
    }
}

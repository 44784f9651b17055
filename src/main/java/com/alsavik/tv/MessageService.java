/*
 * Keeps a socket.io connection open while the service lives and turns what the server pushes into
 * things the TV does. In onCreate it stores the device's ANDROID_ID where other parts read it,
 * attaches listeners to the shared static socket and then connects; each connect re-registers the
 * TV. A "message" event is posted to the main thread to be shown as a bottom-right overlay and is
 * acknowledged over HTTP through UserFunctions. "maintenance" and "update" events are re-sent as
 * broadcasts limited to this package. onDestroy disconnects the socket, drops every listener and
 * removes any overlay still shown.
 */
package com.alsavik.tv;

import Myglobal.myGlobalVariables;
import dorlabex.Config;
import dorlabex.JSONParser;
import dorlabex.UserFunctions;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Keeps the TV connected to the socket.io server (Config.FILE_LIEN_ICONNECT): registers the TV by
 * its id, shows each pushed message as an overlay and acknowledges it, and turns the server's
 * maintenance and update commands into the app's own broadcasts. It is started, never bound.
 */
public class MessageService extends Service {

    /**
     * One socket for the whole app, made on first use.
     */
    private static Socket socket;

    /**
     * Sends the read acknowledgment for each message; its answer is only logged here.
     */
    private final UserFunctions userFunctions = new UserFunctions();
    /**
     * Views in the window manager are added and removed on the main thread, so overlay work coming
     * from socket callbacks is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once in onCreate; sent with each registration and each acknowledgment.
     */
    private String tvId;
    private WindowManager windowManager;
    /**
     * The overlay currently attached to windowManager, or null; showMessageOverlay removes the
     * previous one first, so at most one is shown.
     */
    private View overlayView;

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance. IO.socket only
     * builds the client; onCreate opens the connection. An unparsable address becomes an unchecked
     * IllegalStateException, so creation fails instead of running without a socket.
     */
    public static synchronized Socket getSocket() {
        if (socket == null) {
            try {
                socket = IO.socket(Config.FILE_LIEN_ICONNECT);
            } catch (URISyntaxException e) {
                throw new IllegalStateException("Adresse socket invalide : " + Config.FILE_LIEN_ICONNECT, e);
            }
        }
        return socket;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service only runs through startService.
        return null;
    }

    // ---------------------------------------------------------
    //  CONNECT AND LISTEN (once per service instance)
    // ---------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for adding and removing the overlay window.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The TV's id is read by OtaUpdateService (TV_PREFS) and MainActivity (myGlobalVariables).
        tvId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // apply() writes to disk in the background, but other readers in this process see the new
        // value at once.
        getSharedPreferences("TV_PREFS", MODE_PRIVATE).edit().putString("tvId", tvId).apply();
        myGlobalVariables.getInstance().setTvId(tvId);

        // Listeners go on before connect() so the first EVENT_CONNECT already triggers register().
        Socket s = getSocket();
        s.on(Socket.EVENT_CONNECT, args -> register());
        // The first emitted value is cast to JSONObject; a payload of any other type makes the
        // cast throw.
        s.on("message", args -> onMessage((JSONObject) args[0]));
        // {"on":true} gives ACTION_MAINTENANCE; "on" false or missing gives
        // ACTION_MAINTENANCE_OFF, because optBoolean defaults to false.
        s.on("maintenance", args -> sendToApp(new Intent(
                ((JSONObject) args[0]).optBoolean("on") ? "ACTION_MAINTENANCE" : "ACTION_MAINTENANCE_OFF")));
        s.on("update", args -> {
            JSONObject update = (JSONObject) args[0];
            // With a null default, a missing key leaves the extra null, so the receiver can tell
            // it apart from an empty string.
            sendToApp(new Intent("ACTION_SILENT_UPDATE")
                    .putExtra("apkUrl", update.optString("apkUrl", null))
                    .putExtra("latestVersion", update.optString("latestVersion", null)));
        });
        Log.d("MESSAGE", "Connexion au serveur : " + Config.FILE_LIEN_ICONNECT);
        // connect() returns at once; registration follows asynchronously on EVENT_CONNECT.
        s.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent and its
        // extras are not read.
        return START_STICKY;
    }

    // Sent again on each reconnection, so the server always knows the TV.
    private void register() {
        try {
            // For example {"tvId":"tv-42","power":"on"}; power is read on every connect, so a
            // reconnection reports the current state.
            JSONObject tv = new JSONObject()
                    .put("tvId", tvId)
                    .put("power", myGlobalVariables.getInstance().getPower());
            getSocket().emit("register", tv);
            Log.d("MESSAGE", "TV enregistrée : " + tv);
        } catch (JSONException e) {
            // The error is only logged; the TV stays unregistered until the next connect.
            Log.e("MESSAGE", "Erreur enregistrement", e);
        }
    }

    // MainActivity's and UpdateReceiver's receivers take only this app's broadcasts.
    private void sendToApp(Intent intent) {
        Log.d("MESSAGE", "Commande serveur : " + intent.getAction());
        // setPackage makes the broadcast explicit, so only this app's receivers get it.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    // ---------------------------------------------------------
    //  SHOW A MESSAGE AND ACKNOWLEDGE IT
    // ---------------------------------------------------------
    private void onMessage(JSONObject message) {
        // optString returns "" for a missing id and turns a numeric id 7 into "7".
        String messageId = message.optString("id");
        Log.d("MESSAGE", "Message reçu : " + messageId);
        // Showing is posted while the acknowledgment below is sent right away, so the ack does not
        // wait for the overlay.
        mainHandler.post(() -> showMessageOverlay(message));

        // A failed acknowledgment is only logged and is not retried.
        userFunctions.AckMessageRead(tvId, messageId, new JSONParser.Listener() {
            @Override
            public void onResponse(JSONObject json) {
                Log.d("MESSAGE", "Accusé de lecture envoyé : " + json);
            }

            @Override
            public void onError(Exception e) {
                Log.e("MESSAGE", "Erreur accusé de lecture", e);
            }
        });
    }

    private void showMessageOverlay(JSONObject message) {
        removeOverlay(); // remplace le message encore affiché

        // With no parent the inflated root has no layout params; the window manager gets them from
        // params below.
        View view = LayoutInflater.from(this).inflate(R.layout.overlay_message, null);
        ((TextView) view.findViewById(R.id.overlayName)).setText(message.optString("name"));
        ((TextView) view.findViewById(R.id.overlayContent)).setText(message.optString("content"));
        ((TextView) view.findViewById(R.id.overlayDate)).setText(message.optString("date"));

        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves
        // key input with the app underneath. FLAG_NOT_TOUCH_MODAL passes touches outside the
        // overlay through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        // END is the right edge in left-to-right layouts.
        params.gravity = Gravity.BOTTOM | Gravity.END;

        windowManager.addView(view, params);
        // Recorded only after addView returns, so removeOverlay never removes a view that was
        // never added.
        overlayView = view;

        // Ten-second timer. The identity check makes it do nothing once a newer message has
        // replaced this view. For messages at 0 s and 4 s, the first timer at 10 s does nothing
        // and the second removes the overlay at 14 s.
        mainHandler.postDelayed(() -> {
            if (overlayView == view) removeOverlay();
        }, 10000);
    }

    private void removeOverlay() {
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    // ---------------------------------------------------------
    //  CLEANUP
    // ---------------------------------------------------------
    @Override
    public void onDestroy() {
        Socket s = getSocket();
        // off() removes every listener from the shared socket, so a later onCreate on a new
        // instance does not run these handlers twice.
        s.disconnect();
        s.off();
        // Any pending timer then finds overlayView no longer equal to its view and does nothing.
        removeOverlay();
        super.onDestroy();
    }
}

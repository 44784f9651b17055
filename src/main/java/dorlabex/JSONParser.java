/*
 * Sends form-encoded POST requests on one background thread and parses each reply as a JSON
 * object. The result or the error is posted to the main thread through the listener.
 */
package dorlabex;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * With a single thread, requests run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onResponse(JSONObject json);

        /**
         * Callers that skip this override lose errors without any notice.
         */
        default void onError(Exception e) {}
    }

    public void getJSONFromUrl(final String url, final List<NameValuePair> params, final Listener listener) {
        executor.execute(() -> {
            // A new client with its own timeouts is built for every request.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();

            FormBody.Builder formBuilder = new FormBody.Builder();
            for (NameValuePair p : params) {
                formBuilder.add(p.getName(), p.getValue());
            }

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBuilder.build())
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // The HTTP status is not checked. An error page is parsed like any other reply and
                // reaches onError only when it is not valid JSON.
                if (response.body() == null) throw new IOException("Réponse vide du serveur");

                String body = response.body().string();
                JSONObject json = new JSONObject(body);

                // Rappeler le listener sur le UI thread
                new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(json));

            } catch (IOException | JSONException e) {
                // Only I/O and JSON errors get here. Other exceptions thrown inside the task reach
                // neither callback.
                new Handler(Looper.getMainLooper()).post(() -> listener.onError(e));
            }
        });
    }
}

/*
 * Sends fire-and-forget usage events to the tracking endpoint, tagging each with a per-install
 * identifier. report builds the JSON payload on one shared background thread, so events are posted
 * one at a time in submission order. installationId is read, or created, on that same thread.
 */
package es.ralsalio.iglesiadelpuente;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AnalyticsReporter {
    private static final String ENDPOINT = ApiConfig.TRACK_APP_EVENT_URL;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private AnalyticsReporter() {
    }

    /**
     * Returns the stored id and creates it on the first call. The new id is a random UUID with its
     * hyphens removed, which leaves 32 hex characters, saved under installation_id in the
     * idp_alpha preferences that other classes also read.
     */
    static String installationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("idp_alpha", Context.MODE_PRIVATE);
        String value = prefs.getString("installation_id", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("installation_id", value).apply();
        }
        return value;
    }

    static void report(Context context, String event, String sermonId, String title, String source) {
        // The task runs later on the executor, so it captures only the application context rather
        // than the caller's context, which may be an Activity.
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("event", event);
                payload.put("installation_id", installationId(appContext));
                payload.put("sermon_id", sermonId == null ? "" : sermonId);
                payload.put("title", title == null ? "" : title);
                payload.put("source", source == null ? "online" : source);
                payload.put("app_version", BuildConfig.VERSION_NAME);
                payload.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                payload.put("android_version", Build.VERSION.RELEASE);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Network and JSON errors are swallowed, so a failed event is dropped without
                // retry and the caller never sees it; the returned status code is not used.
                HttpClient.request(ENDPOINT)
                        .timeouts(8000, 8000)
                        .post(body, "application/json; charset=utf-8")
                        .code();
            } catch (Exception ignored) {
            }
        });
    }
}

/*
 * Sends the in-app feedback form and the data deletion request as JSON posts and reports the
 * outcome to a callback on the main thread. Both public methods build their payload on the
 * caller's thread, then hand it to post. post runs the request on a shared single-thread executor,
 * works out success and a message from the reply, and passes both to deliver.
 */
package es.ralsalio.iglesiadelpuente;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ContactForms {
    /**
     * Receives ok and a user-facing message on the main thread; a null callback is accepted and
     * simply receives nothing.
     */
    interface Callback {
        void onResult(boolean ok, String message);
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ContactForms() {
    }

    static void sendFeedback(String type, String message, String contact, String appVersion,
                             String device, String androidVersion, Callback callback) {
        try {
            // Null fields become empty strings, so every key is present in the payload.
            JSONObject payload = new JSONObject();
            payload.put("type", type == null ? "" : type);
            payload.put("message", message == null ? "" : message);
            payload.put("contact", contact == null ? "" : contact);
            payload.put("app_version", appVersion == null ? "" : appVersion);
            payload.put("device", device == null ? "" : device);
            payload.put("android_version", androidVersion == null ? "" : androidVersion);
            payload.put("source", "app");
            post(ApiConfig.FEEDBACK_URL, "application/json; charset=UTF-8", payload.toString(),
                    "Gracias. Hemos recibido tu mensaje.", "No se pudo enviar tu mensaje.", callback);
        } catch (Exception ignored) {
            // Building the JSON failed before any request was made, so the failure is reported at
            // once, still through the main-thread handler.
            deliver(callback, false, "No se pudo preparar el mensaje.");
        }
    }

    static void sendDeletionRequest(String name, String contact, String details, Callback callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("name", name == null ? "" : name);
            payload.put("contact", contact == null ? "" : contact);
            payload.put("details", details == null ? "" : details);
            payload.put("source", "app");
            post(ApiConfig.DATA_DELETION_URL, "application/json; charset=UTF-8", payload.toString(),
                    "Solicitud enviada. Te responderemos en cuanto la revisemos.",
                    "No se pudo enviar la solicitud.", callback);
        } catch (Exception ignored) {
            deliver(callback, false, "No se pudo preparar la solicitud.");
        }
    }

    private static void post(String url, String contentType, String body,
                             String successFallback, String errorFallback, Callback callback) {
        // Tasks run one at a time in submission order, so a second form sent while the first is in
        // flight waits for it.
        EXECUTOR.execute(() -> {
            try {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                HttpClient.TextResponse response = HttpClient.request(url)
                        .timeouts(12000, 15000)
                        .post(bytes, contentType)
                        .header("Accept", "application/json")
                        .userAgent()
                        .fixedLength()
                        .text();
                // The response's isOk gives the first verdict. A JSON body may override it with
                // its own ok field, e.g. a reply whose isOk holds but whose body has "ok": false
                // is reported as a failure.
                boolean ok = response.isOk();
                String message = null;
                // A body that is not JSON is ignored here, which keeps the status verdict and the
                // fallback text.
                try {
                    JSONObject json = new JSONObject(response.body);
                    if (json.has("ok")) {
                        ok = json.optBoolean("ok", ok);
                    }
                    message = json.optString("message", "");
                    if (message.isEmpty()) {
                        message = json.optString("error", "");
                    }
                    if (message.isEmpty()) {
                        message = null;
                    }
                } catch (Exception ignored) {
                }
                // Message order is the server's message, else its error, else whichever fallback
                // matches the final ok.
                deliver(callback, ok, message != null ? message : (ok ? successFallback : errorFallback));
            } catch (Exception ignored) {
                // Any failure of the request itself is shown as a connection error.
                deliver(callback, false, "Sin conexión. Inténtalo de nuevo más tarde.");
            }
        });
    }

    private static void deliver(Callback callback, boolean ok, String message) {
        if (callback == null) {
            return;
        }
        MAIN.post(() -> callback.onResult(ok, message));
    }
}

/*
 * Registers a push notification token with the server's device endpoint on a background thread and
 * records success in the shared idp_alpha preferences.
 */
package es.ralsalio.iglesiadelpuente;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class FcmDeviceRegistrar {
    private static final String REGISTER_URL = ApiConfig.REGISTER_DEVICE_URL;

    private FcmDeviceRegistrar() {
    }

    /**
     * Does nothing for a blank token or when notifications_enabled is false; a missing setting
     * counts as enabled.
     */
    public static void register(Context context, String token) {
        if (token == null || token.trim().isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("idp_alpha", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("notifications_enabled", true)) {
            return;
        }

        // The thread outlives this call, so it keeps the application context rather than the
        // caller's context.
        Context appContext = context.getApplicationContext();
        // Each call starts its own thread, so repeated calls may post the same token concurrently;
        // the outcome is only logged.
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("token", token);
                payload.put("platform", "android");
                payload.put("app_version", BuildConfig.VERSION_NAME);
                payload.put("device", Build.MANUFACTURER + " " + Build.MODEL);

                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                HttpClient.TextResponse response = HttpClient.request(REGISTER_URL)
                        .timeouts(12000, 15000)
                        .post(body, "application/json; charset=UTF-8")
                        .header("Accept", "application/json")
                        .fixedLength()
                        .text();
                // Only a response whose isOk holds sets fcm_registered_with_cms. A rejection logs
                // the status and body, and an exception logs the error, leaving the flag as it
                // was.
                if (response.isOk()) {
                    appContext.getSharedPreferences("idp_alpha", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("fcm_registered_with_cms", true)
                            .apply();
                    Log.d("IDP_FCM", "Token registrado en CMS");
                } else {
                    Log.w("IDP_FCM", "CMS rechazó token: " + response.code + " " + response.body);
                }
            } catch (Exception e) {
                Log.w("IDP_FCM", "No se pudo registrar el token en el CMS", e);
            }
        }).start();
    }
}

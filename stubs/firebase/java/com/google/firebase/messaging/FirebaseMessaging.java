// Stand-in for Firebase Messaging (not served here; Google's push service can't be reached).
// The token is made once for this install (kept in the app's own preferences) and forgotten on
// deleteToken.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        SharedPreferences store = store();
        String token = store.getString("token", "");
        if (token.isEmpty()) {
            token = "stand-in-" + UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).apply();
        }
        return Task.done(token);
    }

    public Task<Void> deleteToken() {
        store().edit().remove("token").apply();
        return Task.done(null);
    }

    private static SharedPreferences store() {
        Application application = android.app.ActivityThread.currentApplication();
        return application.getSharedPreferences("firebase_messaging_stand_in", Application.MODE_PRIVATE);
    }
}

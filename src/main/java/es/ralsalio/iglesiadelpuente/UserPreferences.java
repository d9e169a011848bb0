/*
 * Wraps two SharedPreferences files. The main file holds settings, per-item playback progress,
 * favourites, history, push-token flags and cached content; the second file holds notes only. The
 * constructor first registers a listener that drops the in-memory favourites and history caches
 * whenever those keys change, then moves any note entries from the main file into the notes file.
 * Per-item values are stored under a prefix followed by the id, which is why clearing history
 * scans every key by prefix.
 */
package es.ralsalio.iglesiadelpuente;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class UserPreferences {
    static final String NAME = "idp_alpha";
    static final String NOTES_NAME = "idp_notas";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_HISTORY = "history";
    private static final String PREFIX_POSITION = "position_";
    private static final String PREFIX_DURATION = "duration_";
    private static final String PREFIX_UPDATED_AT = "updated_at_";
    private static final String PREFIX_NOTE = "note_";
    private static final String KEY_PLAYBACK_SPEED = "playback_speed";
    private static final String KEY_SHUFFLE = "shuffle_enabled";
    private static final String KEY_REPEAT = "repeat_enabled";
    private static final String KEY_NOTIFICATIONS = "notifications_enabled";
    private static final String KEY_WIFI_ONLY = "downloads_wifi_only";
    private static final String KEY_AUTOPLAY_NEXT = "autoplay_next";
    private static final String KEY_INSTALL_REPORTED = "analytics_install_sent";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_FCM_REGISTERED = "fcm_registered_with_cms";
    private static final String KEY_CACHED_CONTENT = "cached_sermons_json";
    private static final String KEY_CONTENT_ETAG = "cached_content_etag";
    private static final String KEY_TOKEN_DELETION_PENDING = "fcm_token_deletion_pending";

    private final SharedPreferences prefs;
    private final SharedPreferences notesPrefs;
    /**
     * null means "reload from prefs on the next read". These sets are never handed to callers: the
     * public getters return copies.
     */
    private volatile Set<String> cachedFavorites;
    private volatile Set<String> cachedHistory;
    /**
     * Counts the listener's clears, so a read that loaded a set before a clear does not keep it.
     * Only the listener, which runs on the main thread, changes them.
     */
    private volatile int favoritesGeneration;
    private volatile int historyGeneration;
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly. Without a strong
     * reference here, the listener could be collected and the caches would never be cleared.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener cacheInvalidator =
            (sharedPreferences, key) -> {
                // A null key, which the listener receives when the file is cleared, drops both
                // caches.
                if (key == null || KEY_FAVORITES.equals(key)) {
                    favoritesGeneration++;
                    cachedFavorites = null;
                }
                if (key == null || KEY_HISTORY.equals(key)) {
                    historyGeneration++;
                    cachedHistory = null;
                }
            };

    UserPreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        notesPrefs = context.getSharedPreferences(NOTES_NAME, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(cacheInvalidator);
        migrateNotesIfNeeded();
    }

    /**
     * Moves only String values under the note_ prefix. A note that already exists in the notes
     * file is kept, but the old copy is still removed from the main file. The editors are created
     * lazily, so nothing is written when there is nothing to move. The target is committed
     * synchronously before the removals are applied, so notes reach the new file before their old
     * copies go.
     */
    private void migrateNotesIfNeeded() {
        SharedPreferences.Editor source = null;
        SharedPreferences.Editor target = null;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(PREFIX_NOTE) || !(entry.getValue() instanceof String)) continue;
            if (source == null) {
                source = prefs.edit();
                target = notesPrefs.edit();
            }
            if (!notesPrefs.contains(key)) target.putString(key, (String) entry.getValue());
            source.remove(key);
        }
        if (source == null) return;
        target.commit();
        source.apply();
    }

    /**
     * Defaults: speed 1, notifications, Wi-Fi-only and autoplay on, shuffle and repeat off.
     */
    float playbackSpeed() { return prefs.getFloat(KEY_PLAYBACK_SPEED, 1f); }
    void setPlaybackSpeed(float speed) { prefs.edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply(); }
    boolean shuffleEnabled() { return prefs.getBoolean(KEY_SHUFFLE, false); }
    void setShuffleEnabled(boolean enabled) { prefs.edit().putBoolean(KEY_SHUFFLE, enabled).apply(); }
    boolean repeatEnabled() { return prefs.getBoolean(KEY_REPEAT, false); }
    void setRepeatEnabled(boolean enabled) { prefs.edit().putBoolean(KEY_REPEAT, enabled).apply(); }
    boolean notificationsEnabled() { return prefs.getBoolean(KEY_NOTIFICATIONS, true); }
    void setNotificationsEnabled(boolean enabled) { prefs.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply(); }
    boolean downloadsWifiOnly() { return prefs.getBoolean(KEY_WIFI_ONLY, true); }
    boolean autoplayNext() { return prefs.getBoolean(KEY_AUTOPLAY_NEXT, true); }
    void saveDownloadAndPlaybackSettings(boolean downloadsWifiOnly, boolean autoplayNext) {
        prefs.edit()
                .putBoolean(KEY_WIFI_ONLY, downloadsWifiOnly)
                .putBoolean(KEY_AUTOPLAY_NEXT, autoplayNext)
                .apply();
    }

    boolean installEventReported() { return prefs.getBoolean(KEY_INSTALL_REPORTED, false); }
    void markInstallEventReported() { prefs.edit().putBoolean(KEY_INSTALL_REPORTED, true).apply(); }
    void saveFcmToken(String token) { prefs.edit().putString(KEY_FCM_TOKEN, token).apply(); }
    boolean tokenDeletionPending() { return prefs.getBoolean(KEY_TOKEN_DELETION_PENDING, false); }
    void setTokenDeletionPending(boolean pending) {
        prefs.edit().putBoolean(KEY_TOKEN_DELETION_PENDING, pending).apply();
    }
    void clearFcmRegistration() {
        prefs.edit()
                .remove(KEY_FCM_TOKEN)
                .putBoolean(KEY_FCM_REGISTERED, false)
                .apply();
    }

    /**
     * An empty string means nothing is cached. A null etag is stored as "" so this getter never
     * returns null for it.
     */
    String cachedContentJson() { return prefs.getString(KEY_CACHED_CONTENT, ""); }
    String cachedContentEtag() { return prefs.getString(KEY_CONTENT_ETAG, ""); }
    void saveCachedContent(String json, String etag) {
        prefs.edit()
                .putString(KEY_CACHED_CONTENT, json)
                .putString(KEY_CONTENT_ETAG, etag == null ? "" : etag)
                .apply();
    }

    Set<String> favorites() { return new HashSet<>(favoritesForReading()); }

    /**
     * Returns the cached set itself, so only read-only callers such as isFavorite may use it.
     */
    private Set<String> favoritesForReading() {
        Set<String> value = cachedFavorites;
        if (value == null) {
            int generation = favoritesGeneration;
            // Copies the stored set, because the set returned by getStringSet must not be
            // modified.
            value = new HashSet<>(prefs.getStringSet(KEY_FAVORITES, new HashSet<String>()));
            cachedFavorites = value;
            if (generation != favoritesGeneration) cachedFavorites = null;
        }
        return value;
    }

    boolean isFavorite(String id) { return favoritesForReading().contains(id); }

    /**
     * Edits a copy and writes it back as a new set. The listener then clears cachedFavorites, so
     * the next read reloads it from prefs.
     */
    void toggleFavorite(String id) {
        Set<String> ids = favorites();
        if (ids.contains(id)) ids.remove(id);
        else ids.add(id);
        prefs.edit().putStringSet(KEY_FAVORITES, ids).apply();
    }

    Set<String> history() {
        Set<String> value = cachedHistory;
        if (value == null) {
            int generation = historyGeneration;
            value = new HashSet<>(prefs.getStringSet(KEY_HISTORY, new HashSet<String>()));
            cachedHistory = value;
            if (generation != historyGeneration) cachedHistory = null;
        }
        return new HashSet<>(value);
    }

    void addToHistory(String id) {
        Set<String> ids = history();
        ids.add(id);
        prefs.edit().putStringSet(KEY_HISTORY, ids).apply();
    }

    void removeFromHistory(String id) {
        Set<String> ids = history();
        ids.remove(id);
        prefs.edit().putStringSet(KEY_HISTORY, ids).apply();
    }

    /**
     * Removes the history set and every position, duration and timestamp key in one apply.
     * Completion flags and notes are kept.
     */
    void clearHistory() {
        SharedPreferences.Editor editor = prefs.edit().remove(KEY_HISTORY);
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(PREFIX_POSITION)
                    || key.startsWith(PREFIX_DURATION)
                    || key.startsWith(PREFIX_UPDATED_AT)) editor.remove(key);
        }
        editor.apply();
    }

    int playbackPosition(String id) { return prefs.getInt(positionKey(id), 0); }
    int playbackDuration(String id) { return prefs.getInt(durationKey(id), 0); }
    long playbackUpdatedAt(String id) { return prefs.getLong(updatedAtKey(id), 0L); }

    /**
     * Ignores a null or empty id and any duration ≤ 0. Positions under 5 s, or within the last 10
     * s, clear the stored progress instead of saving it. With a duration of 600000: a position of
     * 3000 clears, 595000 clears (≥ 590000), and 120000 is saved with the current time. With a
     * duration of 8000 the limit is -2000, so every position clears.
     */
    void savePlaybackPosition(String id, int positionMs, int durationMs) {
        if (id == null || id.isEmpty() || durationMs <= 0) return;
        if (positionMs < 5000 || positionMs >= durationMs - 10000) {
            clearPlaybackPosition(id);
            return;
        }
        prefs.edit()
                .putInt(positionKey(id), positionMs)
                .putInt(durationKey(id), durationMs)
                .putLong(updatedAtKey(id), System.currentTimeMillis())
                .apply();
    }

    void clearPlaybackPosition(String id) {
        prefs.edit()
                .remove(positionKey(id))
                .remove(durationKey(id))
                .remove(updatedAtKey(id))
                .apply();
    }

    /**
     * A null or empty id returns false without reading prefs.
     */
    boolean isCompleted(String id) {
        return id != null && !id.isEmpty()
                && prefs.getBoolean(completedKey(id), false);
    }

    void setCompleted(String id, boolean completed) {
        if (completed) prefs.edit().putBoolean(completedKey(id), true).apply();
        else prefs.edit().remove(completedKey(id)).apply();
    }

    /**
     * Sets the completion flag and removes only the position key, so playbackPosition returns 0
     * afterwards. The duration and timestamp keys stay.
     */
    void markCompleted(String id) {
        prefs.edit()
                .putBoolean(completedKey(id), true)
                .remove(positionKey(id))
                .apply();
    }

    void markNotStarted(String id) {
        prefs.edit().remove(completedKey(id)).remove(positionKey(id)).apply();
    }

    String note(String id) { return notesPrefs.getString(noteKey(id), ""); }

    /**
     * Null, empty or whitespace-only text deletes the note, so note() returns "" again. Any other
     * text is stored untrimmed.
     */
    void saveNote(String id, String text) {
        if (text == null || text.trim().isEmpty()) notesPrefs.edit().remove(noteKey(id)).apply();
        else notesPrefs.edit().putString(noteKey(id), text).apply();
    }

    void deleteNote(String id) { notesPrefs.edit().remove(noteKey(id)).apply(); }

    /**
     * String concatenation turns a null id into "null", so positionKey(null) is "position_null".
     * Only noteKey maps a null id to the bare prefix.
     */
    private static String positionKey(String id) { return PREFIX_POSITION + id; }
    private static String durationKey(String id) { return PREFIX_DURATION + id; }
    private static String updatedAtKey(String id) { return PREFIX_UPDATED_AT + id; }
    private static String completedKey(String id) { return "completed_" + id; }
    private static String noteKey(String id) { return PREFIX_NOTE + (id == null ? "" : id); }
}

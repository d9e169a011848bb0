/*
 * Downloads sermon audio into the app's external files directory on a single background thread, so
 * queued downloads run one at a time. The progress map tracks which sermon ids are queued or
 * running. An ongoing notification carries a Cancel action that broadcasts back to this object's
 * receiver. That receiver adds the id to the cancelled set, which the transfer polls until it
 * stops. Call registerCancelReceiver after construction and release when the activity ends. After
 * release, callbacks and toasts are suppressed and the executor accepts no new tasks.
 */
package es.ralsalio.iglesiadelpuente;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SermonDownloader {
    /**
     * onDownloadStateChanged receives 0 when a download starts and null when it ends for any
     * reason. onDownloadProgress carries intermediate percentages.
     */
    interface Listener {
        void onDownloadProgress(String sermonId, int percent);

        void onDownloadStateChanged(String sermonId, Integer percent);
    }

    static final String ACTION_CANCEL_DOWNLOAD = "es.ralsalio.iglesiadelpuente.CANCEL_DOWNLOAD";
    private static final String DOWNLOADS_DIRECTORY = "predicaciones";
    private static final String DOWNLOAD_CHANNEL_ID = "sermon_downloads";
    private static final String EXTRA_SERMON_ID = "sermon_id";

    private final Activity activity;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A key is present from download until finish removes it on the UI thread. Presence therefore
     * means queued or running, not completed.
     */
    private final Map<String, Integer> progress = new HashMap<>();
    /**
     * Synchronized because the worker thread reads it in isCancelled while the receiver and
     * callers write it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private final NotificationManager notificationManager;
    /**
     * Volatile because the worker thread checks it before posting any progress or result.
     */
    private volatile boolean released;
    private final UserPreferences preferences;
    private final Listener listener;
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) return;
            String sermonId = intent.getStringExtra(EXTRA_SERMON_ID);
            if (sermonId != null && !sermonId.isEmpty()) cancel(sermonId);
        }
    };

    SermonDownloader(Activity activity, UserPreferences preferences, Listener listener) {
        this.activity = activity;
        this.preferences = preferences;
        this.listener = listener;
        this.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    void registerCancelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CANCEL_DOWNLOAD);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the cancel action. That overload
        // exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(cancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(cancelReceiver, filter);
    }

    /**
     * Flags every tracked download as cancelled, so a running transfer stops at its next
     * isCancelled poll. It also removes the notifications and interrupts the executor.
     * Unregistering is wrapped because it throws if the receiver was never registered.
     */
    void release() {
        released = true;
        cancelled.addAll(progress.keySet());
        for (String sermonId : progress.keySet()) {
            if (notificationManager != null) notificationManager.cancel(notificationId(sermonId));
        }
        executor.shutdownNow();
        try { activity.unregisterReceiver(cancelReceiver); } catch (Exception ignored) {
        }
    }

    boolean isDownloading(String sermonId) {
        return progress.containsKey(sermonId);
    }

    Integer progressOf(String sermonId) {
        return progress.get(sermonId);
    }

    File fileFor(Sermon sermon) {
        return fileFor(activity, sermon);
    }

    boolean isDownloaded(Sermon sermon) {
        return isDownloaded(activity, sermon);
    }

    static File fileFor(Context context, Sermon sermon) {
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore.
        // For example, "a b/c" becomes "a_b_c", so an id cannot name a subdirectory.
        String safeName = sermon.id.replaceAll("[^a-zA-Z0-9._-]", "_");
        return new File(downloadsDirectory(context), safeName + ".audio");
    }

    static boolean isDownloaded(Context context, Sermon sermon) {
        // A file of 1024 bytes or fewer is treated as not downloaded.
        File file = fileFor(context, sermon); return file.exists() && file.length() > 1024;
    }

    void download(Sermon sermon) {
        if (sermon.audio == null || sermon.audio.trim().isEmpty()) {
            Toast.makeText(activity, "Esta predicación no tiene audio disponible.", Toast.LENGTH_LONG).show();
            return;
        }
        if (preferences.downloadsWifiOnly() && !isOnWifi()) {
            Toast.makeText(activity, "Conéctate a una red Wi-Fi o desactiva 'solo Wi-Fi' en Ajustes.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, "Descargando: " + sermon.title, Toast.LENGTH_SHORT).show();
        // Clears any earlier cancel flag for this id, which would otherwise abort the new attempt
        // at its first poll. State is set before queuing so the UI shows 0% at once, even while
        // another download occupies the thread.
        cancelled.remove(sermon.id);
        progress.put(sermon.id, 0);
        listener.onDownloadStateChanged(sermon.id, 0);
        showDownloadNotification(sermon, 0);
        executor.execute(() -> {
            File file = fileFor(sermon);
            // Derived from the final path, so both files sit in the same directory.
            File temporary = new File(file.getAbsolutePath() + ".part");
            try {
                boolean completed = HttpClient.request(ApiConfig.absoluteUrl(sermon.audio))
                        .timeouts(12_000, 30_000)
                        .userAgent()
                        .download(file, temporary, 32 * 1024, new HttpClient.TransferListener() {
                            @Override
                            public boolean isCancelled() {
                                return cancelled.contains(sermon.id);
                            }

                            @Override
                            public void onProgress(int percent) {
                                // This runs on the worker thread. The map and listener updates
                                // move to the UI thread, while the notification is posted directly
                                // from here.
                                if (released) return;
                                activity.runOnUiThread(() -> {
                                    progress.put(sermon.id, percent);
                                    listener.onDownloadProgress(sermon.id, percent);
                                });
                                showDownloadNotification(sermon, percent);
                            }
                        });
                // A false result is treated as a cancellation. The flag is cleared so it cannot
                // affect a later download of the same sermon.
                if (!completed) {
                    cancelled.remove(sermon.id);
                    cancelDownloadNotification(sermon);
                    finish(sermon, "Descarga cancelada", Toast.LENGTH_SHORT, false);
                    return;
                }
                cancelDownloadNotification(sermon);
                finish(sermon, "Descarga completada", Toast.LENGTH_LONG, true);
            } catch (Exception error) {
                cancelDownloadNotification(sermon);
                finish(sermon, "No se pudo descargar: " + error.getMessage(), Toast.LENGTH_LONG, false);
            }
        });
    }

    /**
     * Only sets the flag; a running task notices it on its next poll and removes its own
     * notification. An id that is not tracked has no task to do that, so its notification is
     * removed here.
     */
    void cancel(String sermonId) {
        if (sermonId == null || sermonId.isEmpty()) return;
        cancelled.add(sermonId);
        if (!progress.containsKey(sermonId) && notificationManager != null) notificationManager.cancel(notificationId(sermonId));
    }

    boolean delete(Sermon sermon) {
        File file = fileFor(sermon);
        // Returns true when the file was already absent or was deleted.
        return !file.exists() || file.delete();
    }

    /**
     * Skipped after release. Removing the id and then reporting null tells the listener the
     * download is over. Analytics are sent only for completed downloads.
     */
    private void finish(Sermon sermon, String message, int duration, boolean analytics) {
        if (released) return;
        activity.runOnUiThread(() -> {
            progress.remove(sermon.id);
            Toast.makeText(activity, message, duration).show();
            if (analytics) AnalyticsReporter.report(activity, "audio_download", sermon.id, sermon.title, "online");
            listener.onDownloadStateChanged(sermon.id, null);
        });
    }

    private static File downloadsDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        File directory = new File(base, DOWNLOADS_DIRECTORY);
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /**
     * Any unknown step, such as no manager, network or capabilities, counts as not Wi-Fi.
     * Wi-Fi-only downloads are then refused.
     */
    private boolean isOnWifi() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. Low importance keeps progress updates silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null) return;
        NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, "Descargas", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Progreso de descarga de predicaciones");
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    private void showDownloadNotification(Sermon sermon, int percent) {
        if (notificationManager == null) return;
        // Without notification permission on API 33+, no notification is shown, but the download
        // itself still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        Notification.Action cancelAction = new Notification.Action.Builder(R.drawable.ic_stat_notification, "Cancelar", cancelIntent(sermon.id)).build();
        // Every update reuses the same notification id, and setOnlyAlertOnce stops each percentage
        // change from alerting again.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(activity, DOWNLOAD_CHANNEL_ID) : new Notification.Builder(activity);
        builder.setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle("Descargando predicación")
                .setContentText(sermon.title)
                .setProgress(100, percent, false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(cancelAction);
        // Before API 26 there are no channels, so priority stands in for the channel's low
        // importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setPriority(Notification.PRIORITY_LOW);
        notificationManager.notify(notificationId(sermon.id), builder.build());
    }

    private void cancelDownloadNotification(Sermon sermon) {
        if (notificationManager != null) notificationManager.cancel(notificationId(sermon.id));
    }

    private PendingIntent cancelIntent(String sermonId) {
        // setPackage restricts the broadcast to this app, which is where the receiver listens.
        Intent intent = new Intent(ACTION_CANCEL_DOWNLOAD).setPackage(activity.getPackageName());
        intent.putExtra(EXTRA_SERMON_ID, sermonId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code differs per sermon id, so separate sermons get separate PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes the extra, and FLAG_IMMUTABLE is required on recent
        // Android versions.
        return PendingIntent.getBroadcast(activity, notificationId(sermonId), intent, flags);
    }

    private int notificationId(String sermonId) {
        // Always in 5000..5999. For example, a hash of -1234567 gives -567, whose absolute value
        // 567 yields 5567. The same id is used for showing, cancelling and the PendingIntent
        // request code.
        return 5000 + Math.abs(sermonId.hashCode() % 1000);
    }
}

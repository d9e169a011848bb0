/*
 * Builds and shows a settings dialog. Its checkboxes start from the stored preferences, and their
 * values are written back only when "Guardar" is pressed. The speed, cache and deletion buttons
 * act as soon as they are tapped. Speed changes and deletion requests go to Host, and cache
 * clearing goes straight to ImageLoader. The class keeps no state of its own: every value lives in
 * local views that the listener lambdas capture.
 */
package es.ralsalio.iglesiadelpuente;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

final class SettingsDialog {
    private SettingsDialog() {}

    /**
     * Each call builds a new view tree, so every opening shows the preferences as they are at that
     * moment. Closing with "Cerrar" drops any checkbox changes made in the dialog.
     */
    static void show(Activity activity, UiKit ui, UserPreferences preferences, ImageLoader imageLoader, Host host) {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);

        CheckBox notifications = new CheckBox(activity);
        notifications.setText("Recibir notificaciones de nuevas predicaciones");
        notifications.setChecked(preferences.notificationsEnabled());
        view.addView(notifications);

        CheckBox wifiOnly = new CheckBox(activity);
        wifiOnly.setText("Descargar solo mediante Wi-Fi");
        wifiOnly.setChecked(preferences.downloadsWifiOnly());
        view.addView(wifiOnly);

        CheckBox autoplayNext = new CheckBox(activity);
        autoplayNext.setText("Reproducir la siguiente predicación al terminar");
        autoplayNext.setChecked(preferences.autoplayNext());
        view.addView(autoplayNext);

        TextView speedLabel = new TextView(activity);
        // The label takes the speed from host, not from preferences, so it shows whatever value
        // the host holds.
        speedLabel.setText("Velocidad predeterminada: " + Formats.speed(host.playbackSpeed()));
        speedLabel.setTextSize(16);
        speedLabel.setPadding(0, ui.dp(18), 0, ui.dp(12));
        view.addView(speedLabel);

        Button speedButton = ui.modernButton("Cambiar velocidad", false);
        speedButton.setTextSize(15);
        speedButton.setOnClickListener(v -> {
            // labels and speeds are parallel arrays: the tapped index `which` selects the same
            // slot in both. For example, tapping the third item (which = 2) passes 1.25f. Any new
            // option must go into both arrays at the same position.
            String[] labels = {"0.75×", "1×", "1.25×", "1.5×", "2×"};
            float[] speeds = {0.75f, 1f, 1.25f, 1.5f, 2f};
            new AlertDialog.Builder(activity)
                    .setTitle("Velocidad predeterminada")
                    .setItems(labels, (dialog, which) -> {
                        host.onPlaybackSpeedChanged(speeds[which]);
                        // The label reads the speed back from host instead of formatting
                        // speeds[which], so it shows the value the host ended up with.
                        speedLabel.setText("Velocidad predeterminada: " + Formats.speed(host.playbackSpeed()));
                    })
                    .show();
        });
        view.addView(speedButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48)));

        Button clearCacheButton = ui.modernButton("Limpiar caché de miniaturas", false);
        clearCacheButton.setTextSize(15);
        clearCacheButton.setOnClickListener(v -> {
            // The number of freed bytes decides the text. Below 1 MiB it shows whole KB, rounded
            // down but never below 1: 300 bytes gives 0, which is raised to "1 KB", and 5000 bytes
            // gives "4 KB". From 1 MiB up it shows one decimal in Locale.ROOT, so the separator is
            // always '.': 1572864 bytes gives "1.5 MB".
            long bytes = imageLoader.clearCaches();
            String label;
            if (bytes < 1024L * 1024L) {
                long kb = Math.max(1, bytes / 1024L);
                label = kb + " KB";
            } else {
                label = String.format(Locale.ROOT, "%.1f MB", bytes / 1048576f);
            }
            // When nothing was freed, the label is still computed but not used, and the toast says
            // there was nothing to clean.
            Toast.makeText(activity, bytes > 0 ? "Liberados " + label : "No había nada que limpiar", Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams cacheParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48));
        cacheParams.setMargins(0, ui.dp(10), 0, 0);
        view.addView(clearCacheButton, cacheParams);

        Button deleteDataButton = ui.modernButton("Solicitar eliminación de datos", false);
        deleteDataButton.setTextSize(15);
        // Deletion is left entirely to the host, and this dialog stays open after the tap.
        deleteDataButton.setOnClickListener(v -> host.onDataDeletionRequested());
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48));
        deleteParams.setMargins(0, ui.dp(10), 0, 0);
        view.addView(deleteDataButton, deleteParams);

        new AlertDialog.Builder(activity)
                .setTitle("Ajustes")
                .setView(view)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    // Wi-Fi and autoplay are written together here. The notification flag is never
                    // stored by this dialog; its checkbox state is handed to the host.
                    preferences.saveDownloadAndPlaybackSettings(wifiOnly.isChecked(), autoplayNext.isChecked());
                    host.onNotificationsToggled(notifications.isChecked());
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    /**
     * Callbacks from this dialog to its caller. playbackSpeed() is read when the dialog opens and
     * again after each speed choice.
     */
    interface Host {
        float playbackSpeed();
        void onPlaybackSpeedChanged(float speed);
        void onNotificationsToggled(boolean enabled);
        void onDataDeletionRequested();
    }
}

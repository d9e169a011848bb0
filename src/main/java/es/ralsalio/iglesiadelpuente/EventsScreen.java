/*
 * Renders the events list into a container owned by the host and shows an event's details in a
 * dialog. render splits the host's events into upcoming and past by comparing each date string
 * with today's date. It draws the upcoming cards, then a toggle that reveals the past cards. The
 * toggle state lives in this object and survives later renders until resetPastEvents is called.
 * Cards and the dialog link to registration when an event allows it.
 */
package es.ralsalio.iglesiadelpuente;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class EventsScreen {
    /**
     * Supplies the event list and the target layout; render empties the layout through
     * clearListContainer and calls onEventsRendered only after a non-empty list is drawn.
     */
    interface Host {
        List<Event> events();

        LinearLayout listContainer();

        void clearListContainer();

        void onEventsRendered();
    }

    private final Activity activity;
    private final UiKit ui;
    private final ColorPalette palette;
    private final ImageLoader imageLoader;
    private final Host host;
    /**
     * Whether past events are expanded; the toggle flips it, and only resetPastEvents clears it.
     */
    private boolean showPastEvents = false;

    EventsScreen(Activity activity, UiKit ui, ColorPalette palette, ImageLoader imageLoader, Host host) {
        this.activity = activity;
        this.ui = ui;
        this.palette = palette;
        this.imageLoader = imageLoader;
        this.host = host;
    }

    void resetPastEvents() {
        showPastEvents = false;
    }

    /**
     * Summary for a status line, e.g. a count of 1 gives "1 evento disponible" and 3 gives "3
     * eventos disponibles".
     */
    String statusText() {
        List<Event> events = host.events();
        if (events.isEmpty()) {
            return "No hay eventos publicados.";
        }
        return events.size() == 1 ? "1 evento disponible" : events.size() + " eventos disponibles";
    }

    void render() {
        LinearLayout container = host.listContainer();
        // With no container there is nothing to draw, and onEventsRendered is not called.
        if (container == null) {
            return;
        }
        List<Event> events = host.events();
        host.clearListContainer();
        container.addView(ui.sectionTitle("Eventos"));
        // An empty list returns early and also skips onEventsRendered.
        if (events.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("Los eventos aparecerán aquí cuando se publiquen.");
            empty.setTextColor(palette.muted);
            empty.setPadding(ui.dp(4), ui.dp(24), ui.dp(4), ui.dp(24));
            container.addView(empty);
            return;
        }

        String today = todayIsoDate();
        List<Event> upcoming = new ArrayList<>();
        List<Event> past = new ArrayList<>();
        for (Event event : events) {
            // Dates are compared as text against today's yyyy-MM-dd string, so an earlier string
            // counts as past. An empty date never counts as past and lands in upcoming.
            if (!event.date.isEmpty() && event.date.compareTo(today) < 0) {
                past.add(event);
            } else {
                upcoming.add(event);
            }
        }
        // If the list arrives in ascending order, as Event.parseAll sorts it, reversing puts the
        // most recent past event first.
        Collections.reverse(past);

        if (upcoming.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("No hay eventos próximos por ahora.");
            empty.setTextColor(palette.muted);
            empty.setPadding(ui.dp(4), ui.dp(16), ui.dp(4), ui.dp(16));
            container.addView(empty);
        } else {
            for (Event event : upcoming) {
                addEventCard(event);
            }
        }

        if (!past.isEmpty()) {
            TextView toggle = new TextView(activity);
            toggle.setText(showPastEvents
                    ? "Ocultar eventos pasados"
                    : "Ver eventos pasados (" + past.size() + ")");
            toggle.setTextColor(palette.gold);
            toggle.setTypeface(null, Typeface.BOLD);
            toggle.setTextSize(13);
            toggle.setPadding(ui.dp(4), ui.dp(16), ui.dp(4), ui.dp(8));
            // Flipping the flag redraws the whole list, which clears and rebuilds every card.
            toggle.setOnClickListener(view -> {
                showPastEvents = !showPastEvents;
                render();
            });
            container.addView(toggle);
            if (showPastEvents) {
                for (Event event : past) {
                    addEventCard(event);
                }
            }
        }
        host.onEventsRendered();
    }

    /**
     * Missing fields show as a dash; the Inscribirme button appears only when the event allows
     * registration.
     */
    void showEventDetails(Event event) {
        String message = "Fecha: " + Formats.valueOrDash(event.date)
                + "\nHora: " + Formats.valueOrDash(event.time)
                + "\nUbicación: " + Formats.valueOrDash(event.location)
                + "\n\n" + Formats.valueOrDash(event.description);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(event.title)
                .setMessage(message)
                .setNegativeButton("Cerrar", null);
        if (event.registrationEnabled) {
            builder.setPositiveButton("Inscribirme", (dialog, which) -> openEventRegistration(event));
        }
        builder.show();
    }

    /**
     * SimpleDateFormat uses the device's default time zone, so the boundary between past and
     * upcoming moves at local midnight.
     */
    private String todayIsoDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /**
     * Builds one card and appends it to the host's current container, so it should only be called
     * while render is filling that container.
     */
    private void addEventCard(Event event) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(ui.makeRounded(palette.surface, 20));
        // Clips children to the rounded background so the cover image follows the card's corners.
        card.setClipToOutline(true);

        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(ui.makeRounded(palette.darkMode ? palette.surfaceAlt : palette.line, 0));
        imageLoader.load(ApiConfig.imageUrl(event.image), cover);
        card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(150)));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(16));

        TextView title = new TextView(activity);
        title.setText(event.title);
        title.setTextSize(17);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(palette.ink);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(title);

        // Meta text is the date or a dash, then " · " and the time if present, then the location
        // on a new line. For example, a time of "19:00" and a location of "Salón" give the date, "
        // · 19:00", then "Salón" below, capped at two lines.
        String meta = Formats.valueOrDash(event.date);
        if (!event.time.isEmpty()) {
            meta += " · " + event.time;
        }
        if (!event.location.isEmpty()) {
            meta += "\n" + event.location;
        }
        TextView metaText = new TextView(activity);
        metaText.setText(meta);
        metaText.setTextSize(12);
        metaText.setTextColor(palette.muted);
        metaText.setPadding(0, ui.dp(5), 0, ui.dp(6));
        metaText.setMaxLines(2);
        metaText.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(metaText);

        if (!event.description.isEmpty()) {
            TextView description = new TextView(activity);
            description.setText(event.description);
            description.setTextSize(13);
            description.setTextColor(palette.muted);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            content.addView(description);
        }

        // A click on the card opens the dialog; this button goes straight to the registration
        // link.
        if (event.registrationEnabled) {
            Button button = ui.modernButton("Inscribirme", true);
            button.setTextSize(13);
            button.setOnClickListener(view -> openEventRegistration(event));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(38));
            params.topMargin = ui.dp(10);
            content.addView(button, params);
        }

        card.addView(content);
        card.setOnClickListener(view -> showEventDetails(event));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ui.dp(7), 0, ui.dp(7));
        host.listContainer().addView(card, params);
    }

    private void openEventRegistration(Event event) {
        // Only a non-empty URL is passed on to ExternalLinks.open.
        if (event.registrationUrl.isEmpty()) {
            return;
        }
        ExternalLinks.open(activity, event.registrationUrl);
    }
}

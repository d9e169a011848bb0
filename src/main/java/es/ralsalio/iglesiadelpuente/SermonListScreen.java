/*
 * Builds the sermon list inside the host's list container, choosing between a filtered flat list
 * and a two-section history view from the host's current mode flags. render asks the host to clear
 * the container, adds the library tabs in Favorites, Downloads or History mode, then runs
 * host.sermons() through the mode and search filters and calls addSermonCard for each sermon that
 * passes. Cards come from a pool that recycleCards fills and obtainCard drains, so those two
 * methods share cardPool. Each card carries its sermon id as a tag, which refreshFavoriteBadges
 * uses to find it later. The overflow menu sends actions back to the host, preferences and
 * downloader, and then re-renders.
 */
package es.ralsalio.iglesiadelpuente;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds the sermon lists: binds and recycles pooled sermon cards, and adds the library tabs
 * (Favorites / Downloads / History) above those lists.
 */
final class SermonListScreen {

    /**
     * Upper bound on detached cards kept for reuse; once the pool holds this many, recycleCards
     * stops and leaves any remaining cards in their container.
     */
    private static final int CARD_POOL_LIMIT = 40;
    /**
     * Used as a stack: recycleCards pushes cards after removing them from their parent, and
     * obtainCard pops the most recently pushed one, so a pooled card never still has a parent when
     * it is re-added.
     */
    private final List<View> cardPool = new ArrayList<>();
    private final Activity activity;
    private final UiKit ui;
    private final ColorPalette palette;
    private final ImageLoader imageLoader;
    private final UserPreferences preferences;
    private final SermonDownloader downloader;
    private final ScreenHost host;

    SermonListScreen(Activity activity, UiKit ui, ColorPalette palette, ImageLoader imageLoader,
                     UserPreferences preferences, SermonDownloader downloader, ScreenHost host) {
        this.activity = activity;
        this.ui = ui;
        this.palette = palette;
        this.imageLoader = imageLoader;
        this.preferences = preferences;
        this.downloader = downloader;
        this.host = host;
    }

    /**
     * Does nothing while the host has no list container. History mode returns early with its own
     * grouped layout; every other mode goes through the flat filter loop. Both paths call
     * openPendingSermonIfAvailable last, after the cards exist.
     */
    void render() {
        LinearLayout listContainer = host.listContainer();
        if (listContainer == null) return;
        host.clearListContainer();

        // The library tabs are shared by Favorites/Downloads/History.
        if (host.favoritesOnly() || host.downloadsOnly() || host.historyOnly()) {
            addLibraryTabs();
        }

        // History mode skips the series header, the flat filters and the empty-result message
        // below.
        if (host.historyOnly()) {
            renderHistorySections();
            host.openPendingSermonIfAvailable();
            return;
        }

        String selectedSeries = host.selectedSeries();
        // The series header appears only when a series name is actually selected; its action goes
        // back to the series list.
        if (host.seriesOnly() && !selectedSeries.isEmpty()) {
            listContainer.addView(ui.sectionHeaderWithAction(
                    selectedSeries,
                    "Series",
                    v -> host.showSeries()));
        }

        // Trimmed and lowercased with Locale.ROOT so the result does not depend on the device
        // locale; a query of only spaces becomes empty and disables the text filter.
        String query = host.searchQuery().trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        boolean favoritesOnly = host.favoritesOnly();
        boolean downloadsOnly = host.downloadsOnly();
        // The set is fetched only in favorites mode and stays null otherwise; the next check reads
        // it only when favoritesOnly is true, because && stops evaluation first.
        Set<String> favorites = favoritesOnly ? preferences.favorites() : null;
        for (Sermon sermon : host.sermons()) {
            if (favoritesOnly && !favorites.contains(sermon.id)) continue;
            // Downloads mode keeps both finished downloads and ones still running, so an in-flight
            // download still appears with its progress bar.
            if (downloadsOnly && !downloader.isDownloaded(sermon)
                    && !downloader.isDownloading(sermon.id)) continue;
            // Compares against the name SeriesScreen.seriesNameFor derives for the sermon, not
            // against sermon.series directly, and the comparison is exact and case-sensitive.
            if (host.seriesOnly() && !selectedSeries.isEmpty()
                    && !selectedSeries.equals(SeriesScreen.seriesNameFor(sermon))) continue;
            if (!query.isEmpty() && !matchesQuery(sermon, query)) continue;
            addSermonCard(sermon);
            shown++;
        }

        // The message appears only when filters removed everything from a non-empty catalog; with
        // no sermons at all, nothing is added. Favorites takes precedence over downloads. Every
        // other case, series mode included, gets the search message: for example, downloads mode
        // with nothing downloaded shows the downloads sentence.
        if (shown == 0 && !host.sermons().isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(favoritesOnly
                    ? "Todavía no tienes predicaciones favoritas."
                    : downloadsOnly
                    ? "Todavía no has descargado ninguna predicación."
                    : "No hay resultados para esa búsqueda.");
            empty.setTextColor(palette.muted);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, ui.dp(30), 0, 0);
            listContainer.addView(empty);
        }
        host.openPendingSermonIfAvailable();
    }

    // Segmented control shown at the top of the Favorites/Downloads/History list screens. The
    // active tab is a filled, non-clickable label; the others switch the shared screen mode.
    private void addLibraryTabs() {
        // Each tab gets width 0 with weight 1 in addLibraryTab, so the three tabs split the row
        // equally.
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        tabs.setBackground(ui.makeRounded(palette.surface, 14));

        addLibraryTab(tabs, "Favoritos", host.favoritesOnly(), v -> host.showFavoritesOnly());
        addLibraryTab(tabs, "Descargas", host.downloadsOnly(), v -> host.showDownloadsOnly());
        addLibraryTab(tabs, "Historial", host.historyOnly(), v -> host.showHistoryOnly());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ui.dp(4), 0, ui.dp(6));
        host.listContainer().addView(tabs, params);
    }

    /**
     * The active tab gets bold ink text and a goldSoft rounded fill but no click listener, so
     * tapping the current mode does nothing. Inactive tabs get muted text and the listener that
     * switches mode.
     */
    private void addLibraryTab(LinearLayout tabs, String label, boolean active,
                               View.OnClickListener listener) {
        TextView tab = new TextView(activity);
        tab.setText(label);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(14);
        tab.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        tab.setTextColor(active ? palette.ink : palette.muted);
        if (active) {
            tab.setBackground(ui.makeRounded(palette.goldSoft, 11));
        } else {
            tab.setOnClickListener(listener);
        }
        tabs.addView(tab, new LinearLayout.LayoutParams(0, ui.dp(40), 1));
    }

    /**
     * Keeps sermons whose id is in the stored history and that match the query, then splits them
     * by completion. Order within each section follows host.sermons(), not the history set.
     */
    private void renderHistorySections() {
        LinearLayout listContainer = host.listContainer();
        listContainer.addView(ui.sectionHeaderWithAction("Historial", "Limpiar",
                v -> host.clearHistory()));

        String query = host.searchQuery().trim().toLowerCase(Locale.ROOT);
        Set<String> history = preferences.history();
        List<Sermon> inProgress = new ArrayList<>();
        List<Sermon> finished = new ArrayList<>();

        for (Sermon sermon : host.sermons()) {
            if (!history.contains(sermon.id)) continue;
            if (!query.isEmpty() && !matchesQuery(sermon, query)) continue;
            if (preferences.isCompleted(sermon.id)) finished.add(sermon);
            else inProgress.add(sermon);
        }

        // Only when both groups are empty is a single centered message shown with no section
        // titles. If just one group is empty, both titles still appear, with a hint under the
        // empty one.
        if (inProgress.isEmpty() && finished.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("Todavía no hay predicaciones en el historial.");
            empty.setTextColor(palette.muted);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, ui.dp(30), 0, 0);
            listContainer.addView(empty);
            return;
        }

        listContainer.addView(ui.sectionTitle("En progreso"));
        if (inProgress.isEmpty()) {
            listContainer.addView(historyEmptyHint("Ninguna predicación en progreso."));
        } else {
            for (Sermon sermon : inProgress) addSermonCard(sermon);
        }
        listContainer.addView(ui.sectionTitle("Terminadas"));
        if (finished.isEmpty()) {
            listContainer.addView(historyEmptyHint("Todavía no has terminado ninguna predicación."));
        } else {
            for (Sermon sermon : finished) addSermonCard(sermon);
        }
    }

    /**
     * Plain substring test; the caller has already trimmed and lowercased the query.
     */
    private boolean matchesQuery(Sermon sermon, String query) {
        return sermon.searchText().contains(query);
    }

    /**
     * Smaller, left-aligned hint used under a section title, unlike the centered padded message
     * used when a whole list is empty.
     */
    private TextView historyEmptyHint(String text) {
        TextView empty = new TextView(activity);
        empty.setText(text);
        empty.setTextColor(palette.muted);
        empty.setTextSize(13);
        empty.setPadding(ui.dp(2), 0, 0, ui.dp(8));
        return empty;
    }

    /**
     * Walks children from last to first, so removeViewAt(i) never shifts a child that has not been
     * visited yet. Only views with id R.id.sermon_card are pooled; headers, tabs and messages stay
     * in place. Example: 50 cards and an empty pool means the last 40 are pooled and the first 10
     * stay in the container.
     */
    void recycleCards(LinearLayout listContainer) {
        for (int i = listContainer.getChildCount() - 1; i >= 0; i--) {
            if (cardPool.size() >= CARD_POOL_LIMIT) return;
            View child = listContainer.getChildAt(i);
            if (child.getId() != R.id.sermon_card) continue;
            listContainer.removeViewAt(i);
            cardPool.add(child);
        }
    }

    /**
     * Inflates with attachToRoot false, so the new card has no parent and addSermonCard can set
     * its layout params and add it itself.
     */
    private View obtainCard(LinearLayout listContainer) {
        if (!cardPool.isEmpty()) {
            return cardPool.remove(cardPool.size() - 1);
        }
        return LayoutInflater.from(activity).inflate(R.layout.item_sermon, listContainer, false);
    }

    /**
     * Binds every visual field on each call, because a pooled card still shows its previous
     * sermon. The card is added at the end of the container, so call order sets display order.
     */
    void addSermonCard(Sermon sermon) {
        LinearLayout listContainer = host.listContainer();
        View card = obtainCard(listContainer);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, ui.dp(7), 0, ui.dp(7));
        card.setLayoutParams(cardParams);
        // refreshFavoriteBadges finds this card later by comparing its tag with a sermon id.
        card.setTag(sermon.id);

        ImageView thumbnail = card.findViewById(R.id.sermon_thumbnail);
        TextView title = card.findViewById(R.id.sermon_title);
        TextView meta = card.findViewById(R.id.sermon_meta);
        TextView sermonStatus = card.findViewById(R.id.sermon_status);
        LinearLayout content = card.findViewById(R.id.sermon_content);
        LinearLayout nowPlayingBars = card.findViewById(R.id.sermon_now_playing);
        ProgressBar downloadBar = card.findViewById(R.id.sermon_download_progress);
        Button more = card.findViewById(R.id.sermon_more);
        ui.setButtonIcon(more, R.drawable.ic_more_vert_24, palette.gold, 24);
        ImageView favoriteBadge = card.findViewById(R.id.sermon_favorite);

        // Reset any state the card may carry from its previous (recycled) binding.
        favoriteBadge.setImageTintList(ColorStateList.valueOf(palette.favorite));
        // An exit animation from refreshFavoriteBadges may still be running on a recycled card,
        // and its end action would hide the badge after this bind. Cancelling it and restoring
        // scale and alpha gives the badge a full-size starting state before visibility is set from
        // preferences.
        favoriteBadge.animate().cancel();
        favoriteBadge.setScaleX(1f);
        favoriteBadge.setScaleY(1f);
        favoriteBadge.setAlpha(1f);
        favoriteBadge.setVisibility(preferences.isFavorite(sermon.id) ? View.VISIBLE : View.GONE);
        if (content != null) {
            content.setPadding(0, 0, ui.isTinyScreen() ? ui.dp(36) : ui.dp(40), 0);
        }

        // Scale the card's thumbnail down on smaller screens so more of the text fits.
        int thumbSize = ui.isTinyScreen() ? ui.dp(72) : (ui.isCompactScreen() ? ui.dp(84) : ui.dp(104));
        // The tiny check comes first, so a screen flagged both tiny and compact gets 72 dp with an
        // 8 dp gap; a compact-only screen gets 84 dp with 10 dp.
        LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
        thumbParams.setMargins(0, 0, ui.isTinyScreen() ? ui.dp(8) : (ui.isCompactScreen() ? ui.dp(10) : ui.dp(14)), 0);
        thumbnail.setLayoutParams(thumbParams);

        Sermon activeSermon = host.activeSermon();
        // Matching is by id, so a different Sermon object with the same id still counts as
        // playing.
        boolean nowPlaying = activeSermon != null && activeSermon.id.equals(sermon.id);

        // The title is one point smaller while this sermon is playing.
        float baseTitleSize = ui.isTinyScreen() ? 13 : (ui.isCompactScreen() ? 14 : 15);
        title.setText(sermon.title);
        // Example: on a compact screen the base size is 14, so the playing sermon's title is 13.
        title.setTextSize(nowPlaying ? baseTitleSize - 1 : baseTitleSize);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(nowPlaying ? palette.gold : palette.ink);

        // The bars view may be absent from the layout. startEqualizerAnimation removes old bars
        // first, so rebinding a playing card does not stack extra bars.
        if (nowPlayingBars != null) {
            if (nowPlaying) {
                startEqualizerAnimation(nowPlayingBars);
                nowPlayingBars.setVisibility(View.VISIBLE);
            } else {
                nowPlayingBars.setVisibility(View.GONE);
            }
        }

        // With preacher P, date D and series S, the text is "P · D" then S on a second line; an
        // empty date or series drops its part, and the preacher slot always holds whatever
        // Formats.valueOrDash returns.
        String metaText = Formats.valueOrDash(sermon.preacher);
        if (!sermon.date.isEmpty()) metaText += " · " + sermon.date;
        if (!sermon.series.isEmpty()) metaText += "\n" + sermon.series;
        meta.setText(metaText);
        meta.setTextColor(palette.muted);
        meta.setTextSize(ui.isTinyScreen() ? 10 : (ui.isCompactScreen() ? 11 : 12));
        // On tiny screens only one line is shown, which cuts off the series line.
        meta.setMaxLines(ui.isTinyScreen() ? 1 : 2);

        // Order matters: the download call runs second and overwrites the status text whenever a
        // percent exists; with no percent, the status from preferences stays.
        applySermonStatus(sermonStatus, sermon.id);
        applyDownloadProgressToCard(sermonStatus, downloadBar, downloader.progressOf(sermon.id));

        imageLoader.load(ApiConfig.sermonThumbUrl(sermon), thumbnail);
        more.setOnClickListener(v -> showSermonMenu(more, sermon));

        // Tapping a card toggles playback. While it is downloading, tapping instead offers to cancel
        // the download.
        View.OnClickListener cardListener = downloader.isDownloading(sermon.id)
                ? v -> host.confirmCancelDownload(sermon)
                : v -> host.togglePlayback(sermon);
        // The listener is chosen once at bind time from the current download state, so the card
        // keeps it until it is bound again.
        card.setOnClickListener(cardListener);
        thumbnail.setOnClickListener(cardListener);
        listContainer.addView(card);
    }

    /**
     * Animates a small equalizer in the given container: three bars pulse at different speeds
     * and phases in the accent color. Each bar stops its animation when the view detaches.
     */
    void startEqualizerAnimation(LinearLayout container) {
        startEqualizerAnimation(container, palette.gold);
    }

    /**
     * Same as {@link #startEqualizerAnimation(LinearLayout)} but with an explicit color. Bar count,
     * motion, and lifecycle stay identical.
     */
    void startEqualizerAnimation(LinearLayout container, int color) {
        // Three bars of 3 by 13 dp; durations and minScale are indexed by bar number 0 to 2.
        int barWidth = ui.dp(3);
        int barHeight = ui.dp(13);
        long[] durations = {420, 560, 480};
        float[] minScale = {0.35f, 0.55f, 0.30f};

        // Clearing first keeps repeated calls on the same container at exactly three bars.
        container.removeAllViews();
        for (int i = 0; i < 3; i++) {
            View bar = new View(activity);
            bar.setBackgroundColor(color);

            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(barWidth, barHeight);
            if (i > 0) barParams.setMarginStart(ui.dp(2));
            container.addView(bar, barParams);

            // With the pivot at the bottom edge, bars shrink down toward their base instead of
            // toward the middle.
            bar.setPivotY(barHeight);
            final ObjectAnimator animator = ObjectAnimator.ofFloat(bar, "scaleY", 1f, minScale[i]);
            animator.setDuration(durations[i]);
            // Delays of 0, 90 and 180 ms put the bars out of phase.
            animator.setStartDelay(i * 90L);
            // REVERSE plus INFINITE makes each bar swing back and forth forever; bar 0 goes from 1
            // to 0.35 in 420 ms and back, an 840 ms cycle.
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();

            // The animator is cancelled on detach and not restarted on attach, so a re-attached
            // bar stays still until this method runs again.
            bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { }
                @Override public void onViewDetachedFromWindow(View v) { animator.cancel(); }
            });
        }
    }

    /**
     * Looks only at direct children of the list container whose tag equals the id, so tabs,
     * headers and messages are skipped. It reads the favorite state fresh, so call it after
     * preferences have changed.
     */
    void refreshFavoriteBadges(String sermonId) {
        LinearLayout listContainer = host.listContainer();
        if (listContainer == null) return;
        boolean favorite = preferences.isFavorite(sermonId);
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View child = listContainer.getChildAt(i);
            if (!sermonId.equals(child.getTag())) continue;
            View badge = child.findViewById(R.id.sermon_favorite);
            if (badge == null) continue;
            if (favorite) {
                // Pop the badge in.
                badge.setVisibility(View.VISIBLE);
                // Starts small and transparent so the badge grows and fades in to full size.
                badge.setScaleX(0.4f);
                badge.setScaleY(0.4f);
                badge.setAlpha(0f);
                Motion.enter(badge, Motion.STANDARD_MS)
                        .scaleX(1f).scaleY(1f).alpha(1f).start();
            } else {
                // Shrink it back out, then hide to free layout space.
                Motion.exit(badge, Motion.QUICK_MS)
                        .scaleX(0.4f).scaleY(0.4f).alpha(0f)
                        .withEndAction(() -> {
                            // Scale and alpha are restored after hiding, so the next time the
                            // badge is shown it appears at full size without an animation.
                            badge.setVisibility(View.GONE);
                            badge.setScaleX(1f);
                            badge.setScaleY(1f);
                            badge.setAlpha(1f);
                        })
                        .start();
            }
        }
    }

    /**
     * Precedence: completed wins over any saved position, then a positive saved position means in
     * progress, else not started. A completed sermon with a saved position still shows
     * "Terminado".
     */
    void applySermonStatus(TextView statusView, String sermonId) {
        if (statusView == null) return;
        if (preferences.isCompleted(sermonId)) {
            statusView.setText("Terminado");
            statusView.setTextColor(palette.success);
            return;
        }
        long savedPosition = preferences.playbackPosition(sermonId);
        if (savedPosition > 0) {
            statusView.setText("En progreso");
            statusView.setTextColor(palette.gold);
            return;
        }
        statusView.setText("No empezado");
        statusView.setTextColor(palette.muted);
    }

    // Updates a card's status label and its progress bar together when a download percent
    // arrives, or hides the bar when there is no percent.
    void applyDownloadProgressToCard(TextView statusView, ProgressBar downloadBar, Integer percent) {
        // With no bar, the status text is left alone too. A null percent hides the bar but leaves
        // the status text as applySermonStatus set it.
        if (downloadBar == null) return;
        if (percent == null) {
            downloadBar.setVisibility(View.GONE);
            return;
        }
        downloadBar.setVisibility(View.VISIBLE);
        downloadBar.setProgress(percent);
        if (statusView != null) {
            statusView.setText("Descargando… " + percent + "%");
            statusView.setTextColor(palette.gold);
        }
    }

    /**
     * Menu item ids 1 to 8 are the switch cases below, and the order argument keeps the display
     * order. The favorite label, download label and download state are captured when the menu is
     * built.
     */
    void showSermonMenu(View anchor, Sermon sermon) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        String favoriteLabel = preferences.isFavorite(sermon.id) ? "Quitar de favoritos" : "Añadir a favoritos";
        popup.getMenu().add(0, 1, 0, favoriteLabel);
        popup.getMenu().add(0, 2, 1, "Compartir");
        popup.getMenu().add(0, 3, 2, "Notas personales");
        popup.getMenu().add(0, 4, 3, "Ver detalles");
        boolean downloadInProgress = downloader.isDownloading(sermon.id);
        popup.getMenu().add(0, 5, 4, downloadInProgress
                ? "Cancelar descarga"
                : (downloader.isDownloaded(sermon) ? "Eliminar descarga" : "Descargar para escuchar sin conexión"));
        // A saved position above zero is the same test applySermonStatus uses for "En progreso".
        boolean hasPlaybackProgress = preferences.playbackPosition(sermon.id) > 0;
        boolean homeMode = host.homeMode();
        boolean historyOnly = host.historyOnly();
        // True only when none of the mode flags is set, that is, the full library list.
        boolean plainLibraryMode = !homeMode && !host.favoritesOnly() && !historyOnly && !host.downloadsOnly() && !host.seriesOnly();

        // "Dejar de seguir" sale solo en la portada o en la biblioteca completa.
        if (hasPlaybackProgress && (homeMode || plainLibraryMode)) {
            popup.getMenu().add(0, 6, 5, "Dejar de seguir escuchando");
        }

        // "Quitar del historial" solo aparece en la pestaña Historial y si la predicación está en él.
        if (historyOnly && preferences.history().contains(sermon.id)) {
            popup.getMenu().add(0, 7, 6, "Quitar del historial");
        }

        // Alterna la marca de terminada.
        popup.getMenu().add(0, 8, 7, preferences.isCompleted(sermon.id)
                ? "Marcar como no empezado"
                : "Marcar como terminado");
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: {
                    // The previous state is read before toggling; it picks the toast text and
                    // decides re-rendering. In favorites mode, removing a favorite rebuilds the
                    // list so its card disappears, while adding one only animates the badge.
                    boolean wasFavorite = preferences.isFavorite(sermon.id);
                    preferences.toggleFavorite(sermon.id);
                    refreshFavoriteBadges(sermon.id);
                    Toast.makeText(activity,
                            wasFavorite ? "Eliminada de favoritos" : "Añadida a favoritos",
                            Toast.LENGTH_SHORT).show();
                    if (host.favoritesOnly() && wasFavorite) host.renderSermons();
                    return true;
                }
                case 2: host.shareSermon(sermon); return true;
                case 3: host.showNotesDialog(sermon); return true;
                case 4: host.showSermonDetails(sermon); return true;
                // Uses downloadInProgress captured when the menu was built; the downloaded check
                // is read again at click time.
                case 5:
                    // Acts on the download state the entry's label was built from: cancels a running
                    // download, otherwise deletes an existing offline copy or downloads the sermon.
                    if (downloadInProgress) {
                        downloader.cancel(sermon.id);
                    } else if (downloader.isDownloaded(sermon)) {
                        host.deleteDownloadedSermon(sermon);
                    } else {
                        downloader.download(sermon);
                    }
                    return true;
                // Both this action and the next re-render the whole current screen, because status
                // labels and history membership change.
                case 6:
                    host.stopPlaybackAndForgetPosition(sermon.id);
                    Toast.makeText(activity, "Ya empezará desde el principio",
                            Toast.LENGTH_SHORT).show();
                    host.renderCurrentScreen();
                    return true;
                case 7:
                    host.resetSermonHistoryAndProgress(sermon.id);
                    Toast.makeText(activity, "Quitada del historial",
                            Toast.LENGTH_SHORT).show();
                    host.renderCurrentScreen();
                    return true;
                case 8:
                    // Completion is read again at click time, so the action follows the current
                    // state even if the label was built from an older one.
                    if (preferences.isCompleted(sermon.id)) {
                        host.markSermonNotStarted(sermon.id);
                        Toast.makeText(activity, "Marcada como no empezada",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        host.markSermonCompleted(sermon.id);
                        Toast.makeText(activity, "Marcada como terminada",
                                Toast.LENGTH_SHORT).show();
                    }
                    host.renderCurrentScreen();
                    return true;
                // Returning false reports the click as unhandled; no added item reaches this case.
                default: return false;
            }
        });
        popup.show();
    }

}

/*
 * Builds the home tab inside the host's list container. With no sermons it shows only a waiting
 * message; otherwise it adds a continue-listening card for the sermon with the newest saved
 * playback, a card for the first sermon unless that is the same one, a series preview, a notes
 * shortcut and the first three sermon cards. Featured cards are built once per render and then
 * updated in place by applyFeaturedCardState, which finds their children through ids generated per
 * instance. playButtons lets refreshPlayButtons swap play and pause icons without a rebuild.
 * Pending sermons or events are opened only after all of this content exists.
 */
package es.ralsalio.iglesiadelpuente;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

final class HomeScreen {
    private final Activity activity;
    private final UiKit ui;
    private final ColorPalette palette;
    private final ImageLoader imageLoader;
    private final UserPreferences preferences;
    private final SermonDownloader downloader;
    private final SeriesScreen seriesScreen;
    private final SermonListScreen listScreen;
    private final ScreenHost host;
    /**
     * These ids are generated once per HomeScreen, and every featured card reuses the same five.
     * Lookups must therefore go through findViewById on one specific card; a search of the whole
     * container would return the first match.
     */
    private final int featuredMetaViewId = View.generateViewId();
    private final int featuredDownloadBarViewId = View.generateViewId();
    private final int featuredResumeProgressViewId = View.generateViewId();
    private final int featuredRemainingViewId = View.generateViewId();
    private final int featuredProgressRowViewId = View.generateViewId();
    /**
     * Keyed by sermon id, so a second featured card for the same id would replace the first entry.
     * render never builds two cards for the same id, because the latest-sermon card is skipped
     * when it matches the resume card.
     */
    private final Map<String, Button> playButtons = new HashMap<>();

    HomeScreen(
            Activity activity,
            UiKit ui,
            ColorPalette palette,
            ImageLoader imageLoader,
            UserPreferences preferences,
            SermonDownloader downloader,
            SeriesScreen seriesScreen,
            SermonListScreen listScreen,
            ScreenHost host
    ) {
        this.activity = activity;
        this.ui = ui;
        this.palette = palette;
        this.imageLoader = imageLoader;
        this.preferences = preferences;
        this.downloader = downloader;
        this.seriesScreen = seriesScreen;
        this.listScreen = listScreen;
        this.host = host;
    }

    void render() {
        LinearLayout listContainer = host.listContainer();
        // Returning here leaves the old views and playButtons untouched when the host has no
        // container to draw into.
        if (listContainer == null) return;
        host.updateHomeStatus();
        host.clearListContainer();
        // Cleared together with the container so that refreshPlayButtons only ever touches buttons
        // from the current layout.
        playButtons.clear();
        host.showSearchInput("Buscar predicaciones, series o temas");

        // Returning early skips the series preview, notes card and pending-open calls until
        // sermons have loaded.
        if (host.sermons().isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("Las predicaciones aparecerán aquí cuando termine la carga.");
            empty.setTextColor(palette.muted);
            empty.setPadding(ui.dp(4), ui.dp(24), ui.dp(4), ui.dp(24));
            listContainer.addView(empty);
            return;
        }

        // Localiza la predicación con la reproducción guardada más reciente.
        Sermon resumeSermon = null;
        // Any saved timestamp of zero or more beats this starting value. Ties keep the earlier
        // sermon in list order because the comparison is strict. For example, with A at position
        // 0, B updated at 100 and C updated at 250, A is skipped and C wins.
        long resumeUpdatedAt = -1;
        for (Sermon sermon : host.sermons()) {
            // Sermons whose stored position is zero or negative never qualify for resume, whatever
            // their timestamp.
            if (preferences.playbackPosition(sermon.id) <= 0) continue;
            long updatedAt = preferences.playbackUpdatedAt(sermon.id);
            if (updatedAt > resumeUpdatedAt) {
                resumeUpdatedAt = updatedAt;
                resumeSermon = sermon;
            }
        }

        if (resumeSermon != null) {
            listContainer.addView(ui.sectionHeaderWithAction("Continuar escuchando", "Ver todo", v -> host.showHistoryOnly()));
            addFeaturedListeningCard(resumeSermon, true);
        }

        // “Última predicación” muestra el primer sermón de la lista; si ya está en
        // “Continuar escuchando”, no se repite.
        boolean latestDiffersFromResume = resumeSermon == null || !resumeSermon.id.equals(host.sermons().get(0).id);
        if (latestDiffersFromResume) {
            listContainer.addView(ui.sectionHeaderWithAction("Última predicación", "Ver todas", v -> host.showLibrary()));
            addFeaturedListeningCard(host.sermons().get(0), false);
        }

        listContainer.addView(ui.sectionHeaderWithAction("Series", "Ver todas", v -> host.showSeries()));
        seriesScreen.addPreview();

        addNotesHomeCard();

        listContainer.addView(ui.sectionTitle("Últimas predicaciones"));
        // Math.min stops the loop at the list size, so a list of two sermons adds two cards
        // instead of failing at index 2.
        for (int i = 0; i < Math.min(3, host.sermons().size()); i++) {
            listScreen.addSermonCard(host.sermons().get(i));
        }

        // These run after every view is added, so anything they open sits on a complete home
        // screen.
        host.openPendingSermonIfAvailable();
        host.openPendingEventIfAvailable();
    }

    private void addFeaturedListeningCard(Sermon sermon, boolean continueListening) {
        LinearLayout listContainer = host.listContainer();
        LinearLayout card = new LinearLayout(activity);
        // applyFeaturedCardState reads the continue-listening flag back from the keyed tag. Both
        // tags must be set before that method runs at the end of this builder.
        card.setTag(sermon.id);
        card.setTag(R.id.sermon_card, continueListening);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        // Continue-listening cards use the hero colours with a border. The other featured card
        // uses the plain surface colour.
        card.setBackground(continueListening
                ? ui.roundedStroke(palette.hero, 20, palette.heroBorder)
                : ui.makeRounded(palette.surface, 20));

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(ui.makeRounded(continueListening ? palette.heroTrack : palette.surfaceAlt, 14));
        image.setClipToOutline(true);
        // Thumbnails are 64dp square on tiny screens and 76dp otherwise. The play button below
        // scales the same way, 46dp versus 52dp.
        int thumbSize = ui.dp(ui.isTinyScreen() ? 64 : 76);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
        top.addView(image, imageParams);
        imageLoader.load(ApiConfig.sermonThumbUrl(sermon), image);

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(ui.dp(14), 0, ui.dp(10), 0);

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        Sermon activeSermon = host.activeSermon();
        // A card counts as active when the host's current sermon has the same id. An active card
        // gets a 15sp accent-coloured title and an animated equalizer in front of it.
        boolean isActive = activeSermon != null && activeSermon.id.equals(sermon.id);
        int accentColor = continueListening ? palette.goldFill : palette.gold;
        TextView title = new TextView(activity);
        title.setText(sermon.title);
        title.setTextSize(isActive ? 15 : 16);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setTextColor(isActive ? accentColor : (continueListening ? palette.onHero : palette.ink));
        if (isActive) {
            LinearLayout equalizer = new LinearLayout(activity);
            equalizer.setOrientation(LinearLayout.HORIZONTAL);
            equalizer.setGravity(Gravity.BOTTOM);
            LinearLayout.LayoutParams eqParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(14));
            eqParams.setMarginEnd(ui.dp(6));
            listScreen.startEqualizerAnimation(equalizer, accentColor);
            titleRow.addView(equalizer, eqParams);
        }
        // Width 0 with weight 1 lets the title fill whatever space the equalizer leaves. The title
        // then ellipsizes after two lines.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        text.addView(titleRow);
        TextView meta = new TextView(activity);
        // The meta text is left empty here; applyFeaturedCardState fills in either the download
        // percentage or the preacher and date.
        meta.setId(featuredMetaViewId);
        meta.setTextSize(13);
        meta.setPadding(0, ui.dp(4), 0, 0);
        meta.setMaxLines(1);
        meta.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(meta);

        ProgressBar downloadProgress = new ProgressBar(
                activity,
                null,
                android.R.attr.progressBarStyleHorizontal
        );
        downloadProgress.setId(featuredDownloadBarViewId);
        downloadProgress.setMax(100);
        ui.styleProgressBar(downloadProgress,
                continueListening ? palette.heroTrack : palette.line,
                accentColor,
                2);
        // The download bar stays hidden until applyFeaturedCardState receives a non-null progress
        // value.
        downloadProgress.setVisibility(View.GONE);
        LinearLayout.LayoutParams downloadProgressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ui.dp(4)
        );
        downloadProgressParams.setMargins(0, ui.dp(8), 0, 0);
        text.addView(downloadProgress, downloadProgressParams);

        top.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button play = new Button(activity);
        play.setAllCaps(false);
        play.setMinWidth(0);
        play.setMinHeight(0);
        play.setStateListAnimator(null);
        GradientDrawable playBg = new GradientDrawable();
        playBg.setShape(GradientDrawable.OVAL);
        playBg.setColor(palette.goldFill);
        play.setBackground(playBg);
        // The icon shows pause only when this sermon is active and the host reports playback.
        // Later changes are applied by refreshPlayButtons rather than by rebuilding the card.
        boolean isPlaying = isActive && host.isPlaying();
        ui.setButtonIcon(play, isPlaying ? R.drawable.ic_pause_24 : R.drawable.ic_play_arrow_24,
                palette.onGold, 24);
        play.setContentDescription(continueListening ? "Reanudar" : "Escuchar");
        play.setOnClickListener(v -> host.togglePlayback(sermon));
        int playSize = ui.dp(ui.isTinyScreen() ? 46 : 52);
        top.addView(play, new LinearLayout.LayoutParams(playSize, playSize));
        playButtons.put(sermon.id, play);
        card.addView(top);

        LinearLayout progressRow = new LinearLayout(activity);
        progressRow.setId(featuredProgressRowViewId);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);

        ProgressBar progress = new ProgressBar(
                activity,
                null,
                android.R.attr.progressBarStyleHorizontal
        );
        progress.setId(featuredResumeProgressViewId);
        progress.setMax(100);
        ui.styleProgressBar(progress,
                continueListening ? palette.heroTrack : palette.line,
                palette.goldFill,
                2);
        progressRow.addView(progress, new LinearLayout.LayoutParams(0, ui.dp(4), 1f));

        TextView remaining = new TextView(activity);
        remaining.setId(featuredRemainingViewId);
        remaining.setTextSize(12);
        remaining.setTextColor(continueListening ? palette.onHeroMuted : palette.muted);
        remaining.setPadding(ui.dp(10), 0, 0, 0);
        progressRow.addView(remaining, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        LinearLayout.LayoutParams progressRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progressRowParams.setMargins(0, ui.dp(14), 0, 0);
        card.addView(progressRow, progressRowParams);

        // Returning true consumes the long press, so the card's click listener does not also fire.
        card.setOnLongClickListener(v -> {
            listScreen.showSermonMenu(card, sermon);
            return true;
        });

        // The first state is applied through the same method used for later updates, so building a
        // card and refreshing it cannot drift apart. A null progress value takes the
        // not-downloading branch.
        applyFeaturedCardState(card, sermon, downloader.progressOf(sermon.id));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, ui.dp(4), 0, ui.dp(8));
        listContainer.addView(card, params);
    }

    /**
     * Switches a featured card between two layouts. During a download it shows the percentage and
     * the download bar. Otherwise it shows preacher, date and the resume row. It also resets the
     * click action to match. Missing child views are skipped one by one, so the method works on
     * any view carrying these ids.
     */
    void applyFeaturedCardState(View card, Sermon sermon, Integer progressPercent) {
        // A missing or non-Boolean tag counts as false, and the card takes the regular colours.
        boolean continueListening = Boolean.TRUE.equals(card.getTag(R.id.sermon_card));
        TextView meta = card.findViewById(featuredMetaViewId);
        ProgressBar downloadProgress = card.findViewById(featuredDownloadBarViewId);
        ProgressBar progress = card.findViewById(featuredResumeProgressViewId);
        TextView remaining = card.findViewById(featuredRemainingViewId);
        View progressRow = card.findViewById(featuredProgressRowViewId);

        if (progressPercent != null) {
            if (meta != null) {
                meta.setText("Descargando… " + progressPercent + "%");
                meta.setTextColor(continueListening ? palette.goldFill : palette.gold);
            }
            if (downloadProgress != null) {
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setProgress(progressPercent);
            }
            // The resume row is hidden during a download so that the two progress bars never
            // appear together.
            if (progressRow != null) progressRow.setVisibility(View.GONE);
        } else {
            if (meta != null) {
                String metaText = Formats.valueOrDash(sermon.preacher);
                // With an empty date only the preacher part is shown. Otherwise the date follows a
                // middle dot, as in "preacher · date".
                if (!sermon.date.isEmpty()) {
                    metaText += " · " + sermon.date;
                }
                meta.setText(metaText);
                meta.setTextColor(continueListening ? palette.onHeroMuted : palette.muted);
            }
            if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);

            int resumePosition = preferences.playbackPosition(sermon.id);
            int resumeDuration = preferences.playbackDuration(sermon.id);
            // Both values must be positive. This keeps the row hidden for unsaved playback and
            // rules out division by zero in the percentage below.
            boolean showResume = resumePosition > 0 && resumeDuration > 0;
            if (progressRow != null) {
                progressRow.setVisibility(showResume ? View.VISIBLE : View.GONE);
            }
            if (showResume && progress != null) {
                // Multiplying as a long keeps large millisecond positions from overflowing int,
                // and the result is capped at 100. For example, position 1,500,000 of duration
                // 3,000,000 gives 50.
                progress.setProgress((int) Math.min(100, resumePosition * 100L / resumeDuration));
            }
            if (showResume && remaining != null) {
                // The remaining milliseconds are rounded up to whole minutes, and a negative
                // remainder counts as 0. For example, 3,000,000 minus 2,950,000 leaves 50,000 ms,
                // which is 0.83 minutes, so ceil gives 1 and the text reads "Queda 1 min".
                int minutesLeft = (int) Math.ceil(Math.max(0, resumeDuration - resumePosition) / 60000.0);
                remaining.setText(minutesLeft == 1 ? "Queda 1 min" : "Quedan " + minutesLeft + " min");
            }
        }

        // The listener is replaced on every call. A tap during a download asks to cancel it;
        // otherwise the tap toggles playback for this sermon.
        card.setOnClickListener(progressPercent != null
                ? v -> host.confirmCancelDownload(sermon)
                : v -> host.togglePlayback(sermon));
    }

    /**
     * Only one button can show pause: the one whose key equals activeSermonId, and only while
     * playing is true. Every button is enabled again whatever its state was before.
     */
    void refreshPlayButtons(String activeSermonId, boolean playing) {
        for (Map.Entry<String, Button> entry : playButtons.entrySet()) {
            boolean isPlayingThis = playing && entry.getKey().equals(activeSermonId);
            ui.setButtonIcon(entry.getValue(),
                    isPlayingThis ? R.drawable.ic_pause_24 : R.drawable.ic_play_arrow_24,
                    palette.onGold, 24);
            entry.getValue().setEnabled(true);
        }
    }

    /**
     * Appends a shortcut card that opens the notes dialog for the first sermon in the host's list.
     */
    private void addNotesHomeCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        card.setBackground(ui.makeRounded(palette.surface, 16));

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(ui.iconDrawable(R.drawable.ic_edit_note_24,
                palette.darkMode ? palette.goldFill : palette.ink, 24));
        icon.setBackground(ui.makeRounded(palette.goldSoft, 14));
        icon.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
        card.addView(icon, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));

        LinearLayout textCol = new LinearLayout(activity);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setPadding(ui.dp(12), 0, 0, 0);
        TextView title = new TextView(activity);
        title.setText("Notas personales");
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(palette.ink);
        textCol.addView(title);
        TextView desc = new TextView(activity);
        desc.setText("Guarda tus reflexiones de cada predicación.");
        desc.setTextSize(12);
        desc.setTextColor(palette.muted);
        desc.setPadding(0, ui.dp(4), 0, 0);
        textCol.addView(desc);
        card.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView arrow = new TextView(activity);
        arrow.setText("›");
        arrow.setTextSize(28);
        arrow.setGravity(Gravity.CENTER);
        arrow.setTextColor(palette.gold);
        card.addView(arrow, new LinearLayout.LayoutParams(ui.dp(28), ViewGroup.LayoutParams.MATCH_PARENT));

        card.setOnClickListener(v -> {
            // Emptiness is checked at click time, because the sermon list may have changed since
            // the card was built.
            if (!host.sermons().isEmpty()) host.showNotesDialog(host.sermons().get(0));
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ui.dp(14), 0, ui.dp(4));
        host.listContainer().addView(card, params);
    }
}

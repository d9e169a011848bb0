/*
 * Contract that a screen owner implements so helpers such as SeriesScreen can work without the
 * activity itself. It exposes the container that views are added to, the current mode and filter
 * state, the sermon list and series covers, plus navigation, playback, download, history and
 * dialog actions. SeriesScreen treats a null listContainer as nothing to draw and expects
 * seriesCoverUrl to return "" when no cover is registered.
 */
package es.ralsalio.iglesiadelpuente;

import android.widget.LinearLayout;

import java.util.List;

interface ScreenHost {
    LinearLayout listContainer();
    void clearListContainer();
    void showHistoryOnly();
    void showFavoritesOnly();
    void showDownloadsOnly();
    void showLibrary();
    void showSeriesDetail(String selectedSeries);
    void showSeries();
    void showNotesDialog(Sermon sermon);
    void deleteDownloadedSermon(Sermon sermon);
    void confirmCancelDownload(Sermon sermon);
    void shareSermon(Sermon sermon);
    void showSermonDetails(Sermon sermon);
    void renderSermons();
    void clearHistory();
    void renderCurrentScreen();
    void markSermonCompleted(String sermonId);
    void resetSermonHistoryAndProgress(String sermonId);
    void markSermonNotStarted(String sermonId);
    void togglePlayback(Sermon sermon);
    void stopPlaybackAndForgetPosition(String sermonId);
    void openPendingEventIfAvailable();
    void openPendingSermonIfAvailable();
    void updateHomeStatus();
    void showSearchInput(String hint);
    Sermon activeSermon();
    boolean isPlaying();
    boolean homeMode();
    boolean favoritesOnly();
    boolean downloadsOnly();
    boolean historyOnly();
    boolean seriesOnly();
    String searchQuery();
    String selectedSeries();
    List<Sermon> sermons();
    String seriesCoverUrl(String seriesName);
}

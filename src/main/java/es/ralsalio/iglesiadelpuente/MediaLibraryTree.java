/*
 * Exposes the cached sermon catalog as a browsable Media3 tree. The root holds four fixed folders,
 * each distinct series gets a folder whose id is "serie/" plus its name, and sermons are playable
 * leaves. children and item use the same ids, so any folder id listed by children resolves again
 * through item. Every non-root lookup reparses the catalog from the JSON cached in
 * UserPreferences, so results follow the latest cache at the cost of a full parse per call. Style
 * extras hint list or grid layout to browsing clients, and each sermon carries a playback-status
 * extra derived from stored progress.
 */
package es.ralsalio.iglesiadelpuente;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Árbol navegable de la biblioteca de medios. */
final class MediaLibraryTree {
    /**
     * Fixed folder ids. PREFIX_SERIES is joined with a series name to form series folder ids, for
     * example "serie/Romanos".
     */
    static final String ID_ROOT = "root", ID_SERMONS = "sermones", ID_SERIES = "series",
            ID_FAVORITES = "favoritos", ID_DOWNLOADS = "descargadas", PREFIX_SERIES = "serie/";

    /** Clave de estilo para los elementos navegables. */
    private static final String EXTRA_STYLE_BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    /** Clave de estilo para los elementos reproducibles. */
    private static final String EXTRA_STYLE_PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    /** Valor de estilo en cuadrícula. */
    private static final int STYLE_GRID = 2;
    /** Valor de estilo en lista. */
    private static final int STYLE_LIST = 1;

    /**
     * A stored position must be strictly greater than this to count as in progress. Exactly 5000
     * ms is still reported as not started.
     */
    private static final int STARTED_THRESHOLD_MS = 5000;

    private final Context context;
    /**
     * This is the source of the cached catalog JSON, the favorites, and the per-sermon progress
     * used for status extras.
     */
    private final UserPreferences preferences;

    MediaLibraryTree(Context context, UserPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    MediaItem root() {
        return browsableItem(ID_ROOT, "Iglesia del Puente", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED);
    }

    /**
     * The parentId must not be null for non-root ids, because the series check calls startsWith on
     * it. Unknown ids yield an empty list.
     */
    ImmutableList<MediaItem> children(String parentId) {
        if (ID_ROOT.equals(parentId)) {
            return ImmutableList.of(
                    browsableItem(ID_SERMONS, "Predicaciones", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED,
                            sermonListStyle(), null),
                    browsableItem(ID_SERIES, "Series", MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS,
                            seriesGridStyle(), null),
                    browsableItem(ID_FAVORITES, "Favoritos", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED,
                            sermonListStyle(), null),
                    browsableItem(ID_DOWNLOADS, "Descargadas", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED,
                            sermonListStyle(), null));
        }

        // The catalog is parsed once per call and shared by the filters below. Their output keeps
        // catalog order, not the order of the favorites set.
        List<Sermon> sermons = catalog();
        if (ID_SERMONS.equals(parentId)) return playableItems(sermons);
        if (ID_FAVORITES.equals(parentId)) {
            Set<String> favorites = preferences.favorites();
            ImmutableList.Builder<MediaItem> items = ImmutableList.builder();
            for (Sermon sermon : sermons) {
                if (favorites.contains(sermon.id)) items.add(playableItem(sermon));
            }
            return items.build();
        }
        if (ID_DOWNLOADS.equals(parentId)) {
            ImmutableList.Builder<MediaItem> items = ImmutableList.builder();
            for (Sermon sermon : sermons) {
                if (SermonDownloader.isDownloaded(context, sermon)) {
                    items.add(playableItem(sermon));
                }
            }
            return items.build();
        }
        if (ID_SERIES.equals(parentId)) {
            // The TreeMap sorts series folders by name in String order, which is case-sensitive.
            // The first sermon of each series in catalog order supplies its cover. For example, if
            // A and B are both in "Romanos", A's thumbnail is used.
            Map<String, Sermon> covers = new TreeMap<>();
            for (Sermon sermon : sermons) {
                // Sermons with a null or blank series get no folder here, even though
                // seriesNameFor would otherwise be asked to name them.
                if (sermon.series == null || sermon.series.trim().isEmpty()) continue;
                String name = SeriesScreen.seriesNameFor(sermon);
                if (!covers.containsKey(name)) covers.put(name, sermon);
            }
            ImmutableList.Builder<MediaItem> items = ImmutableList.builder();
            for (Map.Entry<String, Sermon> entry : covers.entrySet()) {
                items.add(browsableItem(PREFIX_SERIES + entry.getKey(), entry.getKey(),
                        MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS, sermonListStyle(),
                        artworkUri(entry.getValue())));
            }
            return items.build();
        }
        // Matching uses the same seriesNameFor as folder creation, so "serie/Romanos" strips to
        // "Romanos" and lists every sermon that maps to that name.
        if (parentId.startsWith(PREFIX_SERIES)) {
            String series = parentId.substring(PREFIX_SERIES.length());
            ImmutableList.Builder<MediaItem> items = ImmutableList.builder();
            for (Sermon sermon : sermons) {
                if (series.equals(SeriesScreen.seriesNameFor(sermon))) items.add(playableItem(sermon));
            }
            return items.build();
        }
        return ImmutableList.of();
    }

    /**
     * Returns null for an unknown id. Series folders returned here carry no artwork, unlike the
     * same folders listed by children. A null mediaId throws at the startsWith check.
     */
    MediaItem item(String mediaId) {
        if (ID_ROOT.equals(mediaId)) return root();
        if (ID_SERMONS.equals(mediaId)) {
            return browsableItem(mediaId, "Predicaciones", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED,
                    sermonListStyle(), null);
        }
        if (ID_SERIES.equals(mediaId)) {
            return browsableItem(mediaId, "Series", MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS,
                    seriesGridStyle(), null);
        }
        if (ID_FAVORITES.equals(mediaId)) {
            return browsableItem(mediaId, "Favoritos", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED,
                    sermonListStyle(), null);
        }
        if (ID_DOWNLOADS.equals(mediaId)) {
            return browsableItem(mediaId, "Descargadas", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED,
                    sermonListStyle(), null);
        }
        if (mediaId.startsWith(PREFIX_SERIES)) {
            String series = mediaId.substring(PREFIX_SERIES.length());
            return browsableItem(mediaId, series, MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS,
                    sermonListStyle(), null);
        }

        Sermon sermon = findSermon(mediaId);
        return sermon == null ? null : playableItem(sermon);
    }

    /**
     * A null or empty id returns null without parsing. Otherwise the catalog is reparsed and
     * scanned linearly for the first matching id.
     */
    Sermon findSermon(String sermonId) {
        if (sermonId == null || sermonId.isEmpty()) return null;
        for (Sermon sermon : catalog()) {
            if (sermonId.equals(sermon.id)) return sermon;
        }
        return null;
    }

    /**
     * Any exception from parsing yields an empty list, so every folder appears empty instead of
     * the browse call failing.
     */
    List<Sermon> catalog() {
        try {
            return Sermon.parseAll(preferences.cachedContentJson());
        } catch (Exception ignored) {
            return ImmutableList.of();
        }
    }

    private ImmutableList<MediaItem> playableItems(List<Sermon> sermons) {
        ImmutableList.Builder<MediaItem> items = ImmutableList.builder();
        for (Sermon sermon : sermons) items.add(playableItem(sermon));
        return items.build();
    }

    /**
     * No URI is set on these items, only the id and metadata. They carry the podcast-episode type
     * and the listening-status extras.
     */
    private MediaItem playableItem(Sermon sermon) {
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(sermon.title)
                .setArtist(sermon.preacher == null || sermon.preacher.isEmpty()
                        ? "Iglesia del Puente" : sermon.preacher)
                .setAlbumTitle(sermon.series == null || sermon.series.isEmpty()
                        ? "Predicaciones" : sermon.series)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setExtras(listeningState(sermon));
        Uri artwork = artworkUri(sermon);
        if (artwork != null) metadata.setArtworkUri(artwork);
        return new MediaItem.Builder()
                .setMediaId(sermon.id)
                .setMediaMetadata(metadata.build())
                .build();
    }

    /**
     * Completion takes precedence over position. A completed sermon whose stored position is 0
     * still reports 2.
     */
    private Bundle listeningState(Sermon sermon) {
        // Estado de escucha: 0 sin empezar, 1 en curso y 2 finalizado.
        int status = preferences.isCompleted(sermon.id) ? 2
                : (preferences.playbackPosition(sermon.id) > STARTED_THRESHOLD_MS ? 1 : 0);
        Bundle extras = new Bundle();
        extras.putInt("android.media.extra.PLAYBACK_STATUS", status);
        return extras;
    }

    /**
     * A fresh Bundle is created on each call so that no two items share one mutable extras object.
     */
    private static Bundle sermonListStyle() {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_STYLE_PLAYABLE, STYLE_LIST);
        return extras;
    }

    private static Bundle seriesGridStyle() {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_STYLE_BROWSABLE, STYLE_GRID);
        return extras;
    }

    /**
     * Used for the root item, which has no style extras and no artwork.
     */
    private MediaItem browsableItem(String mediaId, String title, int mediaType) {
        return browsableItem(mediaId, title, mediaType, null, null);
    }

    private MediaItem browsableItem(String mediaId, String title, int mediaType,
            Bundle extras, Uri artwork) {
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(title)
                .setMediaType(mediaType)
                .setIsBrowsable(true)
                .setIsPlayable(false);
        if (extras != null) metadata.setExtras(extras);
        if (artwork != null) metadata.setArtworkUri(artwork);
        return new MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(metadata.build()).build();
    }

    /**
     * Unlike MediaItems.artworkUri, this never checks the local image cache. Returns null when
     * there is no thumbnail URL.
     */
    private Uri artworkUri(Sermon sermon) {
        // No dispara descargas aquí: solo se usa la URL remota.
        String url = ApiConfig.sermonThumbUrl(sermon);
        return url.isEmpty() ? null : Uri.parse(url);
    }
}

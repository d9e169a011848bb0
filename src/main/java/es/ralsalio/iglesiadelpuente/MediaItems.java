/*
 * Builds Media3 playback items and metadata for sermons. audioUrl prefers a downloaded local file
 * over the remote address, and forSermon combines that URI with the sermon id and the metadata
 * from metadataFor. Artwork follows the same idea: a non-empty cached thumbnail file is used
 * first, and the remote thumbnail URL otherwise. isPlayableUrl is a separate scheme check that
 * callers can apply to audioUrl's result.
 */
package es.ralsalio.iglesiadelpuente;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.File;

/** Conversiones de sermones a elementos y metadatos de Media3. */
final class MediaItems {
    private MediaItems() {}

    /**
     * A downloaded copy wins so playback can work offline. Otherwise a null audio field becomes an
     * empty string, and the trimmed path goes to ApiConfig.absoluteUrl.
     */
    static String audioUrl(Context context, Sermon sermon) {
        if (SermonDownloader.isDownloaded(context, sermon)) {
            return Uri.fromFile(SermonDownloader.fileFor(context, sermon)).toString();
        }
        return ApiConfig.absoluteUrl(sermon.audio == null ? "" : sermon.audio.trim());
    }

    static boolean isPlayableUrl(String audioUrl) {
        return !audioUrl.isEmpty()
                && (audioUrl.startsWith("http://")
                || audioUrl.startsWith("https://")
                || audioUrl.startsWith("file://"));
    }

    static MediaItem forSermon(Context context, Sermon sermon) {
        return new MediaItem.Builder()
                .setUri(audioUrl(context, sermon))
                .setMediaId(sermon.id)
                .setMediaMetadata(metadataFor(context, sermon))
                .build();
    }

    /**
     * A null or empty preacher or series falls back to fixed artist and album labels. Artwork is
     * set only when artworkUri finds one.
     */
    static MediaMetadata metadataFor(Context context, Sermon sermon) {
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(sermon.title)
                .setArtist(sermon.preacher == null || sermon.preacher.isEmpty()
                        ? "Iglesia del Puente" : sermon.preacher)
                .setAlbumTitle(sermon.series == null || sermon.series.isEmpty()
                        ? "Predicaciones" : sermon.series)
                .setIsBrowsable(false)
                .setIsPlayable(true);
        Uri artwork = artworkUri(context, sermon);
        if (artwork != null) metadata.setArtworkUri(artwork);
        return metadata.build();
    }

    private static Uri artworkUri(Context context, Sermon sermon) {
        String url = ApiConfig.sermonThumbUrl(sermon);
        if (url.isEmpty()) return null;
        File cached = ImageLoader.cacheFile(context, url);
        // A zero-length cache file is treated as absent, so the remote URL is used instead.
        if (cached.exists() && cached.length() > 0) {
            return Uri.fromFile(cached);
        }
        // Sin copia local se usa directamente la URL remota.
        return Uri.parse(url);
    }
}

// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.common;

import android.net.Uri;

/**
 * Items compare by identity in this stub, whereas media3's MediaItem overrides equals and hashCode
 * to compare its fields.
 */
public final class MediaItem {
    /** Where the media lies; null for an item that carries only its id. */
    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final String mediaId;
    public final MediaMetadata mediaMetadata;
    public final LocalConfiguration localConfiguration;

    private MediaItem(String mediaId, MediaMetadata mediaMetadata, LocalConfiguration localConfiguration) {
        this.mediaId = mediaId;
        this.mediaMetadata = mediaMetadata;
        this.localConfiguration = localConfiguration;
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata metadata = MediaMetadata.EMPTY;

        public Builder setUri(String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, metadata, uri == null ? null : new LocalConfiguration(uri));
        }
    }
}

// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

/**
 * Metadata compares by identity in this stub, whereas media3's MediaMetadata overrides equals and
 * hashCode to compare its fields.
 */
public final class MediaMetadata {
    public static final int MEDIA_TYPE_PODCAST_EPISODE = 5;
    public static final int MEDIA_TYPE_FOLDER_MIXED = 20;
    public static final int MEDIA_TYPE_FOLDER_ALBUMS = 22;
    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final Boolean isBrowsable;
    public final Boolean isPlayable;
    public final Uri artworkUri;
    public final Integer mediaType;
    public final Bundle extras;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        albumTitle = builder.albumTitle;
        isBrowsable = builder.isBrowsable;
        isPlayable = builder.isPlayable;
        artworkUri = builder.artworkUri;
        mediaType = builder.mediaType;
        extras = builder.extras;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private Boolean isBrowsable;
        private Boolean isPlayable;
        private Uri artworkUri;
        private Integer mediaType;
        private Bundle extras;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(CharSequence artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbumTitle(CharSequence albumTitle) {
            this.albumTitle = albumTitle;
            return this;
        }

        public Builder setIsBrowsable(Boolean isBrowsable) {
            this.isBrowsable = isBrowsable;
            return this;
        }

        public Builder setIsPlayable(Boolean isPlayable) {
            this.isPlayable = isPlayable;
            return this;
        }

        public Builder setArtworkUri(Uri artworkUri) {
            this.artworkUri = artworkUri;
            return this;
        }

        public Builder setMediaType(Integer mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}

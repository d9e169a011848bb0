// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import android.content.Context;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

/** A controller that also browses the library of a MediaLibraryService's session. */
public final class MediaBrowser extends MediaController {
    public static final class Builder {
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.token = token;
        }

        public ListenableFuture<MediaBrowser> buildAsync() {
            return connect(new MediaBrowser(), token);
        }
    }

    private MediaBrowser() {
        super(new Listener() {
        });
    }

    private MediaLibraryService.MediaLibrarySession library() {
        return (MediaLibraryService.MediaLibrarySession) session;
    }

    public ListenableFuture<LibraryResult<MediaItem>> getLibraryRoot(MediaLibraryService.LibraryParams params) {
        return library().libraryCallback.onGetLibraryRoot(library(), info, params);
    }

    /**
     * The library rejects an empty parentId, a negative page or a pageSize below 1; this stub
     * passes them straight to the callback.
     */
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getChildren(
            String parentId, int page, int pageSize, MediaLibraryService.LibraryParams params) {
        return library().libraryCallback.onGetChildren(library(), info, parentId, page, pageSize, params);
    }

    public ListenableFuture<LibraryResult<MediaItem>> getItem(String mediaId) {
        return library().libraryCallback.onGetItem(library(), info, mediaId);
    }
}

// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import android.app.PendingIntent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public abstract class MediaLibraryService extends MediaSessionService {
    /**
     * The library's LibraryParams carry extras and the isRecent, isOffline and isSuggested flags.
     * This stub has none of them, so params tell the callback nothing.
     */
    public static final class LibraryParams {
    }

    @Override
    public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /** A session whose library browsers reach through the callback. */
    public static final class MediaLibrarySession extends MediaSession {
        public interface Callback extends MediaSession.Callback {
            default ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                    MediaLibrarySession session, ControllerInfo browser, LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                    MediaLibrarySession session, ControllerInfo browser, String parentId,
                    int page, int pageSize, LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                    MediaLibrarySession session, ControllerInfo browser, String mediaId) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }
        }

        final Callback libraryCallback;

        private MediaLibrarySession(Player player, Callback callback) {
            super(player, callback);
            libraryCallback = callback;
        }

        public static final class Builder {
            private final Player player;
            private final Callback callback;

            public Builder(MediaLibraryService service, Player player, Callback callback) {
                this.player = player;
                this.callback = callback;
            }

            /** The system's media notification, which would show these, is not part of the stand-in. */
            public Builder setSessionActivity(PendingIntent activity) {
                return this;
            }

            /**
             * The library shares this layout with controllers; this stub drops it.
             */
            public Builder setCustomLayout(List<CommandButton> layout) {
                return this;
            }

            public MediaLibrarySession build() {
                return new MediaLibrarySession(player, callback);
            }
        }
    }
}

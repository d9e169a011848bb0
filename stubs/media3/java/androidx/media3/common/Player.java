// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;
    int COMMAND_SEEK_BACK = 11;
    int COMMAND_SEEK_FORWARD = 12;

    interface Listener {
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }

    /** The player commands a controller may use; the stand-in's sessions allow them all. */
    final class Commands {
        /**
         * This one fixed value holds no command set, so nothing can be asked of it; media3 builds
         * Commands with Commands.Builder and answers contains.
         */
        public static final Commands ALL = new Commands();

        private Commands() {
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void setMediaItems(java.util.List<MediaItem> mediaItems);

    void prepare();

    void play();

    void pause();

    void stop();

    void clearMediaItems();

    void seekTo(long positionMs);

    void seekBack();

    void seekForward();

    void setPlaybackSpeed(float speed);

    MediaItem getCurrentMediaItem();

    int getPlaybackState();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    void release();
}

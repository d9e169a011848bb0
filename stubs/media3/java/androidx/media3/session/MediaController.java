// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives a session's player from this process. New media go through the session callback's
 * onAddMediaItems; custom commands pass only when onConnect allowed them.
 */
public class MediaController implements Player {
    public interface Listener {
        default ListenableFuture<SessionResult> onCustomCommand(MediaController controller, SessionCommand command, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        default void onExtrasChanged(MediaController controller, Bundle extras) {
        }

        default void onDisconnected(MediaController controller) {
        }
    }

    public static final class Builder {
        private final SessionToken token;
        private Listener listener = new Listener() {
        };

        public Builder(Context context, SessionToken token) {
            this.token = token;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public ListenableFuture<MediaController> buildAsync() {
            return connect(new MediaController(listener), token);
        }
    }

    final Listener listener;
    final MediaSession.ControllerInfo info;
    MediaSession session;
    SessionCommands allowed = SessionCommands.EMPTY;
    final List<Player.Listener> playerListeners = new ArrayList<>();

    MediaController(Listener listener) {
        this.listener = listener;
        this.info = new MediaSession.ControllerInfo();
    }

    static <T extends MediaController> ListenableFuture<T> connect(T controller, SessionToken token) {
        SettableFuture<T> future = SettableFuture.create();
        // The library binds to the service and starts it if needed. This stub starts nothing, so
        // the future stays pending until the system creates the service some other way.
        MediaSessionService.whenRunning(token.serviceClassName, service -> {
            if (future.isCancelled()) return;
            MediaSession session = service.onGetSession(controller.info);
            if (session == null) {
                future.setException(new SecurityException("La sesión rechazó la conexión"));
                return;
            }
            // Only the custom commands are kept. The library's controller also ignores player
            // calls whose commands onConnect left out, but this stub lets play, seekTo and the
            // rest through whatever availablePlayerCommands says.
            controller.allowed = session.callback.onConnect(session, controller.info).availableSessionCommands;
            controller.session = session;
            session.controllers.add(controller);
            for (Player.Listener playerListener : controller.playerListeners) session.player.addListener(playerListener);
            future.set(controller);
        });
        return future;
    }

    public boolean isConnected() {
        return session != null;
    }

    public Bundle getSessionExtras() {
        return session == null ? Bundle.EMPTY : session.getSessionExtras();
    }

    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        if (session == null || !allowed.contains(command)) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
        }
        return session.callback.onCustomCommand(session, info, command, args);
    }

    void disconnect() {
        if (session == null) return;
        for (Player.Listener playerListener : playerListeners) session.player.removeListener(playerListener);
        session.controllers.remove(this);
        session = null;
        listener.onDisconnected(this);
    }

    @Override
    public void release() {
        disconnect();
        playerListeners.clear();
    }

    @Override
    public void addListener(Player.Listener playerListener) {
        // The listener goes straight onto the session's player, so its callbacks receive that
        // player. The library passes the controller itself as the Player instead.
        playerListeners.add(playerListener);
        if (session != null) session.player.addListener(playerListener);
    }

    @Override
    public void removeListener(Player.Listener playerListener) {
        playerListeners.remove(playerListener);
        if (session != null) session.player.removeListener(playerListener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(Collections.singletonList(mediaItem));
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems) {
        if (session == null) return;
        MediaSession target = session;
        ListenableFuture<List<MediaItem>> resolved = target.callback.onAddMediaItems(target, info, mediaItems);
        resolved.addListener(() -> {
            try {
                target.player.setMediaItems(resolved.get());
            } catch (Exception ignored) {
                // A failed resolution leaves the player as it was.
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public void prepare() {
        if (session != null) session.player.prepare();
    }

    @Override
    public void play() {
        if (session != null) session.player.play();
    }

    @Override
    public void pause() {
        if (session != null) session.player.pause();
    }

    @Override
    public void stop() {
        if (session != null) session.player.stop();
    }

    @Override
    public void clearMediaItems() {
        if (session != null) session.player.clearMediaItems();
    }

    @Override
    public void seekTo(long positionMs) {
        if (session != null) session.player.seekTo(positionMs);
    }

    @Override
    public void seekBack() {
        if (session != null) session.player.seekBack();
    }

    @Override
    public void seekForward() {
        if (session != null) session.player.seekForward();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (session != null) session.player.setPlaybackSpeed(speed);
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return session == null ? null : session.player.getCurrentMediaItem();
    }

    @Override
    public int getPlaybackState() {
        return session == null ? STATE_IDLE : session.player.getPlaybackState();
    }

    @Override
    public boolean isPlaying() {
        return session != null && session.player.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return session == null ? 0 : session.player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return session == null ? C.TIME_UNSET : session.player.getDuration();
    }
}

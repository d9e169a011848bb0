// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/** A player shared with controllers in this process; their requests reach the callback. */
public class MediaSession {
    /** Names one connected controller to the callback. */
    public static final class ControllerInfo {
        /**
         * The library fills this with the controller's package name and uid. Here each controller
         * gets an empty one, so the callback can tell controllers apart only by identity.
         */
        ControllerInfo() {
        }
    }

    public interface Callback {
        /** Accepts the controller with no custom commands and every player command. */
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            return new ConnectionResult.AcceptedResultBuilder(session).build();
        }

        default ListenableFuture<SessionResult> onCustomCommand(
                MediaSession session, ControllerInfo controller, SessionCommand customCommand, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        /** Keeps only the items that already say where their media lies. */
        default ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session, ControllerInfo controller, List<MediaItem> mediaItems) {
            // The library's default fails the whole call with UnsupportedOperationException when
            // any item lacks localConfiguration. This stub instead drops such items and keeps the
            // rest.
            List<MediaItem> playable = new ArrayList<>();
            for (MediaItem item : mediaItems) if (item.localConfiguration != null) playable.add(item);
            return Futures.immediateFuture(playable);
        }
    }

    public static final class ConnectionResult {
        public final SessionCommands availableSessionCommands;
        public final Player.Commands availablePlayerCommands;

        private ConnectionResult(SessionCommands sessionCommands, Player.Commands playerCommands) {
            availableSessionCommands = sessionCommands;
            availablePlayerCommands = playerCommands;
        }

        public static final class AcceptedResultBuilder {
            private SessionCommands sessionCommands = SessionCommands.EMPTY;
            private Player.Commands playerCommands = Player.Commands.ALL;

            public AcceptedResultBuilder(MediaSession session) {
            }

            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) {
                sessionCommands = commands;
                return this;
            }

            public AcceptedResultBuilder setAvailablePlayerCommands(Player.Commands commands) {
                playerCommands = commands;
                return this;
            }

            public ConnectionResult build() {
                return new ConnectionResult(sessionCommands, playerCommands);
            }
        }
    }

    final Player player;
    final Callback callback;
    final List<MediaController> controllers = new ArrayList<>();
    private Bundle sessionExtras = Bundle.EMPTY;

    MediaSession(Player player, Callback callback) {
        this.player = player;
        this.callback = callback;
    }

    public Player getPlayer() {
        return player;
    }

    public Bundle getSessionExtras() {
        return sessionExtras;
    }

    public void setSessionExtras(Bundle extras) {
        sessionExtras = extras;
        for (MediaController controller : new ArrayList<>(controllers)) {
            controller.listener.onExtrasChanged(controller, extras);
        }
    }

    public void broadcastCustomCommand(SessionCommand command, Bundle args) {
        for (MediaController controller : new ArrayList<>(controllers)) {
            controller.listener.onCustomCommand(controller, command, args);
        }
    }

    public void release() {
        for (MediaController controller : new ArrayList<>(controllers)) controller.disconnect();
    }
}

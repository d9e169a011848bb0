// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import java.util.HashSet;
import java.util.Set;

/** The custom commands that a session accepts from one controller. */
public final class SessionCommands {
    public static final SessionCommands EMPTY = new SessionCommands(new HashSet<>());
    private final Set<SessionCommand> commands;

    private SessionCommands(Set<SessionCommand> commands) {
        this.commands = commands;
    }

    public boolean contains(SessionCommand command) {
        return commands.contains(command);
    }

    public Builder buildUpon() {
        return new Builder(commands);
    }

    public static final class Builder {
        private final Set<SessionCommand> commands;

        Builder(Set<SessionCommand> commands) {
            this.commands = new HashSet<>(commands);
        }

        public Builder add(SessionCommand command) {
            commands.add(command);
            return this;
        }

        public SessionCommands build() {
            return new SessionCommands(commands);
        }
    }
}

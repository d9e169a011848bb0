// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import android.os.Bundle;

/** A button of the media notification's custom layout. */
public final class CommandButton {
    public static final int ICON_SKIP_BACK_30 = 57413;
    public static final int ICON_SKIP_FORWARD_10 = 57418;
    public static final int ICON_STOP = 57415;
    public final int icon;
    public final CharSequence displayName;
    public final int playerCommand;
    public final SessionCommand sessionCommand;
    public final Bundle extras;

    private CommandButton(Builder builder) {
        icon = builder.icon;
        displayName = builder.displayName;
        playerCommand = builder.playerCommand;
        sessionCommand = builder.sessionCommand;
        extras = builder.extras;
    }

    public static final class Builder {
        private final int icon;
        private CharSequence displayName = "";
        private int playerCommand = -1;
        private SessionCommand sessionCommand;
        private Bundle extras = Bundle.EMPTY;

        public Builder(int icon) {
            this.icon = icon;
        }

        public Builder setDisplayName(CharSequence displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setPlayerCommand(int playerCommand) {
            this.playerCommand = playerCommand;
            return this;
        }

        public Builder setSessionCommand(SessionCommand sessionCommand) {
            this.sessionCommand = sessionCommand;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * This stub builds a button with neither or both of a player command and a session
         * command; media3 requires exactly one and throws otherwise.
         */
        public CommandButton build() {
            return new CommandButton(this);
        }
    }
}

// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
    public final String customAction;
    public final Bundle customExtras;

    public SessionCommand(String customAction, Bundle extras) {
        this.customAction = customAction;
        this.customExtras = extras;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionCommand && customAction.equals(((SessionCommand) other).customAction);
    }

    @Override
    public int hashCode() {
        return customAction.hashCode();
    }
}

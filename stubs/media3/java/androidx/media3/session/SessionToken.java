// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

/** Names the session service that a controller connects to. */
public final class SessionToken {
    final String serviceClassName;

    public SessionToken(Context context, ComponentName service) {
        this.serviceClassName = service.getClassName();
    }
}

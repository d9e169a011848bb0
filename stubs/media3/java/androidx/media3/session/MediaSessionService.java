// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A service that hands its session to controllers. Nothing here binds to it: a controller asks
 * for the running instance of its token's class, and waits until the system creates one.
 */
public abstract class MediaSessionService extends Service {
    private static final Map<String, MediaSessionService> RUNNING = new HashMap<>();
    private static final Map<String, List<Consumer<MediaSessionService>>> WAITING = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING.put(getClass().getName(), this);
        List<Consumer<MediaSessionService>> waiting = WAITING.remove(getClass().getName());
        // Posted: the subclass builds its session after this returns.
        if (waiting != null) for (Consumer<MediaSessionService> action : waiting) MAIN.post(() -> action.accept(this));
    }

    @Override
    public void onDestroy() {
        RUNNING.remove(getClass().getName(), this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void setMediaNotificationProvider(DefaultMediaNotificationProvider provider) {
    }

    static void whenRunning(String className, Consumer<MediaSessionService> action) {
        MediaSessionService service = RUNNING.get(className);
        if (service != null) MAIN.post(() -> action.accept(service));
        else WAITING.computeIfAbsent(className, key -> new ArrayList<>()).add(action);
    }
}

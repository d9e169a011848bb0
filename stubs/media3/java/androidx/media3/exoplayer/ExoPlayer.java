// Stand-in for androidx.media3's ExoPlayer (not served here; a device): it plays no sound. It
// learns a media's duration from its WAV header (a file or http), moves the position on the
// Android clock at the set speed and ends at the duration. Media it can't read is reported as a
// PlaybackException.
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    public static final class Builder {
        private long seekBackMs = 5000;
        private long seekForwardMs = 15000;

        public Builder(Context context) {
        }

        public Builder setSeekBackIncrementMs(long ms) {
            seekBackMs = ms;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long ms) {
            seekForwardMs = ms;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(seekBackMs, seekForwardMs);
        }
    }

    private final long seekBackMs;
    private final long seekForwardMs;
    private final Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ender = this::end;
    private MediaItem item;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean running;
    private long durationMs = C.TIME_UNSET;
    private long baseMs;
    private long anchorMs;
    private float speed = 1f;
    private int loadToken;

    private ExoPlayer(long seekBackMs, long seekForwardMs) {
        this.seekBackMs = seekBackMs;
        this.seekForwardMs = seekForwardMs;
    }

    /**
     * Both arguments are ignored in this stub; media3's ExoPlayer applies the attributes and, when
     * handleAudioFocus is true, requests and manages audio focus for playback.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
    }

    /**
     * Ignored in this stub; media3's ExoPlayer pauses playback when this is true and the audio
     * output becomes noisy.
     */
    public void setHandleAudioBecomingNoisy(boolean handle) {
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(mediaItem == null ? new ArrayList<>() : List.of(mediaItem));
    }

    /** Only the first item is kept: the app queues one sermon at a time. */
    @Override
    public void setMediaItems(List<MediaItem> items) {
        boolean prepared = state != STATE_IDLE;
        freeze();
        loadToken++;
        item = items.isEmpty() ? null : items.get(0);
        baseMs = 0;
        durationMs = C.TIME_UNSET;
        for (Listener listener : listeners) {
            listener.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        }
        if (prepared) prepare();
    }

    @Override
    public void prepare() {
        freeze();
        int token = ++loadToken;
        if (item == null || item.localConfiguration == null) {
            setState(item == null ? STATE_ENDED : STATE_IDLE);
            return;
        }
        Uri uri = item.localConfiguration.uri;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            long duration;
            try {
                duration = wavDurationMs(uri);
            } catch (Exception error) {
                handler.post(() -> {
                    if (token != loadToken) return;
                    setState(STATE_IDLE);
                    PlaybackException failure = new PlaybackException("No se puede leer " + uri, error);
                    for (Listener listener : listeners) listener.onPlayerError(failure);
                });
                return;
            }
            handler.post(() -> {
                if (token != loadToken) return;
                durationMs = duration;
                setState(STATE_READY);
            });
        }, "ExoPlayer-loader").start();
    }

    @Override
    public void play() {
        freeze();
        playWhenReady = true;
        update();
    }

    @Override
    public void pause() {
        freeze();
        playWhenReady = false;
        update();
    }

    @Override
    public void stop() {
        freeze();
        loadToken++;
        setState(STATE_IDLE);
    }

    @Override
    public void clearMediaItems() {
        setMediaItems(new ArrayList<>());
    }

    @Override
    public void seekTo(long positionMs) {
        freeze();
        long limit = durationMs == C.TIME_UNSET ? Long.MAX_VALUE : durationMs;
        baseMs = Math.max(0, Math.min(positionMs, limit));
        if (state == STATE_ENDED && baseMs < limit) setState(STATE_READY);
        else update();
    }

    @Override
    public void seekBack() {
        seekTo(getCurrentPosition() - seekBackMs);
    }

    @Override
    public void seekForward() {
        seekTo(getCurrentPosition() + seekForwardMs);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        freeze();
        // Any speed is taken in this stub, including zero or a negative one; media3 rejects a
        // speed that is not above zero with IllegalArgumentException.
        this.speed = speed;
        update();
    }

    public float getPlaybackSpeed() {
        return speed;
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return item;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    @Override
    public long getCurrentPosition() {
        if (!running) return baseMs;
        long position = baseMs + (long) ((SystemClock.elapsedRealtime() - anchorMs) * speed);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void release() {
        loadToken++;
        handler.removeCallbacks(ender);
        listeners.clear();
        running = false;
        state = STATE_IDLE;
    }

    /** Fixes the position reached so far as the new starting point of the clock. */
    private void freeze() {
        baseMs = getCurrentPosition();
        anchorMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (state == newState) {
            update();
            return;
        }
        state = newState;
        update();
        for (Listener listener : listeners) listener.onPlaybackStateChanged(newState);
    }

    /** Starts or stops the clock and the end timer to match isPlaying(), telling the listeners. */
    private void update() {
        boolean playing = isPlaying();
        handler.removeCallbacks(ender);
        if (playing) {
            handler.postDelayed(ender, Math.max(0, (long) Math.ceil((durationMs - baseMs) / speed)));
        }
        if (playing == running) return;
        running = playing;
        anchorMs = SystemClock.elapsedRealtime();
        for (Listener listener : listeners) listener.onIsPlayingChanged(playing);
    }

    private void end() {
        freeze();
        baseMs = durationMs;
        setState(STATE_ENDED);
    }

    /** Reads the RIFF header: the byte rate of "fmt " and the size of "data". */
    static long wavDurationMs(Uri uri) throws IOException {
        InputStream raw;
        HttpURLConnection connection = null;
        if ("file".equals(uri.getScheme())) {
            raw = new FileInputStream(uri.getPath());
        } else {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode());
            raw = connection.getInputStream();
        }
        try (DataInputStream in = new DataInputStream(raw)) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            if (!"RIFF".equals(new String(tag, "US-ASCII"))) throw new IOException("No es un archivo WAV");
            in.readInt();
            in.readFully(tag);
            if (!"WAVE".equals(new String(tag, "US-ASCII"))) throw new IOException("No es un archivo WAV");
            long byteRate = 0;
            while (true) {
                in.readFully(tag);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String name = new String(tag, "US-ASCII");
                if (name.equals("data")) {
                    if (byteRate <= 0) throw new IOException("WAV sin formato");
                    return size * 1000 / byteRate;
                }
                if (name.equals("fmt ")) {
                    in.readInt();
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.skipBytes((int) size - 8);
                } else {
                    in.skipBytes((int) size);
                }
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}

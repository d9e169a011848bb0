// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}

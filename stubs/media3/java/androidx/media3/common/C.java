// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int AUDIO_CONTENT_TYPE_SPEECH = 1;
    public static final int USAGE_MEDIA = 1;

    private C() {
    }
}

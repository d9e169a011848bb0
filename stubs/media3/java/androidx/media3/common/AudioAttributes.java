// Stand-in for androidx.media3 (not served here): the members the app calls, working in-process.
package androidx.media3.common;

/** Nothing plays sound in the stand-in, so the attributes are only built. */
public final class AudioAttributes {
    private AudioAttributes() {
    }

    public static final class Builder {
        public Builder setContentType(int contentType) {
            return this;
        }

        public Builder setUsage(int usage) {
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}

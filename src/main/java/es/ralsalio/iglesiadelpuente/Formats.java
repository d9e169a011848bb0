/*
 * Formats playback times, speed labels and placeholder text for display.
 */
package es.ralsalio.iglesiadelpuente;

import java.util.Locale;

final class Formats {
    private Formats() {
    }

    /**
     * Negative input counts as zero, and hours appear only when non-zero, e.g. 3723000 ms gives
     * 1:02:03 and 65000 ms gives 1:05.
     */
    static String time(int ms) {
        int safeMs = ms < 0 ? 0 : ms;
        int totalSeconds = safeMs / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /**
     * 1.25, 1.5 and 0.75 match within 0.01; other values drop their fraction, e.g. 2.0 gives "2×".
     */
    static String speed(float value) {
        if (Math.abs(value - 1.25f) < 0.01f) {
            return "1.25×";
        }
        if (Math.abs(value - 1.5f) < 0.01f) {
            return "1.5×";
        }
        if (Math.abs(value - 0.75f) < 0.01f) {
            return "0.75×";
        }
        return ((int) value) + "×";
    }

    static String valueOrDash(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }
}

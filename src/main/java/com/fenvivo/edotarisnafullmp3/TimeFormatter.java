/*
 * Turns a millisecond count into a clock-style string; fractions of a second are truncated, not
 * rounded.
 */
package com.fenvivo.edotarisnafullmp3;

import java.util.Locale;

/** Formats playback times. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    static String format(int ms) {
        // Example: 3725000 ms is 3725 s, so hours 1, minutes 62 % 60 = 2, seconds 5, giving
        // "1:02:05"; 59999 ms gives "0:59".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

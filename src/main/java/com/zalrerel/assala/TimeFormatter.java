/*
 * Formats milliseconds as minutes:seconds and drops leftover milliseconds; 3,725,000 ms is 3725 s
 * and prints as 62:05.
 */
package com.zalrerel.assala;

import java.util.Locale;

/** Formats playback times for the control bar. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss; minutes keep counting past the hour.
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

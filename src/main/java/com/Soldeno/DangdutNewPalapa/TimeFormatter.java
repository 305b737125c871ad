/*
 * Turns milliseconds into minutes and zero-padded seconds, with negatives counted as zero: 75000
 * gives "1:15" and -500 gives "0:00".
 */
package com.Soldeno.DangdutNewPalapa;

import java.util.Locale;

/**
 * Playback times as "m:ss".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.mivorio.dev844351.app1016744;

import java.util.Locale;

/**
 * Formats playback times for the controls bar.
 */
public class TimeFormatter {

    /**
     * "m:ss" for a time in milliseconds (75000 gives "1:15"), "h:mm:ss" from one hour on.
     * Negative times (unknown) give "0:00".
     */
    public static String formatTime(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

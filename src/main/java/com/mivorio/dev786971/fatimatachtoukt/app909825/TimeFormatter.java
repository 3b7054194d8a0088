package com.mivorio.dev786971.fatimatachtoukt.app909825;

import java.util.Locale;

/**
 * Formats a track time for the player's labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on.
     */
    public static String format(final int ms) {
        final int seconds = ms / 1000;
        final int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

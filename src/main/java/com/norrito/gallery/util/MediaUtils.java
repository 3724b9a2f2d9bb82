/*
 * Formats milliseconds as minutes:seconds and drops the remainder, so 125,900 ms gives "2:05".
 */
package com.norrito.gallery.util;

import java.util.Locale;

public abstract class MediaUtils {

    public static String formatDuration(long millis) {
        long seconds = millis / 1000L;
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}

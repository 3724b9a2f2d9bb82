package com.norrito.gallery.util;

import java.util.Locale;

public abstract class FileSizeUtils {

    /**
     * 1024-based steps with one decimal above bytes: 512 gives "512 B", 2,516,582 gives "2.4 MB".
     */
    public static String format(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        String[] units = new String[]{"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}

/*
 * Turns a timestamp into a section header: the "today" or "yesterday" string resource when the
 * calendar day matches, otherwise a medium-length date in the default locale and time zone.
 */
package com.norrito.gallery.util;

import android.content.Context;

import com.norrito.gallery.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class DateUtils {

    public static String sectionLabel(Context context, long dateMillis) {
        Calendar now = Calendar.getInstance();
        Calendar value = Calendar.getInstance();
        value.setTimeInMillis(dateMillis);
        if (sameDay(now, value)) return context.getString(R.string.today);
        // add rolls the larger fields too, so on January 1 this steps back to December 31 of the
        // prior year.
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(now, value)) return context.getString(R.string.yesterday);
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateMillis));
    }

    private static boolean sameDay(Calendar left, Calendar right) {
        return left.get(Calendar.ERA) == right.get(Calendar.ERA)
                && left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
                && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR);
    }
}

/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Time zones given as an offset from GMT in hours, as the PI files write them.
 */
public final class TimeZoneUtils {

    private TimeZoneUtils() {
    }

    /**
     * @return GMT for 0, else a fixed zone such as GMT+01:00 (1.0) or GMT+05:30 (5.5), rounded to whole minutes
     */
    public static TimeZone createTimeZoneFromDouble(double hours) {
        if (hours == 0) return DateUtils.GMT;
        int minutes = (int) Math.round(Math.abs(hours) * 60);
        String id = String.format(Locale.ROOT, "GMT%c%02d:%02d", hours < 0 ? '-' : '+', minutes / 60, minutes % 60);
        return TimeZone.getTimeZone(id);
    }

    /**
     * @return the raw offset of the zone in hours
     */
    public static double getTimeZoneAsDouble(TimeZone timeZone) {
        return timeZone.getRawOffset() / 3600000.0;
    }
}

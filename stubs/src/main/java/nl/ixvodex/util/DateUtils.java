/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.util.TimeZone;

/**
 * Date and time constants.
 */
public final class DateUtils {
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private DateUtils() {
    }
}

/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A strict date format in a time zone, handing on to SimpleDateFormat (lenient false). Made either for a date text
 * and a time text given apart (parseToMillis) or for one pattern (format). Not thread safe.
 */
public class FastDateFormat {
    private final String datePattern;
    private final String timePattern;
    private final Locale locale;
    private TimeZone timeZone;
    private final SimpleDateFormat format;

    private FastDateFormat(String datePattern, String timePattern, TimeZone timeZone, Locale locale) {
        this.datePattern = datePattern;
        this.timePattern = timePattern;
        this.locale = locale;
        // the date and the time are joined with a space, in the pattern as in the text
        format = new SimpleDateFormat(timePattern == null ? datePattern : datePattern + ' ' + timePattern, locale);
        format.setLenient(false);
        setTimeZone(timeZone);
    }

    /**
     * @param reuse an earlier instance, handed back when it has the same patterns, zone and locale; may be null
     */
    public static FastDateFormat getInstance(String datePattern, String timePattern, TimeZone timeZone, Locale locale, FastDateFormat reuse) {
        if (reuse != null && reuse.fits(datePattern, timePattern, timeZone, locale)) return reuse;
        return new FastDateFormat(datePattern, timePattern, timeZone, locale);
    }

    /**
     * @param reuse an earlier instance, handed back when it has the same pattern, zone and locale; may be null
     */
    public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale, FastDateFormat reuse) {
        return getInstance(pattern, null, timeZone, locale, reuse);
    }

    private boolean fits(String datePattern, String timePattern, TimeZone timeZone, Locale locale) {
        return this.datePattern.equals(datePattern) && Objects.equals(this.timePattern, timePattern)
                && this.timeZone.equals(timeZone) && this.locale.equals(locale);
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        format.setTimeZone(timeZone);
    }

    /**
     * @return the time of the date and time texts, which must match the date and time patterns as a whole
     */
    public long parseToMillis(String dateText, String timeText) throws ParseException {
        if (dateText == null || timeText == null) throw new ParseException("Can not parse " + dateText + ' ' + timeText, 0);
        String text = dateText + ' ' + timeText;
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null) throw new ParseException("Can not parse " + text, position.getErrorIndex());
        if (position.getIndex() != text.length()) throw new ParseException("Can not parse " + text, position.getIndex());
        return date.getTime();
    }

    public String format(long time) {
        return format.format(new Date(time));
    }
}

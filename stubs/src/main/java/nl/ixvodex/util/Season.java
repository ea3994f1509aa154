/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A part of the year that comes back every year: from the start of its start day through the whole of its end day,
 * in its time zone. When the end day lies before the start day in the calendar the season runs over the new year
 * (1 November to 28 February); its occurrence that starts in year Y then ends in Y + 1.
 * A start day past the end of its month falls on the first days of the next month (29 February gives 1 March
 * in other years), an end day past the end of its month on the last day of the month (28 February).
 */
public final class Season {
    /** getCrossingPeriods lists at most this many occurrences, from the start of the period on. */
    private static final int MAX_OCCURRENCES = 1000;

    private static final Period[] NO_PERIODS = new Period[0];

    private final ZoneId zoneId;
    private final int startMonth;
    private final int startDayOfMonth;
    private final int endMonth;
    private final int endDayOfMonth;
    private final boolean overNewYear;

    /**
     * @param id names the season; it is not kept
     * @param startMonth 1 to 12
     * @param endMonth 1 to 12
     */
    public Season(String id, TimeZone timeZone, int startMonth, int startDayOfMonth, int endMonth, int endDayOfMonth) {
        this.zoneId = timeZone.toZoneId();
        this.startMonth = startMonth;
        this.startDayOfMonth = startDayOfMonth;
        this.endMonth = endMonth;
        this.endDayOfMonth = endDayOfMonth;
        overNewYear = endMonth < startMonth || endMonth == startMonth && endDayOfMonth < startDayOfMonth;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public int getStartDayOfMonth() {
        return startDayOfMonth;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public int getEndDayOfMonth() {
        return endDayOfMonth;
    }

    /**
     * @return the year in which the occurrence that holds the time started: for a season over the new year and a
     * time on or before the end of the occurrence that started the year before, that year before; else the calendar
     * year of the time
     */
    public int getYear(long time) {
        int year = getCalendarYear(time);
        return overNewYear && !Instant.ofEpochMilli(time).isAfter(getEnd(year - 1)) ? year - 1 : year;
    }

    /**
     * @return the first moment of the occurrence that starts in the year
     */
    public Date getStartDate(int year) {
        return new Date(getStart(year).toEpochMilli());
    }

    /**
     * @return the last moment of the occurrence that starts in the year
     */
    public Date getEndDate(int year) {
        return new Date(getEndTime(year));
    }

    /**
     * @return the last moment in millis of the occurrence that starts in the year
     */
    public long getEndTime(int year) {
        return getEnd(year).toEpochMilli();
    }

    public boolean contains(long time) {
        Instant instant = Instant.ofEpochMilli(time);
        int year = getCalendarYear(time);
        // only the occurrence of the year before can run into this year
        return contains(year, instant) || contains(year - 1, instant);
    }

    /**
     * @return the parts of the period that lie in the season, one for each yearly occurrence that the period
     * touches, in time order; an empty array when none. For a period of more than MAX_OCCURRENCES years (such as
     * Period.ANY_TIME) only the parts in the first years are listed.
     */
    public Period[] getCrossingPeriods(Period period) {
        if (period.equals(Period.NEVER)) return NO_PERIODS;
        Instant periodStart = Instant.ofEpochMilli(period.getStartTime());
        Instant periodEnd = Instant.ofEpochMilli(period.getEndTime());
        // the occurrence that starts in the year before the period can still run into it
        int firstYear = getCalendarYear(period.getStartTime()) - 1;
        int lastYear = (int) Math.min(getCalendarYear(period.getEndTime()), (long) firstYear + MAX_OCCURRENCES - 1);
        List<Period> res = new ArrayList<>();
        for (int year = firstYear; year <= lastYear; year++) {
            Instant start = max(getStart(year), periodStart);
            Instant end = min(getEnd(year), periodEnd);
            if (start.isAfter(end)) continue;
            res.add(new Period(start.toEpochMilli(), end.toEpochMilli()));
        }
        return res.toArray(NO_PERIODS);
    }

    /**
     * @return the calendar year of the time in the season's time zone
     */
    private int getCalendarYear(long time) {
        return Instant.ofEpochMilli(time).atZone(zoneId).getYear();
    }

    private boolean contains(int year, Instant instant) {
        return !instant.isBefore(getStart(year)) && !instant.isAfter(getEnd(year));
    }

    private Instant getStart(int year) {
        LocalDate day = LocalDate.of(year, startMonth, 1).plusDays(startDayOfMonth - 1);
        return day.atStartOfDay(zoneId).toInstant();
    }

    private Instant getEnd(int year) {
        YearMonth month = YearMonth.of(overNewYear ? year + 1 : year, endMonth);
        LocalDate day = month.atDay(Math.min(endDayOfMonth, month.lengthOfMonth()));
        return day.plusDays(1).atStartOfDay(zoneId).toInstant().minusMillis(1);
    }

    private static Instant max(Instant a, Instant b) {
        return a.isAfter(b) ? a : b;
    }

    private static Instant min(Instant a, Instant b) {
        return a.isBefore(b) ? a : b;
    }
}

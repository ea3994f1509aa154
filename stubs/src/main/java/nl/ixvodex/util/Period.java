/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.time.Instant;
import java.util.Date;

/**
 * The times from a start time through an end time, both included, or no time at all (NEVER).
 */
public final class Period {
    /** Contains no time; its start and end time are Long.MIN_VALUE. */
    public static final Period NEVER = new Period();

    /** Contains every time. */
    public static final Period ANY_TIME = new Period(Long.MIN_VALUE, Long.MAX_VALUE);

    private final long startTime;
    private final long endTime;
    private final boolean empty;

    private Period() {
        startTime = Long.MIN_VALUE;
        endTime = Long.MIN_VALUE;
        empty = true;
    }

    public Period(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        empty = false;
    }

    public Period(Date startDate, Date endDate) {
        this(startDate.getTime(), endDate.getTime());
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean contains(long time) {
        return !empty && time >= startTime && time <= endTime;
    }

    /**
     * @return true when the periods share at least one time
     */
    public boolean isOverlap(Period other) {
        if (empty || other.empty) return false;
        return startTime <= other.endTime && other.startTime <= endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Period)) return false;
        Period other = (Period) o;
        return empty == other.empty && startTime == other.startTime && endTime == other.endTime;
    }

    @Override
    public int hashCode() {
        if (empty) return 0;
        return Long.hashCode(startTime) * 31 + Long.hashCode(endTime);
    }

    @Override
    public String toString() {
        if (empty) return "never";
        return "[" + Instant.ofEpochMilli(startTime) + ", " + Instant.ofEpochMilli(endTime) + "]";
    }
}

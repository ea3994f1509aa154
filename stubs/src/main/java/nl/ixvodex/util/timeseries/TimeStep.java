/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.timeseries;

import java.time.Instant;

import nl.ixvodex.util.Period;

/**
 * A regular time step of a fixed length anchored at a time, or the irregular (nonequidistant) step.
 */
public class TimeStep {
    /**
     * The irregular step: every time is valid.
     */
    public static final TimeStep IRREGULAR = new TimeStep();

    private final long stepMillis;
    private final long anchorTime;

    private TimeStep() {
        stepMillis = 0;
        anchorTime = 0;
    }

    /**
     * A regular step: the valid times are anchorTime + n * stepMillis.
     */
    public TimeStep(long stepMillis, long anchorTime) {
        this.stepMillis = stepMillis;
        this.anchorTime = anchorTime;
    }

    public boolean isRegular() {
        return this != IRREGULAR;
    }

    public long getStepMillis() {
        if (!isRegular()) throw new IllegalStateException("irregular time step");
        return stepMillis;
    }

    public long getAnchorTime() {
        return anchorTime;
    }

    public boolean isValidTime(long time) {
        if (!isRegular()) return true;
        return Math.floorMod(time - anchorTime, stepMillis) == 0;
    }

    /**
     * @return the number of valid times t with period start <= t <= period end (regular steps only)
     */
    public int getNrOfTimesInPeriod(Period period) {
        long step = getStepMillis();
        long start = period.getStartTime();
        long first = start + Math.floorMod(anchorTime - start, step);
        if (!period.contains(first)) return 0;
        return (int) ((period.getEndTime() - first) / step + 1);
    }

    /**
     * Two regular steps are equal when they have the same length and the same valid times.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeStep)) return false;
        TimeStep other = (TimeStep) o;
        if (!isRegular() || !other.isRegular()) return false;
        return stepMillis == other.stepMillis && Math.floorMod(anchorTime - other.anchorTime, stepMillis) == 0;
    }

    @Override
    public int hashCode() {
        if (!isRegular()) return 0;
        return Long.hashCode(stepMillis) * 31 + Long.hashCode(Math.floorMod(anchorTime, stepMillis));
    }

    @Override
    public String toString() {
        if (!isRegular()) return "nonequidistant";
        return stepMillis + " ms from " + Instant.ofEpochMilli(anchorTime);
    }
}

/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.timeseries;

import java.util.Arrays;

import nl.ixvodex.util.coverage.Coverage;

/**
 * The values of one time series in ascending time order, one coverage per time.
 */
public class TimeSeriesArray {
    public enum Type {
        COVERAGE
    }

    private final Type type;
    private final TimeSeriesHeader header;
    private final TimeStep timeStep;
    private long[] times;
    private Coverage[] coverages;
    private int size = 0;

    public TimeSeriesArray(Type type, TimeSeriesHeader header, TimeStep timeStep, int initialCapacity) {
        this.type = type;
        this.header = header;
        this.timeStep = timeStep;
        times = new long[initialCapacity];
        coverages = new Coverage[initialCapacity];
    }

    /**
     * Puts the coverage at its time, keeping the times in ascending order; replaces the coverage
     * of a time already present.
     */
    public void putOriginal(long time, Coverage coverage) {
        int index = Arrays.binarySearch(times, 0, size, time);
        if (index >= 0) {
            coverages[index] = coverage;
            return;
        }
        index = -index - 1;
        if (size == times.length) {
            int capacity = Math.max(size + 1, size * 2);
            times = Arrays.copyOf(times, capacity);
            coverages = Arrays.copyOf(coverages, capacity);
        }
        System.arraycopy(times, index, times, index + 1, size - index);
        System.arraycopy(coverages, index, coverages, index + 1, size - index);
        times[index] = time;
        coverages[index] = coverage;
        size++;
    }

    public int size() {
        return size;
    }

    public long getTime(int index) {
        return times[index];
    }

    public Coverage getCoverage(int index) {
        return coverages[index];
    }

    public TimeSeriesHeader getHeader() {
        return header;
    }
}

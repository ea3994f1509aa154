/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.timeseries;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of time series arrays whose headers are of one class.
 */
public class TimeSeriesArrays {
    private final Class<? extends TimeSeriesHeader> headerClass;
    private final List<TimeSeriesArray> arrays;

    public TimeSeriesArrays(Class<? extends TimeSeriesHeader> headerClass, int initialCapacity) {
        this.headerClass = headerClass;
        arrays = new ArrayList<>(initialCapacity);
    }

    public void add(TimeSeriesArray array) {
        arrays.add(array);
    }

    public int size() {
        return arrays.size();
    }

    public TimeSeriesArray get(int index) {
        return arrays.get(index);
    }
}

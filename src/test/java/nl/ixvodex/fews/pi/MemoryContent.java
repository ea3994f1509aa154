/*
 * Serves test series from memory through TimeSeriesContent. add appends a header and one value per
 * content time. A reader picks a series with setTimeSeriesIndex and a time with
 * setContentTimeIndex; every later getter reads through these two cursors via value(). Each value
 * is a float[] grid, a Table or null, and the read method called decides the cast, so reading a
 * grid as a table, or the reverse, throws ClassCastException.
 */
package nl.ixvodex.fews.pi;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * In-memory series on one time axis: per series and time a float[] grid (row by row from the top,
 * NaN = missing cell) or a {@link Table}, null for a time without a value.
 */
public class MemoryContent implements TimeSeriesContent {
    /**
     * Rating curve table of one time; the row count comes from stages, so discharges and offsets
     * must be at least as long as the arrays the reader passes.
     */
    public record Table(RatingCurveInterpolationMethod method, float minStage, float maxStage,
                        float[] stages, float[] discharges, float[] offsets) {
    }

    private final TimeZone timeZone;
    private final Geometry geometry;
    /**
     * Shared time axis of all series; each array given to add needs one entry per time, or value()
     * throws ArrayIndexOutOfBoundsException.
     */
    private final long[] times;
    private final List<TimeSeriesHeader> headers = new ArrayList<>();
    private final List<Object[]> values = new ArrayList<>();
    /**
     * Cursors set by setTimeSeriesIndex and setContentTimeIndex; both start at 0.
     */
    private int series;
    private int time;

    public MemoryContent(TimeZone timeZone, Geometry geometry, long... times) {
        this.timeZone = timeZone;
        this.geometry = geometry;
        this.times = times;
    }

    /** One value (float[] or Table or null) per time. */
    public MemoryContent add(TimeSeriesHeader header, Object... valuesPerTime) {
        headers.add(header);
        // The varargs array is stored as passed, without a copy.
        values.add(valuesPerTime);
        return this;
    }

    private Object value() {
        return values.get(series)[time];
    }

    private Table table() {
        return (Table) value();
    }

    @Override public TimeZone getDefaultTimeZone() { return timeZone; }
    @Override public int getTimeSeriesCount() { return headers.size(); }
    @Override public void setTimeSeriesIndex(int index) { series = index; }
    @Override public TimeSeriesHeader getTimeSeriesHeader() { return headers.get(series); }

    @Override
    public Period getTimeSeriesPeriod() {
        // The period runs from the first to the last non-null value. {grid, null, grid} at T0,
        // T0+1h and T0+2h gives T0..T0+2h, {null, grid, null} gives T0+1h..T0+1h, and all null
        // gives Period.NEVER.
        int first = -1, last = -1;
        for (int i = 0; i < times.length; i++) {
            if (values.get(series)[i] == null) continue;
            if (first == -1) first = i;
            last = i;
        }
        return first == -1 ? Period.NEVER : new Period(times[first], times[last]);
    }

    @Override public int getContentTimeCount() { return times.length; }
    @Override public void setContentTimeIndex(int index) { time = index; }
    @Override public long getTime() { return times[time]; }
    /**
     * A time counts as available exactly when it is not missing; a grid that holds NaN cells is
     * still available.
     */
    @Override public boolean isTimeAvailable() { return value() != null; }
    @Override public boolean isValueMissing() { return value() == null; }
    @Override public Geometry getGeometry() { return geometry; }

    @Override
    public void readCoverageValues(float[] v) {
        // Copies v.length cells, so v must not be longer than the grid; NaN cells pass through
        // unchanged, and a null value throws NullPointerException.
        System.arraycopy((float[]) value(), 0, v, 0, v.length);
    }

    @Override public RatingCurveInterpolationMethod getRatingCurveTableInterpolationMethod() { return table().method(); }
    @Override public float getRatingCurveTableMinStage() { return table().minStage(); }
    @Override public float getRatingCurveTableMaxStage() { return table().maxStage(); }
    @Override public int getRatingCurveTableRowCount() { return table().stages().length; }
    @Override public void readRatingCurveTableStageValues(float[] v) { System.arraycopy(table().stages(), 0, v, 0, v.length); }
    @Override public void readRatingCurveTableDischargeValues(float[] v) { System.arraycopy(table().discharges(), 0, v, 0, v.length); }
    @Override public void readRatingCurveTableLogScaleStageOffsetValues(float[] v) { System.arraycopy(table().offsets(), 0, v, 0, v.length); }
}

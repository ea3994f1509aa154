/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Time series content that a serializer writes: a current series chosen with setTimeSeriesIndex
 * and a current time chosen with setContentTimeIndex.
 */
public interface TimeSeriesContent {
    TimeZone getDefaultTimeZone();

    int getTimeSeriesCount();

    void setTimeSeriesIndex(int index);

    TimeSeriesHeader getTimeSeriesHeader();

    /**
     * @return the period of the current series, Period.NEVER when it has no value
     */
    Period getTimeSeriesPeriod();

    int getContentTimeCount();

    void setContentTimeIndex(int index);

    long getTime();

    boolean isTimeAvailable();

    boolean isValueMissing();

    Geometry getGeometry();

    /**
     * Reads the grid of the current series at the current time, row by row from the top row,
     * NaN for a missing cell.
     */
    void readCoverageValues(float[] values);

    RatingCurveInterpolationMethod getRatingCurveTableInterpolationMethod();

    float getRatingCurveTableMinStage();

    float getRatingCurveTableMaxStage();

    int getRatingCurveTableRowCount();

    void readRatingCurveTableStageValues(float[] values);

    void readRatingCurveTableDischargeValues(float[] values);

    void readRatingCurveTableLogScaleStageOffsetValues(float[] values);
}

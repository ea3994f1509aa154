/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Receives the content of a time series file from a parser, field by field.
 * The fields set since the last call are taken over by applyCurrentFields().
 */
public interface TimeSeriesContentHandler {
    void setNewTimeSeriesHeader(TimeSeriesHeader header);

    void setTime(long time);

    void setValue(float value);

    void applyCurrentFields();

    void setModifierType(String type);

    void setModifierName(String name);

    void setModifierStartTime(long time);

    void setModifierEndTime(long time);

    void setModifierValidTime(long time);

    void setRatingCurveInterpolationMethod(RatingCurveInterpolationMethod method);

    void setRatingCurveMinStageValue(float value);

    void setRatingCurveMaxStageValue(float value);

    void setRatingCurveStageValues(float[] values);

    void setRatingCurveDischargeValues(float[] values);

    void setRatingCurveLogScaleStraightLineStageOffsets(float[] values);
}

/*
 * Test handler that turns each TimeSeriesContentHandler call into one text line in calls, in
 * arrival order, so a test can check a whole parse against a single list. Time series headers also
 * go into headers, one entry per header call, so tests can inspect fields such as the time step.
 */
package nl.ixvodex.fews.pi;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * Records every call as a line of text (times as ISO instants in UTC); headers are also kept as copies,
 * since a parser may reuse its header object.
 */
class RecordingHandler implements TimeSeriesContentHandler {
    /**
     * Tests read this directly after parsing. Nothing here clears it, so each parse needs its own
     * handler.
     */
    final List<String> calls = new ArrayList<>();
    final List<TimeSeriesHeader> headers = new ArrayList<>();

    /**
     * Instant.toString prints ISO-8601 in UTC; for example, 0 gives 1970-01-01T00:00:00Z.
     * Long.MAX_VALUE still lies within Instant's range.
     */
    static String time(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    @Override
    public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
        calls.add("header " + header.getLocationId() + " " + header.getParameterId());
        headers.add(new DefaultTimeSeriesHeader(header));
    }

    @Override
    public void setTime(long time) {
        calls.add("time " + time(time));
    }

    @Override
    public void setValue(float value) {
        // Float text as the tests expect it: NaN prints as NaN and -999 as -999.0.
        calls.add("value " + value);
    }

    @Override
    public void applyCurrentFields() {
        calls.add("apply");
    }

    @Override
    public void setModifierType(String type) {
        calls.add("modifierType " + type);
    }

    @Override
    public void setModifierName(String name) {
        calls.add("modifierName " + name);
    }

    @Override
    public void setModifierStartTime(long time) {
        calls.add("modifierStart " + time(time));
    }

    @Override
    public void setModifierEndTime(long time) {
        calls.add("modifierEnd " + time(time));
    }

    @Override
    public void setModifierValidTime(long time) {
        calls.add("modifierValid " + time(time));
    }

    @Override
    public void setRatingCurveInterpolationMethod(RatingCurveInterpolationMethod method) {
        calls.add("interpolation " + method);
    }

    @Override
    public void setRatingCurveMinStageValue(float value) {
        calls.add("minStage " + value);
    }

    @Override
    public void setRatingCurveMaxStageValue(float value) {
        calls.add("maxStage " + value);
    }

    @Override
    public void setRatingCurveStageValues(float[] values) {
        // Arrays.toString prints the form [a, b], or null for a null array.
        calls.add("stages " + Arrays.toString(values));
    }

    @Override
    public void setRatingCurveDischargeValues(float[] values) {
        calls.add("discharges " + Arrays.toString(values));
    }

    @Override
    public void setRatingCurveLogScaleStraightLineStageOffsets(float[] values) {
        calls.add("offsets " + Arrays.toString(values));
    }
}

/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.timeseries;

/**
 * The identity and the descriptive fields of a time series.
 */
public interface TimeSeriesHeader {
    String getLocationId();

    String getParameterId();

    int getQualifierCount();

    String getQualifierId(int index);

    int getEnsembleMemberIndex();

    TimeStep getTimeStep();

    String getLocationName();

    /**
     * @return the creation time, Long.MIN_VALUE when not set
     */
    long getCreationTime();

    String getRatingCurveStageUnit();

    String getRatingCurveDischargeUnit();
}

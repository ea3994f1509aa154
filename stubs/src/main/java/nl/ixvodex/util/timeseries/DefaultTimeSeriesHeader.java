/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.timeseries;

import java.util.Arrays;
import java.util.Objects;

/**
 * A time series header with a setter for each field.
 */
public class DefaultTimeSeriesHeader implements TimeSeriesHeader {
    private static final String[] NO_QUALIFIERS = new String[0];

    private String locationId = null;
    private String parameterId = null;
    private String[] qualifierIds = NO_QUALIFIERS;
    private int ensembleMemberIndex = 0;
    private TimeStep timeStep = null;
    private String locationName = null;
    private long creationTime = Long.MIN_VALUE;
    private String ratingCurveStageUnit = null;
    private String ratingCurveDischargeUnit = null;

    public DefaultTimeSeriesHeader() {
    }

    /**
     * Copies the fields of another header.
     */
    public DefaultTimeSeriesHeader(TimeSeriesHeader header) {
        locationId = header.getLocationId();
        parameterId = header.getParameterId();
        qualifierIds = new String[header.getQualifierCount()];
        for (int i = 0; i < qualifierIds.length; i++) {
            qualifierIds[i] = header.getQualifierId(i);
        }
        ensembleMemberIndex = header.getEnsembleMemberIndex();
        timeStep = header.getTimeStep();
        locationName = header.getLocationName();
        creationTime = header.getCreationTime();
        ratingCurveStageUnit = header.getRatingCurveStageUnit();
        ratingCurveDischargeUnit = header.getRatingCurveDischargeUnit();
    }

    /**
     * Resets every field to its default.
     */
    public void clear() {
        locationId = null;
        parameterId = null;
        qualifierIds = NO_QUALIFIERS;
        ensembleMemberIndex = 0;
        timeStep = null;
        locationName = null;
        creationTime = Long.MIN_VALUE;
        ratingCurveStageUnit = null;
        ratingCurveDischargeUnit = null;
    }

    @Override
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String getParameterId() {
        return parameterId;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    @Override
    public int getQualifierCount() {
        return qualifierIds.length;
    }

    @Override
    public String getQualifierId(int index) {
        return qualifierIds[index];
    }

    /**
     * @param qualifierIds the qualifier ids in order, null for none
     */
    public void setQualifierIds(String[] qualifierIds) {
        this.qualifierIds = qualifierIds == null ? NO_QUALIFIERS : qualifierIds.clone();
    }

    @Override
    public int getEnsembleMemberIndex() {
        return ensembleMemberIndex;
    }

    public void setEnsembleMemberIndex(int ensembleMemberIndex) {
        this.ensembleMemberIndex = ensembleMemberIndex;
    }

    @Override
    public TimeStep getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(TimeStep timeStep) {
        this.timeStep = timeStep;
    }

    @Override
    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public String getRatingCurveStageUnit() {
        return ratingCurveStageUnit;
    }

    public void setRatingCurveStageUnit(String ratingCurveStageUnit) {
        this.ratingCurveStageUnit = ratingCurveStageUnit;
    }

    @Override
    public String getRatingCurveDischargeUnit() {
        return ratingCurveDischargeUnit;
    }

    public void setRatingCurveDischargeUnit(String ratingCurveDischargeUnit) {
        this.ratingCurveDischargeUnit = ratingCurveDischargeUnit;
    }

    /**
     * True for any TimeSeriesHeader whose getters all give equal values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeSeriesHeader)) return false;
        TimeSeriesHeader other = (TimeSeriesHeader) o;
        if (!Objects.equals(locationId, other.getLocationId())) return false;
        if (!Objects.equals(parameterId, other.getParameterId())) return false;
        if (qualifierIds.length != other.getQualifierCount()) return false;
        for (int i = 0; i < qualifierIds.length; i++) {
            if (!Objects.equals(qualifierIds[i], other.getQualifierId(i))) return false;
        }
        if (ensembleMemberIndex != other.getEnsembleMemberIndex()) return false;
        if (!Objects.equals(timeStep, other.getTimeStep())) return false;
        if (!Objects.equals(locationName, other.getLocationName())) return false;
        if (creationTime != other.getCreationTime()) return false;
        if (!Objects.equals(ratingCurveStageUnit, other.getRatingCurveStageUnit())) return false;
        return Objects.equals(ratingCurveDischargeUnit, other.getRatingCurveDischargeUnit());
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, parameterId, Arrays.hashCode(qualifierIds), ensembleMemberIndex, timeStep,
                locationName, creationTime, ratingCurveStageUnit, ratingCurveDischargeUnit);
    }

    @Override
    public String toString() {
        return "location=" + locationId + " parameter=" + parameterId + " qualifiers=" + Arrays.toString(qualifierIds)
                + " ensembleMember=" + ensembleMemberIndex + " timeStep=" + timeStep;
    }
}

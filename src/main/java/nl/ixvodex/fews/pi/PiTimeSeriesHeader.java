/*
 * Adds the PI-only header texts (long name, source organisation, source system, file description
 * and region) to DefaultTimeSeriesHeader as plain nullable properties without checks. clear is
 * extended so a reused header drops these together with the inherited fields.
 */
package nl.ixvodex.fews.pi;

import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;

/**
 * A time series header with the extra fields of the PI header.
 */
public class PiTimeSeriesHeader extends DefaultTimeSeriesHeader {
    /**
     * All five fields start null and are null again after clear.
     */
    private String longName;
    private String sourceOrganisation;
    private String sourceSystem;
    private String fileDescription;
    private String region;

    public PiTimeSeriesHeader() {
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getSourceOrganisation() {
        return sourceOrganisation;
    }

    public void setSourceOrganisation(String sourceOrganisation) {
        this.sourceOrganisation = sourceOrganisation;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Resets the PI fields and the inherited ones.
     */
    @Override
    public void clear() {
        // The inherited reset runs first; a field added to this class must also be nulled below,
        // or a reused header keeps the value of the previous series.
        super.clear();
        longName = null;
        sourceOrganisation = null;
        sourceSystem = null;
        fileDescription = null;
        region = null;
    }
}

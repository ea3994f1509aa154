/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.geodatum;

/**
 * A geodetic datum, named in files by its text. One instance per datum.
 */
public final class GeoDatum {
    public static final GeoDatum ORDINANCE_SURVEY_GREAT_BRITAIN_1936 = new GeoDatum("Ordnance Survey Great Britain 1936");
    public static final GeoDatum WGS_1984 = new GeoDatum("WGS 1984");
    public static final GeoDatum LOCAL = new GeoDatum("LOCAL");

    private static final GeoDatum[] ALL = {ORDINANCE_SURVEY_GREAT_BRITAIN_1936, WGS_1984, LOCAL};

    private final String name;

    private GeoDatum(String name) {
        this.name = name;
    }

    /**
     * @return the datum with this name, null when unknown
     */
    public static GeoDatum get(String name) {
        for (GeoDatum geoDatum : ALL) {
            if (geoDatum.name.equals(name)) return geoDatum;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * @return a point in this datum
     */
    public GeoPoint createXYZ(double x, double y, double z) {
        return new GeoPoint(this, x, y, z);
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.geodatum;

/**
 * A point with x, y and z in a datum.
 */
public final class GeoPoint {
    private final GeoDatum geoDatum;
    private final double x;
    private final double y;
    private final double z;

    public GeoPoint(GeoDatum geoDatum, double x, double y, double z) {
        this.geoDatum = geoDatum;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoPoint)) return false;
        GeoPoint other = (GeoPoint) o;
        return geoDatum == other.geoDatum
                && Double.compare(x, other.x) == 0
                && Double.compare(y, other.y) == 0
                && Double.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        int result = System.identityHashCode(geoDatum);
        result = 31 * result + Double.hashCode(x);
        result = 31 * result + Double.hashCode(y);
        result = 31 * result + Double.hashCode(z);
        return result;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ") " + geoDatum;
    }
}

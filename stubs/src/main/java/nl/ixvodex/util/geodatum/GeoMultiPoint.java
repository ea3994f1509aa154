/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.geodatum;

/**
 * The points of one outline, all in one datum.
 */
public final class GeoMultiPoint {
    private final GeoPoint[] points;

    /**
     * @param points at least one point, all in one datum
     */
    public GeoMultiPoint(GeoPoint[] points) {
        this.points = points;
    }

    public int getPointCount() {
        return points.length;
    }

    public GeoPoint getPoint(int index) {
        return points[index];
    }

    public GeoDatum getGeoDatum() {
        return points[0].getGeoDatum();
    }
}

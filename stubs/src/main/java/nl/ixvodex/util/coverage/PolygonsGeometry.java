/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * A geometry of polygons, each with an optional centroid.
 */
public class PolygonsGeometry implements Geometry {
    private final GeoMultiPoint[] shapes;
    private final GeoPoint[] centroids;

    /**
     * @param centroids the centroid of each shape, null when not every shape has one
     */
    public PolygonsGeometry(GeoMultiPoint[] shapes, GeoPoint[] centroids) {
        this.shapes = shapes;
        this.centroids = centroids;
    }

    public GeoMultiPoint[] getShapes() {
        return shapes;
    }

    /**
     * @return the centroids, null when not every shape has one
     */
    public GeoPoint[] getCentroids() {
        return centroids;
    }

    /**
     * @return the datum of the first shape, null when there is none
     */
    @Override
    public GeoDatum getGeoDatum() {
        if (shapes.length == 0) return null;
        return shapes[0].getGeoDatum();
    }
}

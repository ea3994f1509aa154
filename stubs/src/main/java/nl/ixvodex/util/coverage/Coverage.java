/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.coverage;

/**
 * Values over a geometry, value i belonging to cell or shape i.
 */
public class Coverage {
    private final Geometry geometry;
    private final float[] values;

    public Coverage(Geometry geometry, float[] values) {
        this.geometry = geometry;
        this.values = values;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public float[] getValues() {
        return values;
    }
}

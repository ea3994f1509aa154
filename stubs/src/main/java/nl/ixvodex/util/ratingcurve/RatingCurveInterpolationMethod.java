/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.ratingcurve;

/**
 * How a rating curve is interpolated between its table rows, named in files by its text.
 */
public enum RatingCurveInterpolationMethod {
    LINEAR("linear"),
    LOGARITHMIC("logarithmic");

    private final String name;

    RatingCurveInterpolationMethod(String name) {
        this.name = name;
    }

    /**
     * @return the method with this name, null when unknown
     */
    public static RatingCurveInterpolationMethod get(String name) {
        if (name == null) throw new IllegalArgumentException("name == null");
        for (RatingCurveInterpolationMethod method : values()) {
            if (method.name.equals(name)) return method;
        }
        return null;
    }

    public String getName() {
        return name;
    }
}

/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * The cells or shapes that the values of a coverage belong to.
 */
public interface Geometry {
    GeoDatum getGeoDatum();
}

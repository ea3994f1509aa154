/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class LongArrayUtils {

    private LongArrayUtils() {
    }

    /**
     * @return the same array when it has the new length, else a copy cut off or padded with zeros
     */
    public static long[] resize(long[] a, int newLength) {
        if (a.length == newLength) return a;
        return Arrays.copyOf(a, newLength);
    }
}

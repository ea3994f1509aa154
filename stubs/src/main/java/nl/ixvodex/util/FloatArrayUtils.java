/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class FloatArrayUtils {

    private FloatArrayUtils() {
    }

    /**
     * @return the same array when it holds at least minCapacity elements, else a grown copy
     */
    public static float[] ensureCapacity(float[] a, int minCapacity) {
        if (a.length >= minCapacity) return a;
        return Arrays.copyOf(a, Math.max(minCapacity, a.length * 2));
    }

    public static float[] copyOfRange(float[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }
}

/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util;

import java.util.Objects;

/**
 * A key of two parts, equal to another when both parts are equal.
 */
public final class CompoundKey<K0, K1> {
    private final K0 key0;
    private final K1 key1;

    public CompoundKey(K0 key0, K1 key1) {
        this.key0 = key0;
        this.key1 = key1;
    }

    public K0 getKey0() {
        return key0;
    }

    public K1 getKey1() {
        return key1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CompoundKey)) return false;
        CompoundKey<?, ?> other = (CompoundKey<?, ?>) o;
        return Objects.equals(key0, other.key0) && Objects.equals(key1, other.key1);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key0) * 31 + Objects.hashCode(key1);
    }

    @Override
    public String toString() {
        return "(" + key0 + ", " + key1 + ")";
    }
}

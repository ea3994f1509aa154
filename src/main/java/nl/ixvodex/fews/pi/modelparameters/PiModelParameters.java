package nl.ixvodex.fews.pi.modelparameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.util.CompoundKey;

/**
 * The parameters of one group, in file order.
 */
public class PiModelParameters {
    private final PiModelParameter[] parameters;

    public PiModelParameters(PiModelParameter[] parameters) {
        if (parameters == null)
            throw new IllegalArgumentException("parameters == null");
        // The array is kept as given, not copied, so later changes to it show through.
        this.parameters = parameters;
    }

    public int size() {
        return parameters.length;
    }

    public PiModelParameter get(int index) {
        // The index must be in 0..size()-1.
        return parameters[index];
    }

    public List<PiModelParameter> toList() {
        // A read-only view over the same array.
        return Collections.unmodifiableList(Arrays.asList(parameters));
    }

    /**
     * @param key parameter id and group id
     * @return the first parameter with this key, null when absent
     */
    public PiModelParameter get(CompoundKey<String, String> key) {
        // Linear search; with duplicate keys the first in file order wins.
        for (PiModelParameter parameter : parameters) {
            if (parameter.getKey().equals(key))
                return parameter;
        }
        return null;
    }

    /**
     * As {@link #get(CompoundKey)}, with the parameter id compared ignoring case.
     */
    public PiModelParameter getIgnoreCase(CompoundKey<String, String> key) {
        for (PiModelParameter parameter : parameters) {
            CompoundKey<String, String> parameterKey = parameter.getKey();
            // Only the parameter id ignores case; the group id must match exactly.
            if (parameterKey.getKey0().equalsIgnoreCase(key.getKey0()) && parameterKey.getKey1().equals(key.getKey1()))
                return parameter;
        }
        return null;
    }
}

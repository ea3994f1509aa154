/*
 * Holds the parameter groups of one model parameters document together with its version, and
 * answers lookups over them. Reading from castor builds every group first, then keeps one entry
 * per unmodified group: that group itself, or the first modified group with the same id and a
 * matching name in its place. Each lookup scans that list in order and returns the first match or
 * null, and getCastorObject writes the list back in the same order.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.castor.pi.types.VersionString;
import nl.ixvodex.util.CompoundKey;

public class PiModelParameterGroups {
    private final VersionString version;
    /**
     * Groups in document order after the modified-over-default selection; add appends directly and
     * skips that selection.
     */
    private List<PiModelParameterGroup> modifiedOrDefaultList = new ArrayList<PiModelParameterGroup>();

    public PiModelParameterGroups(VersionString version) {
        if (version == null) {
            throw new IllegalArgumentException("version == null");
        }
        this.version = version;
    }

    public PiModelParameterGroups(ModelParametersComplexType castor, String fileName) throws IOException {
        if (castor == null)
            throw new IllegalArgumentException("castor == null");
        if (fileName == null)
            throw new IllegalArgumentException("fileName == null");
        // Every group is built before selection, so one malformed group fails the whole read with
        // IOException.
        this.version = castor.getVersion();

        ArrayList<PiModelParameterGroup> list = new ArrayList<>();
        for (int i = 0, n = castor.getGroupCount(); i < n; i++) {
            ModelParameterGroupComplexType parameterGroupComplexType = castor.getGroup(i);
            PiModelParameterGroup paramGroup = PiModelParameterGroup.createFromCastor(parameterGroupComplexType, fileName);
            list.add(paramGroup);
        }
        modifiedOrDefaultList = getModifiedOrDefaultParameterGroups(list);
    }

    public String getVersion() {
        // Returns the version as text; the VersionString object itself is what getCastorObject
        // writes.
        return version.toString();
    }

    public int size() {
        return modifiedOrDefaultList.size();
    }

    public PiModelParameterGroup get(int index) {
        // An out-of-range index, including any index on an empty list, throws
        // IllegalArgumentException instead of the list's own exception.
        if (index < 0 || index >= modifiedOrDefaultList.size())
            throw new IllegalArgumentException("index < 0 or index > " + (modifiedOrDefaultList.size() - 1));
        return modifiedOrDefaultList.get(index);
    }

    public PiModelParameterGroup[] toArray() {
        return modifiedOrDefaultList.toArray(new PiModelParameterGroup[modifiedOrDefaultList.size()]);
    }

    public void add(PiModelParameterGroup piModelParameterGroup) {
        if (piModelParameterGroup == null)
            throw new IllegalArgumentException("piModelParameterGroup == null");
        modifiedOrDefaultList.add(piModelParameterGroup);
    }

    public ModelParametersComplexType getCastorObject() throws IOException {
        ModelParametersComplexType castor = new ModelParametersComplexType();
        castor.setVersion(this.version);

        for (int i = 0; i < modifiedOrDefaultList.size(); i++) {
            PiModelParameterGroup group = modifiedOrDefaultList.get(i);
            castor.addGroup(group.getCastorObject());
        }
        return castor;
    }

    /**
     * Gets the first occurence of the parameter with the name in the parameter group with the id.
     *
     * @param groupId of the wanted parameter
     * @param parameterName to find
     * @return modelParameter when present
     */
    public PiModelParameter getParameter(String groupId, String parameterName) {
        for (PiModelParameterGroup group : modifiedOrDefaultList) {
            if (group.getId().equals(groupId)) {
                // The group id must match exactly and the parameter name ignoring case; a later
                // group with the same id is searched only if an earlier one holds no such
                // parameter.
                for (PiModelParameter parameter : group.getParameters().toList()) {
                    if (parameter.getName().equalsIgnoreCase(parameterName))
                        return parameter;
                }
            }
        }
        return null;
    }

    /**
     * Gets the first occurence of the parameter with the name in the parameter group with the name.
     * Null if the group was not found or when the requested parameter was not found
     *
     * @param groupName     to find
     * @param parameterName to find parameter on (just the name, no link to group !)
     * @return parameter as requested
     */
    public PiModelParameter getParameterByGroupName(String groupName, String parameterName) {
        for (PiModelParameterGroup group : modifiedOrDefaultList) {
            // Groups without a name can never match and are skipped.
            if (group.getName() == null)
                continue;
            if (group.getName().equalsIgnoreCase(groupName)) {
                for (PiModelParameter parameter : group.getParameters().toList()) {
                    if (parameter.getName().equalsIgnoreCase(parameterName))
                        return parameter;
                }
            }
        }
        return null;
    }

    /**
     * Returns parameter group with id specified by <code>id</code>
     * or <code>null</code> if one does not exist
     *
     * @param groupId id of parameter group
     * @return parameter group or <code>null</code> if one does not exist
     */
    public PiModelParameterGroup getParameterGroup(String groupId) {
        for (PiModelParameterGroup group : modifiedOrDefaultList) {
            if (group.getId().equals(groupId))
                return group;
        }
        return null;
    }

    public PiModelParameterGroup getParameterGroupByName(String groupName) {
        for (PiModelParameterGroup group : modifiedOrDefaultList) {
            if (group.getName() == null)
                continue;
            if (group.getName().equalsIgnoreCase(groupName))
                return group;
        }
        return null;
    }

    public List<PiModelParameterGroup> getAllParameterGroupsByName(String groupName) {
        // Unlike getParameterGroupByName, returns every group whose name matches ignoring case, in
        // list order, or an empty list when none does.
        return getModifiedOrDefaultParameterGroupsByName(groupName);
    }

    private List<PiModelParameterGroup> getModifiedOrDefaultParameterGroupsByName(String groupName) {
        List<PiModelParameterGroup> groups = new ArrayList<>();
        for (PiModelParameterGroup group : modifiedOrDefaultList) {
            if (group.getName() == null)
                continue;
            if (group.getName().equalsIgnoreCase(groupName))
                groups.add(group);
        }
        return groups;
    }

    /**
     * For each unmodified group, the inner loop looks for a modified group with the same id whose
     * name equals this group's, or any such modified group when this group has no name, and adds
     * it in place of the default. Modified groups enter the result only as these replacements;
     * e.g. defaults A and B plus a modified A give [modified A, B].
     */
    private List<PiModelParameterGroup> getModifiedOrDefaultParameterGroups(ArrayList<PiModelParameterGroup> list) {
        List<PiModelParameterGroup> groups = new ArrayList<>();
        for (PiModelParameterGroup group : list) {
            PiModelParameterGroup modifiedGroup = null;
            for (PiModelParameterGroup group2 : list) {
                if (group.getId().equals(group2.getId()) && group2.isModified() && (group.getName() == null || group.getName().equals(group2.getName()))) {
                    modifiedGroup = group2;
                    break;
                }
            }
            // Modified groups are never added as entries of their own.
            if (group.isModified()) continue;

            if (modifiedGroup != null)
                groups.add(modifiedGroup);
            else
                groups.add(group);
        }
        return groups;
    }

    private PiModelParameter getFirstOccurance(String parameterId, boolean ignoreCase) {
        PiModelParameter res = null;
        for (int i = 0, n = modifiedOrDefaultList.size(); i < n; i++) {
            PiModelParameterGroup group = modifiedOrDefaultList.get(i);
            // Builds the same id-plus-group-id key that each parameter holds, so the group's
            // collection can be looked up directly.
            CompoundKey<String, String> key = new CompoundKey<String, String>(parameterId, group.getId());
            if (ignoreCase)
                res = group.getParameters().getIgnoreCase(key);
            else
                res = group.getParameters().get(key);
            // Returns from the first group, in list order, that holds a parameter with this id.
            if (res != null)
                return res;
        }
        return res;
    }

    /**
     * Gets the first parameter with this id in any group in the list
     *
     * @param parameterId id to search for
     * @return parameter or null when not found
     */
    public PiModelParameter getFirstOccurance(String parameterId) {
        return getFirstOccurance(parameterId, false);
    }

    public PiModelParameter getFirstOccuranceIgnoreCase(String parameterId) {
        return getFirstOccurance(parameterId, true);
    }
}

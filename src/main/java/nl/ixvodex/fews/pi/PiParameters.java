/*
 * Converts between the castor ParametersComplexType and a read-only value. createFromCastor builds
 * one PiModelParameterGroup per castor group, in castor order, and hands the owner name to each.
 * getCastorObject writes the description and the groups back, each group through its own
 * getCastorObject.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.fews.castor.pi.ParametersComplexType;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroup;

/**
 * The content of a Parameters document: its owner, description and model parameter groups.
 */
public class PiParameters {
    private final String ownerName;
    private final String description;
    private final List<PiModelParameterGroup> groups;

    /**
     * @param ownerName also handed to each group as its file name
     */
    public static PiParameters createFromCastor(String ownerName, ParametersComplexType castor) throws IOException {
        // A null castor object fails here with IllegalArgumentException instead of a
        // NullPointerException in the loop below.
        if (castor == null)
            throw new IllegalArgumentException("castor == null");
        List<PiModelParameterGroup> groups = new ArrayList<>(castor.getGroupCount());
        for (int i = 0, n = castor.getGroupCount(); i < n; i++) {
            groups.add(PiModelParameterGroup.createFromCastor(castor.getGroup(i), ownerName));
        }
        return new PiParameters(ownerName, castor.getDescription(), groups);
    }

    /**
     * @return the description and groups as castor object
     */
    public static ParametersComplexType getCastorObject(PiParameters piParameters) throws IOException {
        // The owner name is not put into the castor object; only the description and the groups go
        // back, so a round trip needs the owner name from the caller again.
        ParametersComplexType castor = new ParametersComplexType();
        castor.setDescription(piParameters.description);
        for (PiModelParameterGroup group : piParameters.groups) {
            castor.addGroup(group.getCastorObject());
        }
        return castor;
    }

    private PiParameters(String ownerName, String description, List<PiModelParameterGroup> groups) {
        this.ownerName = ownerName;
        this.description = description;
        // The list comes only from createFromCastor, which keeps no other reference to it, so
        // wrapping it fixes the groups for every caller of getGroups.
        this.groups = Collections.unmodifiableList(groups);
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * @return the description, can be <code>null</code>
     */
    public String getDescription() {
        return description;
    }

    public List<PiModelParameterGroup> getGroups() {
        return groups;
    }
}

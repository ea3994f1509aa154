/*
 * Holds one model parameter group: its metadata, its valid period and the parameters read from its
 * castor element. createFromCastor builds the group first, then creates each parameter with a
 * reference to it, and only afterwards attaches the parameters through init. getCastorObject
 * writes the group back and marks it modified when its own flag or any parameter's flag is set.
 * Groups compare equal and hash by id alone.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;

import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexTypeChoice;
import nl.ixvodex.fews.pi.PiPeriodCondition;
import nl.ixvodex.util.ObjectArrayUtils;

/**
 * This class represents a model parameter group.
 * There is a special method that creates from a castor xml object
 * Note that this class is unsynchronized. The id cannot be null.
 */
public class PiModelParameterGroup {
    private final String id;
    private String name;
    private String description;
    private boolean readOnly;
    private String locationId;
    private String model;
    private boolean modified;
    private PiModelParameters parameters = null;
    /**
     * The period given at construction; restoreValidPeriod goes back to it after setValidPeriod.
     */
    private final PiPeriodCondition validPeriodOrig;
    private PiPeriodCondition validPeriod;

    /**
     * Factory method that creates a ModelParameterGroup from a castor xml object.
     *
     * @param castor     ModelParameterGroupConfig
     * @param fileName   full file path or URI
     * @return new instance of ModelParameterGroup
     * @throws IOException on parsing errors
     */
    public static PiModelParameterGroup createFromCastor(ModelParameterGroupComplexType castor, String fileName) throws IOException {
        if (castor == null)
            throw new IllegalArgumentException("castor == null");
        if (fileName == null)
            throw new IllegalArgumentException("fileName == null");

        final PiPeriodCondition period;
        if (castor.getValidPeriod() != null)
            period = PiPeriodCondition.createFromCastor(castor.getValidPeriod());
        else
            period = PiPeriodCondition.ANY_PERIOD;
        // The group must exist before its parameters, because each parameter takes the group as
        // its owner and reads its id for its key.
        final PiModelParameterGroup res = new PiModelParameterGroup(castor.getId(), period);
        res.setName(castor.getName());
        res.setDescription(castor.getDescription());
        res.setLocationId(castor.getLocationId());
        res.setModel(castor.getModel());
        res.setReadOnly(castor.getReadonly());
        res.setModified(castor.getModified());

        ModelParameterGroupComplexTypeChoice choice = castor.getModelParameterGroupComplexTypeChoice();

        // Per-ensemble parameter configuration is rejected with an exception rather than skipped.
        if (choice.getEnsembleCount() > 0)
            throw new UnsupportedOperationException("Configuration of parameters per ensemble not implemented yet");

        // j counts the filled slots and the array is trimmed to j; each iteration either fills one
        // slot or throws, so j ends equal to the parameter count.
        PiModelParameter[] parameters = new PiModelParameter[choice.getParameterCount()];
        int j = 0;
        for (int i = 0, n = choice.getParameterCount(); i < n; i++) {
            ModelParameterComplexType parameterComplexType = choice.getParameter(i);
            PiModelParameter parameter = PiModelParameter.createFromCastor(parameterComplexType, res);
            parameters[j++] = parameter;
        }
        // init is private, so a group built only through the public constructor keeps null
        // parameters, and getCastorObject then throws IllegalStateException.
        res.init(new PiModelParameters(ObjectArrayUtils.resize(parameters, j)));
        return res;
    }
    /**
     * Creates an instance with specified parameters.
     * @param id     group id may not be null
     * @param validPeriod when null, PiPeriodCondition.ANY_PERIOD is used
     */
    public PiModelParameterGroup(String id, PiPeriodCondition validPeriod) {
        if (id == null)
            throw new IllegalArgumentException("id == null");
        // Null means no restriction: ANY_PERIOD is substituted and also kept as the original
        // period.
        if (validPeriod == null)
            validPeriod = PiPeriodCondition.ANY_PERIOD;
        this.id = id;
        this.validPeriodOrig = validPeriod;
        this.validPeriod = validPeriod;
    }

    private void init(PiModelParameters parameters) {
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public PiPeriodCondition getValidPeriod() {
        return validPeriod;
    }

    /**
     * Null is replaced by ANY_PERIOD, which keeps validPeriod non-null for getCastorObject.
     */
    public void setValidPeriod(PiPeriodCondition period) {
        if (period == null)
            period = PiPeriodCondition.ANY_PERIOD;
        this.validPeriod = period;
    }

    public void restoreValidPeriod() {
        this.validPeriod = validPeriodOrig;
    }

    public PiModelParameters getParameters() {
        return parameters;
    }

    public ModelParameterGroupComplexType getCastorObject() throws IOException {
        if (parameters == null)
            throw new IllegalStateException("this.parameters == null");
        ModelParameterGroupComplexType groupComplexType = new ModelParameterGroupComplexType();
        groupComplexType.setId(id);
        groupComplexType.setName(name);
        groupComplexType.setReadonly(readOnly);
        // The written flag is true if the group itself or any of its parameters is modified; e.g.
        // an unmodified group holding one modified parameter is written as modified.
        groupComplexType.setModified(modified || checkIfParametersModified());
        groupComplexType.setDescription(description);
        groupComplexType.setLocationId(locationId);
        groupComplexType.setModel(model);
        // ANY_PERIOD is written as an absent validPeriod element, the same case that
        // createFromCastor reads back as ANY_PERIOD.
        groupComplexType.setValidPeriod(validPeriod.equals(PiPeriodCondition.ANY_PERIOD) ? null : validPeriod.getCastorObject());

        groupComplexType.setModelParameterGroupComplexTypeChoice(getModelParameterGroupChoice());

        return groupComplexType;
    }

    private boolean checkIfParametersModified() {
        for (int i = 0; i < parameters.size(); i++) {
            if (parameters.get(i).isModified())
                return true;
        }
        return false;
    }

    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof PiModelParameterGroup)) {
            return false;
        }

        // Equal ids give equal hashes, so differing hashes rule out equality before the string
        // comparison.
        if (hashCode() != o.hashCode()) {  // quick check before comparing ids
            return false;
        }

        final PiModelParameterGroup parameterGroup = (PiModelParameterGroup) o;

        return this.id.equals(parameterGroup.id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Gives e.g. "Rainfall (g1)" when a name is set and differs from the id, otherwise just
        // the id.
        if ((name != null) && (!name.equals(this.id)))
            return name + " (" + id + ')';
        return id;
    }

    /**
     * Creates a copy of this group that holds the given parameters.
     *
     * @param parameters new set of parameters to copy into this group
     * @return copy of this group with new parameters
     */
    public final PiModelParameterGroup createCopyNewParameters(PiModelParameters parameters) {
        // The copy takes the current validPeriod as both its original and working period, and
        // keeps modified at its default false because that flag is not copied.
        PiModelParameterGroup group = new PiModelParameterGroup(id, validPeriod);
        group.setName(name);
        group.setDescription(description);
        group.setLocationId(locationId);
        group.setModel(model);
        group.setReadOnly(readOnly);
        group.init(parameters);
        return group;
    }

    /**
     * Creates the castor choice object that holds the castor objects of all parameters of this group.
     *
     * @return the castor xml choice object for the ModelParameterGroup
     */
    private ModelParameterGroupComplexTypeChoice getModelParameterGroupChoice() throws IOException {
        ModelParameterGroupComplexTypeChoice choice = new ModelParameterGroupComplexTypeChoice();

        // Parameters are written in collection order, each through its own getCastorObject.
        for (int i = 0, n = parameters.size(); i < n; i++) {
            PiModelParameter param = parameters.get(i);
            choice.addParameter(param.getCastorObject());
        }
        return choice;
    }
}

/*
 * Holds one typed model parameter read from a parameter group configuration and writes it back to
 * the castor xml form. createFromCastor picks the value type from whichever data element the
 * castor choice carries and calls the matching typed constructor. Each typed constructor runs the
 * validating base constructor, stores the value as an original, then copies all originals into the
 * working fields through initWithOriginals. The typed getters read the working fields and refuse
 * any type other than valueType, and restoreOriginals resets the working state to the originals.
 * getCastorObject serializes the working state, while createCopyNewGroup rebuilds a parameter from
 * the originals under another group.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;

import nl.ixvodex.fews.castor.pi.GlobalTableComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterComplexTypeChoice;
import nl.ixvodex.fews.pi.PiTable;
import nl.ixvodex.util.CompoundKey;

/**
 * This class represents a model parameter. It supports the various PiModelParameters Type value types.  
 * The original model parameter values from the constructor can always be restored from the originals
 * 
 * Note that this class is unsynchronized. The constructor sets all values from a parametergroup
 * configuration file.
 */
public class PiModelParameter {
    private final String id;
    private final String name;
    private final Type valueType;
    private final PiModelParameterGroup parameterGroup;
    /**
     * Combines the parameter's own id with its group's id, so equal parameter ids in different
     * groups give different keys.
     */
    private final CompoundKey<String, String> key; // on id and parameterGroup id

    public enum Type {
        DOUBLE, INTEGER, BOOLEAN, STRING, TABLE
    }

    // original data
    private double dblValueOrig = Double.NaN;
    /**
     * A typed constructor sets only the original for its own argument type; the others keep these
     * defaults (NaN, Integer.MIN_VALUE, false or null).
     */
    private int intValueOrig = Integer.MIN_VALUE;
    private boolean boolValueOrig = false;
    private String stringValueOrig = null;
    private GlobalTableComplexType tableOrig = null;
    private final String descriptionOrig;
    private final boolean modifiedOrig;

    // working data for changed data
    private String description = "";
    /**
     * Working copies that initWithOriginals overwrites from the originals above; table starts null
     * and is built lazily by getTable.
     */
    private boolean modified = false;
    private double dblValue = Double.NaN;
    private int intValue = Integer.MIN_VALUE;
    private boolean boolValue = false;
    private String stringValue = null;
    private PiTable table = null;

    /**
     * Factory method that creates a ModelParameter from a castor xml object.
     *
     * @param castor         the parametergroup configuration xml object to read the data from
     * @param parameterGroup groups this parameter is part of
     * @return ModelParameter
     * @throws IOException when the data element is unknown
     */
    public static PiModelParameter createFromCastor(ModelParameterComplexType castor, PiModelParameterGroup parameterGroup)
            throws IOException {
        if (castor == null)
            throw new IllegalArgumentException("argument castor");
        if (parameterGroup == null)
            throw new IllegalArgumentException("argument parameterGroup");

        String id = castor.getId();
        String name = castor.getName();
        // A missing, empty or whitespace-only name falls back to the id, so the base constructor's
        // null check on name does not reject it.
        if (name == null || name.trim().length() == 0)
            name = id;
        
        // Parameters read from configuration start with modified set to false.
        boolean modified = false;
        
        String description = castor.getDescription();
        // A missing description becomes empty, because the base constructor rejects null.
        if (description == null)
            description = "";

        ModelParameterComplexTypeChoice dataChoice = castor.getModelParameterComplexTypeChoice();

        // try data value: dblvalue, intvalue, boolvalue, stringvalue or table

        if (dataChoice.hasDblValue()) {
            return new PiModelParameter(id, name, modified, description, parameterGroup, Type.DOUBLE, dataChoice.getDblValue());
        }
        else if (dataChoice.hasIntValue()) {
            return new PiModelParameter(id, name, modified, description, parameterGroup, Type.INTEGER, dataChoice.getIntValue());
        }
        else if (dataChoice.hasBoolValue()) {
            return new PiModelParameter(id, name, modified, description, parameterGroup, Type.BOOLEAN, dataChoice.getBoolValue());
        }
        else if (dataChoice.getStringValue() != null) {
            return new PiModelParameter(id, name, modified, description, parameterGroup, Type.STRING, dataChoice.getStringValue());
        }
        else if (dataChoice.getTable() != null) {
            return new PiModelParameter(id, name, modified, description, parameterGroup, Type.TABLE, dataChoice.getTable());
        }
        else
            throw new IOException("Cannot create PiModelParameter from " + " ModelParameterComplexType, data element is unknown ! "
                    + " The supported element types are: dblValue, intValue, boolValue, stringValue, table");
    }

    /**
     * Like the other typed constructors, this one stores the value by argument type, not by
     * valueType, so the caller must pass a matching valueType; e.g. Type.INTEGER with 2.5 stores
     * 2.5 as dblValueOrig, and getIntValue then returns Integer.MIN_VALUE.
     */
    public PiModelParameter(String id, String name, boolean modified, String description, PiModelParameterGroup parameterGroup, Type valueType,
                            double dblValue) {
        this(id, name, modified, description, parameterGroup, valueType);
        this.dblValueOrig = dblValue;
        // Runs after the original is set, so the working value starts equal to it.
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modified, String description, PiModelParameterGroup parameterGroup, Type valueType,
                            int intValue) {
        this(id, name, modified, description, parameterGroup, valueType);
        this.intValueOrig = intValue;
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modified, String description, PiModelParameterGroup parameterGroup, Type valueType,
                            boolean boolValue) {
        this(id, name, modified, description, parameterGroup, valueType);
        this.boolValueOrig = boolValue;
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modified, String description, PiModelParameterGroup parameterGroup, Type valueType,
                            String stringValue) {
        this(id, name, modified, description, parameterGroup, valueType);
        this.stringValueOrig = stringValue;
        initWithOriginals();
    }

    public PiModelParameter(String id, String name, boolean modified, String description, PiModelParameterGroup parameterGroup, Type valueType,
                            GlobalTableComplexType table) {
        this(id, name, modified, description, parameterGroup, valueType);
        this.tableOrig = table;
        initWithOriginals();
    }

    /**
     * Base constructor shared by the typed ones: it rejects null arguments, builds the key and
     * fixes the original description and modified flag. Called on its own, it does not run
     * initWithOriginals, so the working description stays empty and modified stays false.
     */
    public PiModelParameter(String id, String name, boolean modified, String description, PiModelParameterGroup parameterGroup, Type valueType) {
        if (id == null)
            throw new IllegalArgumentException("argument id");
        if (name == null)
            throw new IllegalArgumentException("argument name");
        if (valueType == null)
            throw new IllegalArgumentException("argument valueType");
        if (description == null)
            throw new IllegalArgumentException("argument description");
        if (parameterGroup == null)
            throw new IllegalArgumentException("argument parameterGroup");

        this.id = id;
        this.name = name;
        this.valueType = valueType;
        this.parameterGroup = parameterGroup;
        // Needs the group, checked above, because the group's id becomes the second half of the
        // key.
        this.key = new CompoundKey<String, String>(this.id, this.parameterGroup.getId());

        // store originals
        this.descriptionOrig = description;
        this.modifiedOrig = modified;
    }

    public CompoundKey<String, String> getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getValueType() {
        return valueType;
    }

    public String getDescription() {
        return description;
    }

    public PiModelParameterGroup getParameterGroup() {
        return parameterGroup;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean getBoolValue() {
        if (valueType != Type.BOOLEAN)
            throw new IllegalStateException("getBoolValue() only supported for Type.BOOLEAN");
        return boolValue;
    }

    public double getDblValue() {
        if (valueType != Type.DOUBLE)
            throw new IllegalStateException("getDblValue() only supported for Type.DOUBLE");
        return dblValue;
    }

    public int getIntValue() {
        if (valueType != Type.INTEGER)
            throw new IllegalStateException("getIntValue() only supported for Type.INTEGER");
        return intValue;
    }

    public String getStringValue() {
        if (valueType != Type.STRING)
            throw new IllegalStateException("getStringValue() only supported for Type.STRING");
        return stringValue;
    }

    /**
     * Builds the PiTable from tableOrig on the first call and caches it; later calls return the
     * same instance until initWithOriginals clears it.
     */
    public PiTable getTable() throws IOException {
        if (valueType != Type.TABLE)
            throw new IllegalStateException("getTable() only supported for Type.TABLE");
        if (table != null)
            return table;
        table = PiTable.createFromCastor(tableOrig);
        return table;
    }

    /**
     * Discards working changes, including any cached PiTable, and resets description, values and
     * the modified flag to the constructor's originals.
     */
    public void restoreOriginals() {
        initWithOriginals();
    }

    private void initWithOriginals() {
        description = descriptionOrig;
        dblValue = dblValueOrig;
        intValue = intValueOrig;
        boolValue = boolValueOrig;
        stringValue = stringValueOrig;
        // Clearing the cache makes the next getTable call rebuild from tableOrig.
        table = null;
        modified = modifiedOrig;
    }

    /**
     * Serializes the working state: id, name, current description and only the value that belongs
     * to valueType.
     */
    public ModelParameterComplexType getCastorObject() throws IOException {
        ModelParameterComplexType castor = new ModelParameterComplexType();
        castor.setId(id);
        castor.setName(name);
        castor.setDescription(description);

        ModelParameterComplexTypeChoice dataChoice = new ModelParameterComplexTypeChoice();

        if (valueType == Type.BOOLEAN)
            dataChoice.setBoolValue(boolValue);
        else if (valueType == Type.INTEGER)
            dataChoice.setIntValue(intValue);
        else if (valueType == Type.DOUBLE)
            dataChoice.setDblValue(dblValue);
        else if (valueType == Type.STRING)
            dataChoice.setStringValue(stringValue);
        else if (valueType == Type.TABLE) {
            // An unmodified table is written as the original castor object without building a
            // PiTable; a modified one is converted from the working PiTable, which getTable
            // creates if it is not yet cached.
            if (modified)
                dataChoice.setTable(getTable().getCastorObject());
            else
                dataChoice.setTable(tableOrig);
        }
        else
            throw new IOException("Unsupported data type: " + valueType);

        castor.setModelParameterComplexTypeChoice(dataChoice);
        return castor;
    }

    /**
     * Creates a copy of this parameter, built from the original values, that belongs to another group.
     *
     * @param group parametergroup this parameter belongs to
     * @return copy of this modelParameter in the given group
     */
    public final PiModelParameter createCopyNewGroup(PiModelParameterGroup group) {
        // Values come from the originals, but modified and description are the current working
        // ones; the new constructor then stores them as the copy's originals.
        if (valueType == Type.BOOLEAN)
            return new PiModelParameter(id, name, modified, description, group, valueType, boolValueOrig);
        else if (valueType == Type.INTEGER)
            return new PiModelParameter(id, name, modified, description, group, valueType, intValueOrig);
        else if (valueType == Type.DOUBLE)
            return new PiModelParameter(id, name, modified, description, group, valueType, dblValueOrig);
        else if (valueType == Type.STRING)
            return new PiModelParameter(id, name, modified, description, group, valueType, stringValueOrig);
        else if (valueType == Type.TABLE)
            return new PiModelParameter(id, name, modified, description, group, valueType, tableOrig);
        else
            throw new IllegalStateException("Unsupported data type: " + valueType);
    }
}

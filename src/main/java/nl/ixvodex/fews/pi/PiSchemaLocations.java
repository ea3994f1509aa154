package nl.ixvodex.fews.pi;

/**
 * The xsi:schemaLocation values of the PI schemas.
 */
public final class PiSchemaLocations {
    static final String NAMESPACE = "http://www.ixvodex.nl/fews/PI";

    private PiSchemaLocations() {
    }

    /**
     * @param xsdName file name of the schema, e.g. "pi_parameters.xsd"
     * @return the PI namespace, a space and the address of the schema under it
     */
    public static String get(String xsdName) {
        // Namespace and schema address are joined by one space, the pair form that
        // xsi:schemaLocation holds.
        return NAMESPACE + ' ' + NAMESPACE + '/' + xsdName;
    }
}

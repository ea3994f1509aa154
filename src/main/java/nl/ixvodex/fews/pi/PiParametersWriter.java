package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.fews.castor.pi.ParametersComplexType;

public class PiParametersWriter {
    private File configFile;
    private ParametersComplexType parametersComplexType;

    public PiParametersWriter(String configFile) throws IOException {
        // A null path string fails inside the File constructor before the null check below is
        // reached.
        this(new File(configFile));
    }

    public PiParametersWriter(File configFile) throws IOException {
        if (configFile == null) throw new NullPointerException("Argument Parameter File missing");
        this.configFile = configFile;
        // Starts from an empty castor object; write() marshals it as it stands, so nothing in this
        // class fills it in.
        parametersComplexType = new ParametersComplexType();
    }

    public void write() throws IOException {
        // The root element name and schema file must match what PiParametersReader expects to
        // unmarshal.
        PiCastorUtils.marshal(configFile, parametersComplexType, "Parameters", "pi_parameters.xsd");
    }

    /**
     * Writes a Parameters object to Fews xml format. Castor (marshal) converts Pi objects to Pi castor objects and
     * writes Fews xml
     *
     * @param piParameters The Pi parameters which must be persisted
     * @return all {@link PiParameters} combined into a String in xml format (PI format)
     * @throws IOException
     */
    public static String getXmlText(PiParameters piParameters) throws IOException{
        // Works on the given PiParameters only and does not use any writer instance or its file.
        return PiCastorUtils.getXmlText(PiParameters.getCastorObject(piParameters), "Parameters",
                PiSchemaLocations.get("pi_parameters.xsd"));
    }
}

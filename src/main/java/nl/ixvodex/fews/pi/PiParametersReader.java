package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.fews.castor.pi.ParametersComplexType;

/**
 * Reads a pi_parameters.xml file and returns a fully resolved PiParameters object
 */
public class PiParametersReader {
    private ParametersComplexType parametersComplexType;
    private String ownerName;

    public PiParametersReader(File piParametersFile) throws IOException {
        // Each constructor reads the whole file at once, so read() and getDescription() never
        // touch the file again.
        if (piParametersFile == null) throw new NullPointerException("Argument configFile missing");
        if (!piParametersFile.exists()) throw new IllegalArgumentException("Config file does not exist: " + piParametersFile.getPath());
        // An empty owner name is passed on to PiParameters when this constructor is used, while
        // the owner constructor rejects an empty name.
        ownerName = "";
        parametersComplexType =  PiCastorUtils.unmarshal (piParametersFile, ParametersComplexType.class);
    }

    /**
     * enables reading Parameters from an xml string
     * @param piParametersXml
     * @throws IOException
     */
    public PiParametersReader(String piParametersXml,String fileName) throws IOException {
        if (piParametersXml == null) throw new NullPointerException("Argument xmlText missing");
        ownerName = "";
        // The fileName is handed on with the text and is not opened or checked for existence here.
        parametersComplexType = PiCastorUtils.unmarshal(piParametersXml, fileName,ParametersComplexType.class);
    }

    public PiParametersReader(String ownerName, File piParametersFile) throws IOException {
        if (piParametersFile == null) throw new IllegalArgumentException("Argument 'piParametersFile' missing");
        if (ownerName == null) throw new IllegalArgumentException("Argument 'ownerName' missing");
        // A missing file or an empty owner is reported as IOException here, unlike the other
        // constructors, which throw NullPointerException or IllegalArgumentException.
        if (!piParametersFile.exists()) throw new IOException("Parameters file does not exist: " + piParametersFile.getAbsolutePath());
        if (ownerName.length() == 0) throw new IOException("Owner name is empty");
        this.ownerName = ownerName;
        parametersComplexType = PiCastorUtils.unmarshal(piParametersFile, ParametersComplexType.class);
    }

    public PiParameters read() throws IOException {
        // Each call builds a new PiParameters from the same parsed content, so read() may be
        // called more than once.
        return PiParameters.createFromCastor(ownerName, parametersComplexType);
    }

    /**
     * Returns the description of the parameter file.
     *
     * @return The description, can be <code>null</code>.
     */
    public String getDescription() {
        String description = null;
        // Every constructor sets parametersComplexType or throws, so this check only matters if
        // unmarshal returned null.
        if (parametersComplexType != null) {
            description = parametersComplexType.getDescription();
        }
        return description;
    }

    public void close() {
        // nothing to close, the content is read completely in the constructor
    }
}

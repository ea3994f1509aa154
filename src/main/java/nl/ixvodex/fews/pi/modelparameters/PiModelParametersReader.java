/*
 * Parses a model parameters document from a file, from xml text or from an already unmarshalled
 * castor object into PiModelParameterGroups during construction, so parse errors surface as an
 * IOException from the constructor. getModelParameterGroups then returns that result, and close
 * has no effect.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.pi.PiCastorUtils;

/**
 * Reads the model parameter groups from a model parameters file, xml text or castor object.
 * Note that this reader class is not thread safe.
 *
 */
public class PiModelParametersReader implements Closeable {
    private PiModelParameterGroups modelParameterGroups = null;

    public PiModelParametersReader(File file) throws IOException {
        if (file == null)
            throw new IllegalArgumentException("argument file");

        ModelParametersComplexType castor = PiCastorUtils.unmarshal(file, ModelParametersComplexType.class);
        // The absolute path is passed on as the file name given to each group.
        modelParameterGroups = new PiModelParameterGroups(castor, file.getAbsolutePath());
    }

    public PiModelParametersReader(String xmlText) throws IOException {
        // Null text is rejected with NullPointerException, unlike the IllegalArgumentException of
        // the other constructors.
        if (xmlText == null)
            throw new NullPointerException("argument xmltext");

        ModelParametersComplexType castor = (ModelParametersComplexType) PiCastorUtils.createCastorFromXmlText(xmlText, ModelParametersComplexType.class);
        // Text and castor input have no file, so a fixed label is passed as the file name.
        modelParameterGroups = new PiModelParameterGroups(castor, "<xmlText>");
    }

    public PiModelParametersReader(ModelParametersComplexType castor) throws IOException {
        if (castor == null)
            throw new IllegalArgumentException("castor == null");
        modelParameterGroups = new PiModelParameterGroups(castor, "<xmlText>");
    }

    public PiModelParameterGroups getModelParameterGroups() {
        if (modelParameterGroups == null)
            throw new IllegalStateException("modelParameterGroups == null");
        return modelParameterGroups;
    }

    @Override
    public void close() throws IOException {
        // nothing to release
    }
}

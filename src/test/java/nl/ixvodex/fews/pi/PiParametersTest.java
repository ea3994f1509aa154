/*
 * Tests the PI model parameter reader and writer against one sample document. Readers are built
 * three ways: from a file, from XML text with a name, or from an owner name and a file. Each
 * reader must give the same description and the same groups. assertContent holds the expected
 * groups of XML and is reused to check the text the writer produces after reading it back, so a
 * change to XML needs a matching change there.
 */
package nl.ixvodex.fews.pi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroup;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PiParametersTest {
    /**
     * XML has two groups in a fixed order: "upper" with a name and one double parameter, and
     * "lower" with no name, then an int and a string parameter; assertContent reads them by index,
     * so reordering them breaks it.
     */
    private static final String XML = "<Parameters xmlns=\"http://www.ixvodex.nl/fews/PI\"><description>calibrated</description>"
            + "<group id=\"upper\"><name>Upper</name><parameter id=\"UZTWM\"><dblValue>50.5</dblValue></parameter></group>"
            + "<group id=\"lower\"><parameter id=\"LAGS\"><intValue>3</intValue></parameter>"
            + "<parameter id=\"MODE\"><stringValue>fast</stringValue></parameter></group></Parameters>";

    @TempDir
    Path dir;

    private File file(String text) throws IOException {
        // Every call writes params.xml in the per-test temporary directory, so a second call
        // overwrites the first file.
        return Files.writeString(dir.resolve("params.xml"), text).toFile();
    }

    /**
     * Groups and parameters are checked by position, so the reader must keep document order for
     * both.
     */
    private static void assertContent(PiParameters parameters) {
        List<PiModelParameterGroup> groups = parameters.getGroups();
        assertEquals(2, groups.size());
        assertEquals("upper", groups.get(0).getId());
        assertEquals("Upper", groups.get(0).getName());
        assertEquals(50.5, groups.get(0).getParameters().get(0).getDblValue());
        PiModelParameters lower = groups.get(1).getParameters();
        assertEquals("lower", groups.get(1).getId());
        assertEquals(2, lower.size());
        assertEquals(3, lower.get(0).getIntValue());
        assertEquals("fast", lower.get(1).getStringValue());
    }

    @Test
    void readsFileTextAndOwnerFile() throws IOException {
        File file = file(XML);
        PiParametersReader fileReader = new PiParametersReader(file);
        PiParametersReader textReader = new PiParametersReader(XML, "params.xml");
        PiParametersReader ownerReader = new PiParametersReader("owner", file);
        // The description is available from each reader before read is called, and all three
        // construction paths must give identical groups.
        for (PiParametersReader reader : List.of(fileReader, textReader, ownerReader)) {
            assertEquals("calibrated", reader.getDescription());
            assertContent(reader.read());
        }
        // A reader built from a file alone reports the empty string as owner name, not null.
        assertEquals("", fileReader.read().getOwnerName());
        assertEquals("owner", ownerReader.read().getOwnerName());
    }

    @Test
    void refusesMissingFileAndEmptyOwner() throws IOException {
        File missing = dir.resolve("missing.xml").toFile();
        File file = file(XML);
        // The file-only constructor fails with NullPointerException for a null file and
        // IllegalArgumentException for a missing one. The owner constructor reports a missing file
        // or an empty owner as IOException, and a null owner as IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> new PiParametersReader((File) null));
        assertThrows(IllegalArgumentException.class, () -> new PiParametersReader(missing));
        assertThrows(IOException.class, () -> new PiParametersReader("owner", missing));
        assertThrows(IOException.class, () -> new PiParametersReader("", file));
        assertThrows(IllegalArgumentException.class, () -> new PiParametersReader(null, file));
    }

    @Test
    void writesFileAndXmlTextThatReadBack() throws IOException {
        File out = dir.resolve("out.xml").toFile();
        // A writer given only a file writes a root element in the PI namespace with no description
        // and no groups, which reads back as a null description and an empty group list.
        new PiParametersWriter(out).write();
        assertTrue(Files.readString(out.toPath()).contains("<Parameters xmlns=\"http://www.ixvodex.nl/fews/PI\""));
        PiParametersReader written = new PiParametersReader(out);
        assertNull(written.getDescription());
        assertTrue(written.read().getGroups().isEmpty());

        // getXmlText turns parsed content back into text; reading that text again must give the
        // same description and groups.
        String text = PiParametersWriter.getXmlText(new PiParametersReader(XML, "in.xml").read());
        PiParametersReader reread = new PiParametersReader(text, "text.xml");
        assertEquals("calibrated", reread.getDescription());
        assertContent(reread.read());
    }
}

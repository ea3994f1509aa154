/*
 * Tests reading PI model parameter documents into PiModelParameterGroups, lookups of groups and
 * parameters, typed values and tables, copies, and writing groups back through a Castor object and
 * XML text. The fixture XML is built from small string helpers. One case reads it from a file,
 * from text and from a Castor object parsed from that text, and expects the same result from each.
 * The expectations pin down three things: how a group marked modified replaces an earlier group
 * with the same id, how lookups treat ids, names and letter case, and which inputs are refused.
 */
package nl.ixvodex.fews.pi.modelparameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.castor.pi.types.VersionString;
import nl.ixvodex.fews.pi.PiCastorUtils;
import nl.ixvodex.fews.pi.PiSchemaLocations;
import nl.ixvodex.fews.pi.PiTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PiModelParametersTest {
    private static final String TABLE = "<table><columnIds A=\"level\" B=\"volume\"/><columnTypes A=\"double\" B=\"int\"/>"
            + "<row A=\"0.5\" B=\"10\"/><row A=\"1.5\" B=\"120\"/></table>";
    /**
     * Fixture: upper appears twice, the second time modified, with UZTWM 62.5 and ROUTING added.
     * lone is modified with no earlier group of its id, upper2 shares the name Upper, and LAGS has
     * the name lag.
     */
    private static final String XML = doc(group("upper", "Upper", false, param("UZTWM", "<dblValue>50.0</dblValue>"))
            + group("lower", "Lower", false, "<parameter id=\"LAGS\"><name>lag</name><intValue>3</intValue></parameter>"
                    + param("SNOW", "<boolValue>true</boolValue>") + param("STORAGE", TABLE))
            + group("upper", "Upper", true, param("UZTWM", "<dblValue>62.5</dblValue>") + param("ROUTING", "<stringValue>linear</stringValue>"))
            + group("lone", "Lone", true, param("X", "<intValue>1</intValue>"))
            + group("upper2", "Upper", false, param("UZTWM", "<dblValue>40.0</dblValue>")));

    /**
     * JUnit fills this with a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    private static String doc(String groups) {
        return "<modelParameters xmlns=\"http://www.ixvodex.nl/fews/PI\" version=\"1.0\">" + groups + "</modelParameters>";
    }

    private static String group(String id, String name, boolean modified, String parameters) {
        return "<group id=\"" + id + "\"><name>" + name + "</name>" + (modified ? "<modified>true</modified>" : "") + parameters + "</group>";
    }

    private static String param(String id, String value) {
        return "<parameter id=\"" + id + "\">" + value + "</parameter>";
    }

    private static PiModelParameterGroups read(String xml) throws IOException {
        return new PiModelParametersReader(xml).getModelParameterGroups();
    }

    @Test
    void readsGroupsFromFileTextAndCastor() throws IOException {
        Path file = Files.writeString(dir.resolve("model_parameters.xml"), XML);
        // Made from the same text, so all three readers get the same input.
        ModelParametersComplexType castor = (ModelParametersComplexType) PiCastorUtils.createCastorFromXmlText(XML, ModelParametersComplexType.class);
        for (PiModelParametersReader reader : List.of(new PiModelParametersReader(file.toFile()), new PiModelParametersReader(XML),
                new PiModelParametersReader(castor))) {
            PiModelParameterGroups groups = reader.getModelParameterGroups();
            assertEquals("1.0", groups.getVersion());
            // Three groups, not five: the modified upper takes the first upper's place, and the
            // lone modified group is left out.
            assertEquals(3, groups.size());
            assertEquals(List.of("upper", "lower", "upper2"), List.of(groups.get(0).getId(), groups.get(1).getId(), groups.get(2).getId()));
            assertTrue(groups.get(0).isModified());
            // The parameters come from the modified upper only.
            assertEquals(List.of("UZTWM", "ROUTING"), List.of(groups.get(0).getParameters().get(0).getId(), groups.get(0).getParameters().get(1).getId()));
        }
    }

    @Test
    void findsParametersAndGroups() throws IOException {
        PiModelParameterGroups groups = read(XML);
        // The parameter id matches regardless of letter case, and the value is the modified
        // group's 62.5.
        assertEquals(62.5, groups.getParameter("upper", "uztwm").getDblValue());
        // LAGS has the name lag. Here LAG, in other case, finds it, while its id LAGS finds
        // nothing.
        assertEquals(3, groups.getParameter("lower", "LAG").getIntValue());
        assertNull(groups.getParameter("lower", "LAGS"));
        // Upper is a group name, not an id, so no group is found.
        assertNull(groups.getParameter("Upper", "UZTWM"));
        // Group names match regardless of case; the first group named Upper is upper.
        assertEquals(62.5, groups.getParameterByGroupName("UPPER", "UZTWM").getDblValue());
        // lone was dropped on reading, so it cannot be found by name either.
        assertNull(groups.getParameterByGroupName("lone", "X"));
        assertSame(groups.get(1), groups.getParameterGroup("lower"));
        assertNull(groups.getParameterGroup("lone"));
        assertSame(groups.get(0), groups.getParameterGroupByName("upper"));
        // Both groups named Upper, in document order.
        assertEquals(List.of(groups.get(0), groups.get(2)), groups.getAllParameterGroupsByName("UPPER"));
        assertEquals(62.5, groups.getFirstOccurance("UZTWM").getDblValue());
        // Unlike getParameter, getFirstOccurance matches the id LAGS. The found parameter knows
        // its group.
        assertEquals("lower", groups.getFirstOccurance("LAGS").getParameterGroup().getId());
        // This lookup is case sensitive; the IgnoreCase variant below finds the same parameter.
        assertNull(groups.getFirstOccurance("uztwm"));
        assertEquals(62.5, groups.getFirstOccuranceIgnoreCase("uztwm").getDblValue());
        assertNull(groups.getFirstOccuranceIgnoreCase("none"));
    }

    @Test
    void refusesParameterWithoutValueAndEnsembles() {
        // A parameter element with no value fails on reading.
        assertThrows(IOException.class, () -> read(doc(group("g", "G", false, "<parameter id=\"P\"/>"))));
        ModelParameterComplexType parameter = new ModelParameterComplexType();
        parameter.setId("P");
        parameter.setModelParameterComplexTypeChoice(new ModelParameterComplexTypeChoice());
        ModelParameterGroupComplexTypeChoice choice = new ModelParameterGroupComplexTypeChoice();
        choice.addParameter(parameter);
        ModelParameterGroupComplexType group = new ModelParameterGroupComplexType();
        group.setId("g");
        group.setModelParameterGroupComplexTypeChoice(choice);
        ModelParametersComplexType castor = new ModelParametersComplexType();
        castor.setVersion(VersionString.VALUE_0);
        castor.addGroup(group);
        // The same rule holds for a Castor object: the reader's constructor already throws.
        assertThrows(IOException.class, () -> new PiModelParametersReader(castor));
        // A group holding an ensemble is refused with UnsupportedOperationException rather than
        // IOException.
        assertThrows(UnsupportedOperationException.class, () -> read(doc("<group id=\"e\"><ensemble id=\"m1\">"
                + param("P", "<intValue>1</intValue>") + "</ensemble></group>")));
    }

    @Test
    void typedValuesTableAndCopies() throws IOException {
        PiModelParameterGroups groups = read(XML);
        PiModelParameterGroup upper = groups.getParameterGroup("upper");
        PiModelParameter dbl = upper.getParameters().get(0);
        PiModelParameter str = upper.getParameters().get(1);
        PiModelParameter bool = groups.getFirstOccurance("SNOW");
        PiModelParameter table = groups.getFirstOccurance("STORAGE");
        assertEquals(62.5, dbl.getDblValue());
        assertEquals("linear", str.getStringValue());
        assertTrue(bool.getBoolValue());
        // A typed getter throws IllegalStateException for any other type, with no conversion: the
        // int LAGS has no double value either.
        assertThrows(IllegalStateException.class, dbl::getIntValue);
        assertThrows(IllegalStateException.class, str::getBoolValue);
        assertThrows(IllegalStateException.class, bool::getStringValue);
        assertThrows(IllegalStateException.class, bool::getDblValue);
        assertThrows(IllegalStateException.class, dbl::getTable);
        assertThrows(IllegalStateException.class, () -> groups.getFirstOccurance("LAGS").getDblValue());

        PiTable piTable = table.getTable();
        assertEquals(2, piTable.getRowCount());
        // Indices start at 0, so row 1 is the second row, column 0 is A and column 1 is B.
        assertEquals(1.5, piTable.getDblValue(1, 0));
        assertEquals(120, piTable.getIntValue(1, 1));
        // getTable returns the same PiTable each time until restoreOriginals, which makes a new
        // one from the values that were read.
        assertSame(piTable, table.getTable());
        table.restoreOriginals();
        assertNotSame(piTable, table.getTable());
        assertEquals(10, table.getTable().getIntValue(0, 1));

        PiModelParameterGroup lower = groups.getParameterGroup("lower");
        PiModelParameter copy = dbl.createCopyNewGroup(lower);
        assertSame(lower, copy.getParameterGroup());
        // The copy's key has the new group's id as key1.
        assertEquals("lower", copy.getKey().getKey1());
        assertEquals(62.5, copy.getDblValue());

        PiModelParameterGroup upperCopy = upper.createCopyNewParameters(new PiModelParameters(new PiModelParameter[]{dbl, str}));
        assertEquals("upper", upperCopy.getId());
        assertEquals("Upper", upperCopy.getName());
        // The copy is not marked modified even though upper is, and it keeps the very parameter
        // objects it was given.
        assertFalse(upperCopy.isModified());
        assertSame(str, upperCopy.getParameters().get(1));
    }

    @Test
    void groupsWrittenBackReadTheSame() throws IOException {
        PiModelParameterGroups groups = read(XML);
        PiModelParameterGroup upper = groups.getParameterGroup("upper");
        // Filled with a copy of upper and with the lower group itself.
        PiModelParameterGroups out = new PiModelParameterGroups(VersionString.VALUE_0);
        out.add(upper.createCopyNewParameters(upper.getParameters()));
        out.add(groups.getParameterGroup("lower"));
        ModelParametersComplexType castor = out.getCastorObject();
        // XML text written from the Castor object with the schema location of
        // pi_modelparameters.xsd, so the second reader parses text the library wrote.
        String text = PiCastorUtils.getXmlText(castor, "modelParameters", PiSchemaLocations.get("pi_modelparameters.xsd"));
        // Both forms should give back the two groups with names, each value kind and the table
        // intact.
        for (PiModelParametersReader reader : List.of(new PiModelParametersReader(castor), new PiModelParametersReader(text))) {
            PiModelParameterGroups back = reader.getModelParameterGroups();
            assertEquals(2, back.size());
            assertEquals("Upper", back.get(0).getName());
            assertEquals(62.5, back.getParameter("upper", "UZTWM").getDblValue());
            assertEquals("linear", back.getParameter("upper", "ROUTING").getStringValue());
            assertEquals(3, back.getFirstOccurance("LAGS").getIntValue());
            assertEquals("lag", back.getFirstOccurance("LAGS").getName());
            assertTrue(back.getFirstOccurance("SNOW").getBoolValue());
            assertEquals(120, back.getFirstOccurance("STORAGE").getTable().getIntValue(1, 1));
        }
    }
}

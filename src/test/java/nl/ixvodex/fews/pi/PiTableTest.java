/*
 * Tests PiTable, a table of typed cells whose columns map to the castor attributes A, B, C and
 * onward. It covers building from string cells with datatypes, converting to castor and back, and
 * reading castor parsed from XML. It also covers the defaults when column ids or types are
 * missing, and the refusal of missing, extra, untyped or unparsable cells. assertCells holds the
 * expected values of the 2-by-5 table and is applied to each route, so all of them must give the
 * same cells.
 */
package nl.ixvodex.fews.pi;

import static nl.ixvodex.fews.pi.PiTable.BOOLEAN_DATATYPE;
import static nl.ixvodex.fews.pi.PiTable.DOUBLE_DATATYPE;
import static nl.ixvodex.fews.pi.PiTable.FLOAT_DATATYPE;
import static nl.ixvodex.fews.pi.PiTable.INTEGER_DATATYPE;
import static nl.ixvodex.fews.pi.PiTable.STRING_DATATYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import nl.ixvodex.fews.castor.pi.ColumnIdsComplexType;
import nl.ixvodex.fews.castor.pi.GlobalTableComplexType;
import nl.ixvodex.fews.castor.pi.RowComplexType;
import nl.ixvodex.fews.castor.pi.types.ValueTypeEnumStringType;

import org.junit.jupiter.api.Test;

class PiTableTest {
    /**
     * Wraps a body in a PI table element and parses it into the castor type through PiCastorUtils.
     */
    private static GlobalTableComplexType castor(String body) throws IOException {
        return (GlobalTableComplexType) PiCastorUtils.createCastorFromXmlText(
                "<table xmlns=\"http://www.ixvodex.nl/fews/PI\">" + body + "</table>", GlobalTableComplexType.class);
    }

    private static void assertCells(PiTable table) {
        assertEquals(2, table.getRowCount());
        assertEquals(5, table.getColumnCount());
        assertTrue(table.getBoolValue(0, 0));
        assertFalse(table.getBoolValue(1, 0));
        assertEquals(-2, table.getIntValue(1, 1));
        assertEquals(1.5f, table.getFloatValue(0, 2));
        assertEquals(1000.0, table.getDblValue(1, 3));
        // The cell " a b " comes back trimmed to "a b".
        assertEquals("a b", table.getStringValue(0, 4));
        // Getters do not convert between types: an int read of a boolean column, or a string read
        // of a double column, throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> table.getIntValue(0, 0));
        assertThrows(IllegalStateException.class, () -> table.getStringValue(0, 3));
    }

    @Test
    void fromStringsAndBackThroughCastor() throws IOException {
        // Ids, datatypes and each row's cells are parallel by column index: on, n, f, d, s are
        // boolean, int, float, double and string.
        PiTable table = new PiTable(new String[]{"on", "n", "f", "d", "s"},
                new int[]{BOOLEAN_DATATYPE, INTEGER_DATATYPE, FLOAT_DATATYPE, DOUBLE_DATATYPE, STRING_DATATYPE},
                new String[][]{{"true", "1", "1.5", "2.25", " a b "}, {"false", "-2", "0.5", "1e3", "c"}});
        assertCells(table);
        GlobalTableComplexType castor = table.getCastorObject();
        // The first column's id lands in attribute A, and the third column's float type in C.
        assertEquals("on", castor.getColumnIds().getA());
        assertEquals(ValueTypeEnumStringType.FLOAT, castor.getColumnTypes().getC());
        // The double cell "1e3" is written to castor as "1000.0".
        assertEquals("1000.0", castor.getRow(1).getD());
        assertCells(PiTable.createFromCastor(castor));
        // Reading accepts "TRUE", ".5" and "1000" as forms of the same values and gives the same
        // cells.
        assertCells(PiTable.createFromCastor(castor("<columnIds A=\"on\" B=\"n\" C=\"f\" D=\"d\" E=\"s\"/>"
                + "<columnTypes A=\"boolean\" B=\"int\" C=\"float\" D=\"double\" E=\"string\"/>"
                + "<row A=\"TRUE\" B=\"1\" C=\"1.5\" D=\"2.25\" E=\"a b\"/><row A=\"false\" B=\"-2\" C=\".5\" D=\"1000\" E=\"c\"/>")));
    }

    @Test
    void castorDefaultsForMissingIdsOrTypes() throws IOException {
        // A castor table with no column ids or types gets its column count from the row's cells,
        // two here. All cells are strings, " 2 " is trimmed to "2", and column B gets the id "B".
        GlobalTableComplexType castor = new GlobalTableComplexType();
        RowComplexType row = new RowComplexType();
        row.setA("x");
        row.setB(" 2 ");
        castor.addRow(row);
        PiTable strings = PiTable.createFromCastor(castor);
        assertEquals(2, strings.getColumnCount());
        assertEquals("2", strings.getStringValue(0, 1));
        assertEquals("B", strings.getCastorObject().getColumnIds().getB());

        // With an id given only for A and cell B cleared, the row still reads "x" in the first
        // column.
        ColumnIdsComplexType ids = new ColumnIdsComplexType();
        ids.setA("name");
        castor.setColumnIds(ids);
        row.setB(null);
        assertEquals("x", PiTable.createFromCastor(castor).getStringValue(0, 0));

        // Types without ids: the int cell parses as 7 and column A gets the default id "A".
        PiTable typed = PiTable.createFromCastor(castor("<columnTypes A=\"int\"/><row A=\"7\"/>"));
        assertEquals(7, typed.getIntValue(0, 0));
        assertEquals("A", typed.getCastorObject().getColumnIds().getA());
    }

    @Test
    void refusesMissingCellExtraColumnMismatchesAndBadValues() {
        String head = "<columnIds A=\"a\" B=\"b\"/><columnTypes A=\"int\" B=\"double\"/>";
        // A second row without B is refused even though the first row is complete.
        assertThrows(IOException.class, () -> PiTable.createFromCastor(castor(head + "<row A=\"1\" B=\"2\"/><row A=\"1\"/>")));
        // A cell in C beyond the two declared columns is refused; the message calls the table's
        // only row Row 1.
        assertTrue(assertThrows(IOException.class, () -> PiTable.createFromCastor(castor(head + "<row A=\"1\" B=\"2\" C=\"3\"/>"))).getMessage().contains("Row 1 has 3 or more"));
        // Column B has an id but no type, which is refused when B holds a cell.
        assertThrows(IOException.class, () -> PiTable.createFromCastor(castor("<columnIds A=\"a\" B=\"b\"/><columnTypes A=\"int\"/><row A=\"1\" B=\"2\"/>")));
        // Cells must parse as their column type: 1.5 in an int column and "x" in a double column
        // are both refused.
        assertThrows(IOException.class, () -> PiTable.createFromCastor(castor(head + "<row A=\"1.5\" B=\"2\"/>")));
        assertThrows(IOException.class, () -> PiTable.createFromCastor(castor(head + "<row A=\"1\" B=\"x\"/>")));
        // A decimal comma in a float cell is refused by the string constructor too, not only when
        // reading castor.
        assertThrows(IOException.class, () -> new PiTable(new String[]{"f"}, new int[]{FLOAT_DATATYPE}, new String[][]{{"1,5"}}));
    }
}

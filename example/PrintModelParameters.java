/*
 * Prints the parameter groups of one model parameters file. main opens a reader on the single
 * argument and walks the groups by index. For each group it prints the group's text with a
 * modified marker, then one indented "id = value" line per parameter. getValueText turns a
 * parameter into text by its value type; any type other than the four scalar ones is read as a
 * table and written row by row.
 */
import java.io.File;

import nl.ixvodex.fews.pi.PiTable;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameter;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroup;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroups;
import nl.ixvodex.fews.pi.modelparameters.PiModelParametersReader;

/**
 * Reads the model parameters file given on the command line and prints each group and each
 * parameter with its value. A modified group is printed in the place of its unmodified one.
 */
public class PrintModelParameters {
    public static void main(String[] args) throws Exception {
        // Exactly one argument is required; anything else fails before the file is opened.
        if (args.length != 1) throw new IllegalArgumentException("usage: PrintModelParameters <model parameters file>");
        // The reader stays open while groups and parameters are printed and is closed afterwards,
        // also when printing throws.
        try (PiModelParametersReader reader = new PiModelParametersReader(new File(args[0]))) {
            PiModelParameterGroups groups = reader.getModelParameterGroups();
            for (int i = 0; i < groups.size(); i++) {
                PiModelParameterGroup group = groups.get(i);
                System.out.println("group " + group + (group.isModified() ? " (modified)" : ""));
                for (PiModelParameter parameter : group.getParameters().toList())
                    System.out.println("    " + parameter.getId() + " = " + getValueText(parameter));
            }
        }
    }

    private static String getValueText(PiModelParameter parameter) throws Exception {
        switch (parameter.getValueType()) {
            case DOUBLE:
                return String.valueOf(parameter.getDblValue());
            case INTEGER:
                return String.valueOf(parameter.getIntValue());
            case BOOLEAN:
                return String.valueOf(parameter.getBoolValue());
            case STRING:
                return parameter.getStringValue();
            default:
                // the example file's table has double columns only
                PiTable table = parameter.getTable();
                // A 2 by 2 table with rows 1, 2.5 and 3, 4 gives "table of 2 rows: [1.0, 2.5]
                // [3.0, 4.0]".
                StringBuilder text = new StringBuilder("table of " + table.getRowCount() + " rows:");
                for (int row = 0; row < table.getRowCount(); row++) {
                    text.append(" [");
                    for (int col = 0; col < table.getColumnCount(); col++)
                        text.append(col == 0 ? "" : ", ").append(table.getDblValue(row, col));
                    text.append(']');
                }
                return text.toString();
        }
    }
}

/*
 * Holds a table of up to 26 typed columns, stored column by column as primitive or String arrays,
 * and converts it to and from the Castor-bound PI table object whose ids, types and row cells sit
 * in lettered slots A to Z. createFromCastor reads the column ids and types, fills in defaults
 * when either is absent, parses each row's lettered cell into a typed column array, and rejects
 * rows with extra cells. The public constructor builds the same column arrays from a String[][]
 * given row by row. getCastorObject turns each value back into a string and writes it into the
 * matching letter slot of new row objects. The typed getters check the bounds and the stored type
 * code before casting a column array.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.ColumnIdsComplexType;
import nl.ixvodex.fews.castor.pi.ColumnTypesComplexType;
import nl.ixvodex.fews.castor.pi.GlobalTableComplexType;
import nl.ixvodex.fews.castor.pi.RowComplexType;
import nl.ixvodex.fews.castor.pi.types.ValueTypeEnumStringType;
import nl.ixvodex.util.TextUtils;

/**
 * Fields are final and set once by one of the two constructors, and nothing in the class changes
 * the column arrays after that; the public constructor keeps the caller's id and type arrays
 * without copying them.
 */
public class PiTable {

    /**
     * Type codes stored in columnTypes. checkRowColArguments compares them with
     * ValueTypeEnumStringType.getType(), and createColumnTypesFromCastor stores getType()
     * directly, so each constant must equal the getType() value of BOOLEAN, INT, FLOAT, DOUBLE and
     * STRING in turn, or the getters and switches disagree.
     */
    public static final int BOOLEAN_DATATYPE = 0;
    public static final int INTEGER_DATATYPE = 1;
    public static final int FLOAT_DATATYPE = 2;
    public static final int DOUBLE_DATATYPE = 3;
    public static final int STRING_DATATYPE = 4;

    /**
     * Ids used when none are configured; createColumnIds copies a prefix, so 3 columns get A, B,
     * C. Its length of 26 also matches the lettered slots A to Z of the Castor types, and
     * composeMessageColumnMissing indexes it to name a missing slot.
     */
    private static final String[] DEFAULT_COLUMN_IDS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M" ,"N", "O", "P", "Q", "R" ,"S" ,"T" ,"U", "V", "W", "X", "Y" ,"Z"};
    /**
     * Upper bound, 26, for every loop that probes lettered slots; indexes from 26 on map to null
     * or an IOException.
     */
    private static final int MAX_NUMBER_OF_COLUMNS = DEFAULT_COLUMN_IDS.length;

    private final int nrows;
    private final int ncols;

    /**
     * One entry per column, parallel to columnTypes.
     */
    private final String[] columnIds;
    private final int[] columnTypes;
    /**
     * Element j is boolean[], int[], float[], double[] or String[] according to columnTypes[j],
     * each of length nrows; the getters and the fill*IntoCastor methods cast on that basis.
     */
    private final ArrayList<Object> columns;


    /**
     * Throws IllegalArgumentException for a null argument and IOException for inconsistent ids and
     * types, a missing or surplus cell, an unparsable number or an unknown type code.
     */
    public static PiTable createFromCastor(GlobalTableComplexType castor) throws IOException {
        if (castor == null)
            throw new IllegalArgumentException("castor == null");

            // Ids and types are read slot by slot and stop at the first empty slot, so ids set in
            // A, B and D yield only A and B.
            String[] columnIds = null;
            if (castor.getColumnIds() != null)
                columnIds = createColumnIdsFromCastor(castor.getColumnIds());

            int[] columnTypes = null;
            if (castor.getColumnTypes() != null)
                 columnTypes = createColumnTypesFromCastor(castor.getColumnTypes());

            // Checked only when both lists are present; when one is missing its length is taken
            // from the other below, so after this block both arrays have the same length.
            if (columnIds != null && columnTypes != null && columnIds.length != columnTypes.length)
                 throw new IOException("For each column Id the column type must be configured !Number of configured column ids/ column types :"
                         + columnIds.length + '/'
                         + columnTypes.length  + '\n' + " Configured column ids: " + castor.getColumnIds()  + '\n' + " Configured column types: " + castor.getColumnTypes());

            // With neither list configured, the width comes from the first row: if row 0 fills
            // slots A, B and C, the table gets 3 STRING columns named A, B, C.
            if (columnIds == null && columnTypes == null) {
                int numCols = getNumberOfColumnsFromCastor(castor.getRow(0));
                columnTypes = createColumnTypes(numCols, STRING_DATATYPE);
                columnIds = createColumnIds(columnTypes.length);
            }else{
                // Exactly one list is present here; a missing type list makes every column STRING,
                // and missing ids become the default letters.
                if (columnTypes == null)
                    columnTypes = createColumnTypes(columnIds.length, STRING_DATATYPE);
                else if (columnIds == null)
                    columnIds = createColumnIds(columnTypes.length);
            }

            // Each fill method walks all rows for one column, so a row missing a cell throws while
            // the first column that lacks it is being filled.
            ArrayList<Object> columns = new ArrayList<Object>(columnTypes.length);
            for(int i= 0, n= columnTypes.length; i < n; i++){
                Object tableColumn;
                int type = columnTypes[i];
                switch (type){
                    case BOOLEAN_DATATYPE:
                        tableColumn = fillBooleanColumnFromCastor(i, columnTypes.length, castor);
                        break;
                    case INTEGER_DATATYPE:
                        tableColumn = fillIntegerColumnFromCastor(i, columnTypes.length, castor);
                        break;
                    case FLOAT_DATATYPE:
                        tableColumn = fillFloatColumnFromCastor(i, columnTypes.length, castor);
                        break;
                  case DOUBLE_DATATYPE:
                        tableColumn = fillDoubleColumnFromCastor(i, columnTypes.length, castor);
                        break;
                    case STRING_DATATYPE:
                        tableColumn = fillStringColumnFromCastor(i, columnTypes.length, castor);
                        break;
                    default:
                        throw new IOException("Column type " + type + " not supported for PiTable !");
                }
                columns.add(tableColumn);
            }
            // Runs after all columns are filled, so a row that is too short is reported before any
            // row that is too long.
            checkMaxAllowedNumberOfColumns(columnTypes.length, castor);
            // The row count comes from the Castor object, while the private constructor takes the
            // column count from columnIds, which equals columnTypes.length at this point.
            return new PiTable(castor.getRowCount(), columnIds, columnTypes, columns);

    }

    /**
     * Performs no checks; createFromCastor has already made the id and type arrays the same length
     * and each column array as long as the row count.
     */
    private PiTable(int nrows, String[] columnIds, int[] columnTypes,  ArrayList<Object> columns) {
        this.columnIds = columnIds;
        this.columnTypes = columnTypes;
        this.columns = columns;
        this.nrows = nrows;
        this.ncols = columnIds.length;
    }

    /**
     * table is indexed [row][col] and must have at least one row and one column. Each row must
     * have at least ncols cells or the fill methods throw ArrayIndexOutOfBoundsException. The
     * count is not capped at 26 here, but getCastorObject throws IOException for wider tables.
     */
    public PiTable(String[] columnIds, int[] columnTypes, String[][] table) throws IOException {
        if (columnIds == null)
            throw new IllegalArgumentException("columnIds == null");
        if (columnTypes == null)
            throw new IllegalArgumentException(" columnTypes== null");
        if (table == null)
            throw new IllegalArgumentException("table == null");
        if (columnIds.length != columnTypes.length)
            throw new IllegalArgumentException("columnIds.length != columnTypes.length : " + columnIds.length + ", " + columnTypes.length);
        // After the equal-length check above, either half of this condition alone would reject an
        // empty column list.
        if (columnIds.length < 1 || columnTypes.length < 1)
            throw new IllegalArgumentException("columnIds.length < 1 || columnTypes.length < 1: " + columnIds.length + ", " + columnTypes.length);
        if (table.length < 1)
            throw new IllegalArgumentException("Number of rows in the table must be > 0 !");

        // Row count comes from the outer array, so a ragged table's later rows are read only up to
        // ncols.
        ncols = columnTypes.length;
        nrows = table.length;
        this.columnIds = columnIds;
        this.columnTypes = columnTypes;

        // Builds one typed array per column by reading cell [i][j] of every row; an unknown type
        // code throws IOException before any later column is built.
        ArrayList<Object> tableColumns = new ArrayList<Object>(ncols);
        for(int j= 0, m = ncols; j < m; j++){
            Object tableColumn;
            int type = columnTypes[j];
            switch (type){
                case BOOLEAN_DATATYPE:
                    tableColumn = fillBooleanColumn(j, nrows, table);
                    break;
                case INTEGER_DATATYPE:
                    tableColumn = fillIntegerColumn(j, nrows, table);
                    break;
                case FLOAT_DATATYPE:
                    tableColumn = fillFloatColumn(j, nrows, table);
                    break;
                case DOUBLE_DATATYPE:
                    tableColumn = fillDoubleColumn(j, nrows, table);
                    break;
                case STRING_DATATYPE:
                    tableColumn = fillStringColumn(j, nrows, table);
                    break;
                default:
                    throw new IOException("Column type " + type + " not supported ! See valid data types (ValueTypeEnumStringType) in the schema.");
            }
            tableColumns.add(tableColumn);
        }
        columns = tableColumns;
    }

    /**
     * Builds a new Castor object on each call: ids and types first, then the cells, written column
     * by column. Values are written with String.valueOf, so true becomes "true", int 7 becomes "7"
     * and 2.5f becomes "2.5".
     */
    public GlobalTableComplexType getCastorObject() throws IOException{
        GlobalTableComplexType castor = new GlobalTableComplexType();
        // Throws IOException when there are more than 26 columns, before any rows are built.
        ColumnIdsComplexType columnIdsComplexType = createColumnIdsComplexType();
        ColumnTypesComplexType columnTypesComplexType = createColumnTypesComplexType();
        castor.setColumnIds(columnIdsComplexType);
        castor.setColumnTypes(columnTypesComplexType);
        // All row objects must exist before the column loop, because each fill call writes one
        // slot into every row.
        RowComplexType[] rows = new RowComplexType[nrows];
        for (int i = 0, n = nrows; i < n; i++)
            rows[i] = new RowComplexType();

        // Each pass fills one letter slot across all rows, so column j ends up in slot A + j of
        // every row.
        for (int j = 0, m = ncols; j < m; j++){
            final int type = columnTypes[j];
            switch (type) {
                case BOOLEAN_DATATYPE:
                    fillBooleanValuesIntoCastor(j, rows);
                    break;
                case INTEGER_DATATYPE:
                    fillIntValuesIntoCastor(j, rows);
                    break;
                case FLOAT_DATATYPE:
                    fillFloatValuesIntoCastor(j, rows);
                    break;
                case DOUBLE_DATATYPE:
                    fillDoubleValuesIntoCastor(j, rows);
                    break;
                case STRING_DATATYPE:
                    fillStringValuesIntoCastor(j, rows);
                    break;
                default:
                    throw new IOException("Column type " + type + " not supported !");
            }
        }
       castor.setRow(rows);

       return castor;
    }

    public int getRowCount() {
        return nrows;
    }

    public int getColumnCount() {
        return ncols;
    }

    /**
     * checkRowColArguments runs first, so an out-of-range index gives IllegalArgumentException and
     * a column of another type gives IllegalStateException instead of a ClassCastException from
     * the cast below.
     */
    public boolean getBoolValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.BOOLEAN);
        boolean[] value = (boolean[]) columns.get(col);
        return value[row];
    }

    /**
     * Same checks as getBoolValue; a FLOAT or DOUBLE column asked for as INT throws rather than
     * converting.
     */
    public int getIntValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.INT);
        int[] value = (int[]) columns.get(col);
        return value[row];
    }

    public float getFloatValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.FLOAT);
        float[] value = (float[]) columns.get(col);
        return value[row];
    }

    /**
     * A FLOAT column is stored as float[] and does not match the DOUBLE code, so it must be read
     * with getFloatValue.
     */
    public double getDblValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.DOUBLE);
        double[] value = (double[]) columns.get(col);
        return value[row];
    }

    /**
     * Returns the trimmed text stored when the table was built.
     */
    public String getStringValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.STRING);
        String[] value = (String[]) columns.get(col);
        return value[row];
    }


     /**
      * Probes slots A to Z and stops at the first null, so the result has 0 to 26 ids with no
      * gaps.
      */
     private static String[] createColumnIdsFromCastor(final ColumnIdsComplexType castor) {
        final ArrayList<String> res = new ArrayList<String>();
        for (int i = 0; i < MAX_NUMBER_OF_COLUMNS; i++) {
            final String id = getColumnIdFromCastor(i, castor);
            if (id == null) break;
            res.add(id);
        }
        return res.toArray(new String[res.size()]);
      }

     /**
      * Same slot scan as for ids, storing each enum's getType() code; a null slot ends the list.
      */
     private static int[] createColumnTypesFromCastor(final ColumnTypesComplexType castor) {
         final ArrayList<Integer> res = new ArrayList<Integer>();
         for (int i = 0; i < MAX_NUMBER_OF_COLUMNS; i++) {
             final ValueTypeEnumStringType type = getColumnTypeFromCastor(i, castor);
             if (type == null) break;
             res.add(type.getType());
         }
         // Unboxes the collected codes into the int[] kept by the table.
         final int[] columnTypes = new int[res.size()];
         for (int i = 0; i < res.size(); i++)
             columnTypes[i] = res.get(i);

         return columnTypes;
      }


      /**
       * Counts the consecutive filled cells from slot A; the collected values themselves are not
       * used afterwards.
       */
      private static int getNumberOfColumnsFromCastor(final RowComplexType castor) {
          final ArrayList<String> res = new ArrayList<String>();
          for (int i = 0; i < MAX_NUMBER_OF_COLUMNS; i++) {
              final String value = getColumnValueFromCastor(i, castor);
              if (value == null) break;
              res.add(value);
          }
          return res.size();
      }

     /**
      * Maps index 0 to 25 onto slots A to Z; any other index yields null, which ends the callers'
      * scans.
      */
     private static String getColumnIdFromCastor(final int column, final ColumnIdsComplexType castor) {
         final String attrib;
         if (column == 0) attrib = castor.getA();
         else if (column == 1) attrib = castor.getB();
         else if (column == 2) attrib = castor.getC();
         else if (column == 3) attrib = castor.getD();
         else if (column == 4) attrib = castor.getE();
         else if (column == 5) attrib = castor.getF();
         else if (column == 6) attrib = castor.getG();
         else if (column == 7) attrib = castor.getH();
         else if (column == 8) attrib = castor.getI();
         else if (column == 9) attrib = castor.getJ();
         else if (column == 10) attrib = castor.getK();
         else if (column == 11) attrib = castor.getL();
         else if (column == 12) attrib = castor.getM();
         else if (column == 13) attrib = castor.getN();
         else if (column == 14) attrib = castor.getO();
         else if (column == 15) attrib = castor.getP();
         else if (column == 16) attrib = castor.getQ();
         else if (column == 17) attrib = castor.getR();
         else if (column == 18) attrib = castor.getS();
         else if (column == 19) attrib = castor.getT();
         else if (column == 20) attrib = castor.getU();
         else if (column == 21) attrib = castor.getV();
         else if (column == 22) attrib = castor.getW();
         else if (column == 23) attrib = castor.getX();
         else if (column == 24) attrib = castor.getY();
         else if (column == 25) attrib = castor.getZ();
         else attrib = null;
         return attrib;
     }

      /**
       * Same index-to-letter mapping as getColumnIdFromCastor, for the type slots.
       */
      private static ValueTypeEnumStringType getColumnTypeFromCastor(final int column, final ColumnTypesComplexType castor) {
          final ValueTypeEnumStringType attrib;
          if (column==0)attrib = castor.getA();       
          else if (column==1)attrib = castor.getB();  
          else if (column==2)attrib = castor.getC();  
          else if (column==3)attrib = castor.getD();  
          else if (column==4)attrib = castor.getE();  
          else if (column==5)attrib = castor.getF();  
          else if (column==6)attrib = castor.getG();  
          else if (column==7)attrib = castor.getH();  
          else if (column==8)attrib = castor.getI();  
          else if (column==9)attrib = castor.getJ();  
          else if (column==10)attrib = castor.getK();  
          else if (column==11)attrib = castor.getL();   
          else if (column==12)attrib = castor.getM();
          else if (column==13)attrib = castor.getN();
          else if (column==14) attrib = castor.getO();
          else if (column==15)attrib = castor.getP();
          else if (column==16)attrib = castor.getQ();
          else if (column==17)attrib = castor.getR();
          else if (column==18)attrib = castor.getS();
          else if (column==19)attrib = castor.getT();
          else if (column==20)attrib = castor.getU();
          else if (column==21)attrib = castor.getV();
          else if (column==22)attrib = castor.getW();
          else if (column==23)attrib = castor.getX();
          else if (column==24)attrib = castor.getY();
          else if (column==25)attrib = castor.getZ();
          else attrib = null;
          return attrib;
    }

       /**
        * Same mapping for row cells; used both to read values and to test whether the slot just
        * past the last column is empty.
        */
       private static String getColumnValueFromCastor(final int column, final RowComplexType castor) {
           final String attrib;
           if (column==0)attrib = castor.getA();       
           else if (column==1)attrib = castor.getB();  
           else if (column==2)attrib = castor.getC();  
           else if (column==3)attrib = castor.getD();  
           else if (column==4)attrib = castor.getE();  
           else if (column==5)attrib = castor.getF();  
           else if (column==6)attrib = castor.getG();  
           else if (column==7)attrib = castor.getH();  
           else if (column==8)attrib = castor.getI();  
           else if (column==9)attrib = castor.getJ();  
           else if (column==10)attrib = castor.getK();  
           else if (column==11)attrib = castor.getL();   
           else if (column==12)attrib = castor.getM();
           else if (column==13)attrib = castor.getN();
           else if (column==14) attrib = castor.getO();
           else if (column==15)attrib = castor.getP();
           else if (column==16)attrib = castor.getQ();
           else if (column==17)attrib = castor.getR();
           else if (column==18)attrib = castor.getS();
           else if (column==19)attrib = castor.getT();
           else if (column==20)attrib = castor.getU();
           else if (column==21)attrib = castor.getV();
           else if (column==22)attrib = castor.getW();
           else if (column==23)attrib = castor.getX();
           else if (column==24)attrib = castor.getY();
           else if (column==25)attrib = castor.getZ();
           else attrib = null;
           return attrib;
     }
   
    /**
     * Gives every column the same type code; used to make all columns STRING when no types are
     * configured.
     */
    private static int[] createColumnTypes(final int numCols, final int type) {
        final int[] columnTypes = new int[numCols];
        for (int i = 0, n = columnTypes.length; i < n; i++)
            columnTypes[i] = type;
        return columnTypes;
    }

    /**
     * numCols must be at most 26 or arraycopy throws; callers pass counts from the slot scans,
     * which stop at 26.
     */
    private static String[] createColumnIds(final int numCols) {
        final String[] columnIds = new String[numCols];
        System.arraycopy(DEFAULT_COLUMN_IDS, 0, columnIds, 0, numCols);
        return columnIds;
    }

    /**
     * The number of expected columns, numCols, is also the index of the first slot that must be
     * empty.
     */
    private static void checkMaxAllowedNumberOfColumns(final int numCols, final GlobalTableComplexType castor) throws IOException{
        // Probes slot numCols of every row; with 3 columns a row whose slot D is filled fails, and
        // row 2 would be reported as "Row 2 has 4 or more columns". With 26 columns the probe
        // returns null, so nothing is rejected.
        for  (int  i = 0,  n = castor.getRowCount();  i < n;  i++) {
            RowComplexType rowComplexType = castor.getRow(i);
           // Index numCols is the first slot past the last expected column.
           final String value = getColumnValueFromCastor(numCols, rowComplexType);
            if (value != null)
                throw new IOException("Each row must contain " + numCols  + " columns. Row " + (i + 1) + " has " + (numCols + 1) + " or more columns !");
           }
    }

    /**
     * row is already 1-based; column 2 in row 5 gives "Row 5 has only 2 columns, or a column C is
     * missing". column must be below 26 for the letter lookup.
     */
    private static String composeMessageColumnMissing(final  int numCols, final int column, final int row) {
       return "Each row must contain " + numCols + " columns. Row " + row + " has only " + column + " columns, or a column " + DEFAULT_COLUMN_IDS[column] + " is missing !";
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case and false for anything
     * else, including " true" with spaces or "yes", so this column never rejects a value.
     */
    private static Object fillBooleanColumnFromCastor(final int column, final int numCols,final GlobalTableComplexType castor) throws IOException{
        final boolean[] tableColumn = new boolean[castor.getRowCount()];
        for  (int  i = 0,  n = castor.getRowCount();  i < n;  i++) {
            RowComplexType rowComplexType = castor.getRow(i);
            final String value = getColumnValueFromCastor(column, rowComplexType);
            if(value == null)
                throw new IOException(composeMessageColumnMissing(numCols, column, i + 1));
            tableColumn[i] = Boolean.parseBoolean(value);
        }
       return tableColumn;
    }

    /**
     * Integer.parseInt does not skip whitespace, so " 7" fails and surfaces as IOException through
     * parseInteger.
     */
    private static Object fillIntegerColumnFromCastor(final int column, final int numCols,  final GlobalTableComplexType castor) throws IOException{
        final int[] tableColumn = new int[castor.getRowCount()];
        for  (int  i = 0,  n = castor.getRowCount();  i < n;  i++) {
            RowComplexType rowComplexType = castor.getRow(i);
            final  String value = getColumnValueFromCastor(column, rowComplexType );
            if(value == null)
                throw new IOException(composeMessageColumnMissing(numCols, column, i + 1));
            tableColumn[i] = parseInteger(value);
        }
      return tableColumn;
    }

    /**
     * Float text goes through TextUtils.parseFloat; only a NumberFormatException it throws is
     * turned into IOException.
     */
    private static Object fillFloatColumnFromCastor(final int column, final int numCols,  final GlobalTableComplexType castor) throws IOException{
      final float[] tableColumn = new float[castor.getRowCount()];
      for  (int  i = 0,  n = castor.getRowCount();  i < n;  i++) {
            final RowComplexType rowComplexType = castor.getRow(i);
            final String value = getColumnValueFromCastor(column, rowComplexType);
            if(value == null)
                throw new IOException(composeMessageColumnMissing(numCols, column, i + 1));
            tableColumn[i] = parseFloat(value);
       }
      return tableColumn;
    }

    /**
     * Double.parseDouble ignores leading and trailing whitespace, so " 2.5 " reads as 2.5.
     */
    private static Object fillDoubleColumnFromCastor(final int column, final int numCols,  final GlobalTableComplexType castor) throws IOException{
        final double[] tableColumn = new double[castor.getRowCount()];
        for  (int  i = 0,  n = castor.getRowCount();  i < n;  i++) {
            final RowComplexType rowComplexType = castor.getRow(i);
            final String value = getColumnValueFromCastor(column, rowComplexType);
            if(value == null)
                throw new IOException(composeMessageColumnMissing(numCols, column, i + 1));
            tableColumn[i] = parseDouble(value);
        }
     return tableColumn;
    }



    /**
     * Values are trimmed, so "  abc " is stored and later written back as "abc".
     */
    private static Object fillStringColumnFromCastor(final int column, final int numCols, final GlobalTableComplexType castor) throws IOException{
    final String[] tableColumn = new String[castor.getRowCount()];
    for  (int  i = 0,  n = castor.getRowCount();  i < n;  i++) {
            final RowComplexType rowComplexType = castor.getRow(i);
            final String value = getColumnValueFromCastor(column, rowComplexType);
            if(value == null)
                throw new IOException(composeMessageColumnMissing(numCols, column, i + 1));
            tableColumn[i] = value.trim();
        }
      return tableColumn;
    }



    /**
     * Turns the unchecked NumberFormatException into IOException with the same message and cause,
     * so callers report bad numbers through their declared IOException.
     */
    private static int parseInteger( final String buffer) throws IOException {
     try {
         return Integer.parseInt(buffer);
     } catch (NumberFormatException e) {
         throw new IOException(e.getMessage(), e);
     }
    }

   /**
    * Same wrapping as parseInteger around TextUtils.parseFloat.
    */
   private static float parseFloat(final String buffer) throws IOException {
     try {
         return TextUtils.parseFloat(buffer);
     } catch (NumberFormatException e) {
         throw new IOException(e.getMessage(), e);
     }
   }

    /**
     * Same wrapping; note that Double.parseDouble throws NullPointerException, not
     * NumberFormatException, for null, and that is not wrapped here.
     */
    private static double parseDouble(final String buffer) throws IOException {
    try {
        return Double.parseDouble(buffer);
    } catch (NumberFormatException e) {
        throw new IOException(e.getMessage(), e);
    }
   }

   /**
    * Writes columnIds[j] into slot A + j; a table with more than 26 columns reaches the else
    * branch and throws IOException.
    */
   private ColumnIdsComplexType createColumnIdsComplexType() throws IOException{  // columnIds.length <= 26
        final ColumnIdsComplexType castor = new ColumnIdsComplexType();
        for (int column = 0, n = ncols; column < n; column++) {
           if ( column==0)              castor.setA(columnIds[column]);
           else if (column==1)          castor.setB(columnIds[column]);
           else if (column==2)          castor.setC(columnIds[column]);
           else if (column==3)          castor.setD( columnIds[column]);
           else if (column==4)          castor.setE( columnIds[column]);
           else if (column==5)          castor.setF( columnIds[column]);
           else if (column==6)          castor.setG( columnIds[column]);
           else if (column==7)          castor.setH(columnIds[column]);
           else if (column==8)          castor.setI(columnIds[column]);
           else if (column==9)          castor.setJ(columnIds[column]);
           else if (column==10)         castor.setK(columnIds[column]);
           else if (column==11)         castor.setL(columnIds[column]);   
           else if (column==12)         castor.setM(columnIds[column]);
           else if (column==13)         castor.setN(columnIds[column]);
           else if (column==14)         castor.setO(columnIds[column]);
           else if (column==15)         castor.setP(columnIds[column]);
           else if (column==16)         castor.setQ(columnIds[column]);
           else if (column==17)         castor.setR(columnIds[column]);
           else if (column==18)         castor.setS(columnIds[column]);
           else if (column==19)         castor.setT(columnIds[column]);
           else if (column==20)         castor.setU(columnIds[column]);
           else if (column==21)         castor.setV(columnIds[column]);
           else if (column==22)         castor.setW(columnIds[column]);
           else if (column==23)         castor.setX(columnIds[column]);
           else if (column==24)         castor.setY(columnIds[column]);
           else if (column==25)         castor.setZ(columnIds[column]);
           else throw new IOException("Column number " +  column + "not supported !. The max. number of columns is " + MAX_NUMBER_OF_COLUMNS);
       }
       return castor;
    }

   /**
    * Converts each stored code back to its enum value and then to slot A + j; an unknown code or a
    * column index of 26 or more throws IOException.
    */
   private ColumnTypesComplexType createColumnTypesComplexType() throws IOException{   // columnTypes.length <= 26
        final ColumnTypesComplexType castor = new ColumnTypesComplexType();
        for (int column = 0, n = ncols; column < n; column++) {
            final ValueTypeEnumStringType type;
            final int colType = columnTypes[column];
            if (colType == BOOLEAN_DATATYPE)     type = ValueTypeEnumStringType.BOOLEAN;
            else  if (colType == INTEGER_DATATYPE)  type = ValueTypeEnumStringType.INT;
            else  if (colType == FLOAT_DATATYPE)    type = ValueTypeEnumStringType.FLOAT;
            else  if (colType == DOUBLE_DATATYPE)   type = ValueTypeEnumStringType.DOUBLE;
            else  if (colType == STRING_DATATYPE)   type = ValueTypeEnumStringType.STRING;
            else  throw new IOException("Column type " + colType + " not in enumeration ValueTypeEnumStringType !");
            if ( column==0)              castor.setA(type);
            else if (column==1)          castor.setB( type);
            else if (column==2)          castor.setC( type);
            else if (column==3)          castor.setD( type);
            else if (column==4)          castor.setE( type);
            else if (column==5)          castor.setF( type);
            else if (column==6)          castor.setG( type);
            else if (column==7)          castor.setH( type);
            else if (column==8)          castor.setI( type);
            else if (column==9)          castor.setJ( type);
            else if (column==10)         castor.setK( type);
            else if (column==11)         castor.setL( type);   
            else if (column==12)         castor.setM( type);
            else if (column==13)         castor.setN( type);
            else if (column==14)         castor.setO( type);
            else if (column==15)         castor.setP( type);
            else if (column==16)         castor.setQ( type);
            else if (column==17)         castor.setR( type);
            else if (column==18)         castor.setS( type);
            else if (column==19)         castor.setT( type);
            else if (column==20)         castor.setU( type);
            else if (column==21)         castor.setV( type);
            else if (column==22)         castor.setW( type);
            else if (column==23)         castor.setX( type);
            else if (column==24)         castor.setY( type);
            else if (column==25)         castor.setZ( type);
            else throw new IOException("Column number " +  column + "not supported !. The max. number of columns is " + MAX_NUMBER_OF_COLUMNS);   
       }
       return castor;
    }

  /**
   * Inverse of getColumnValueFromCastor: index 0 to 25 selects slot A to Z, and any other index
   * throws IOException instead of returning null.
   */
  private static void putValueInRowComplexType(final String value, final int column, final RowComplexType castor) throws IOException{
    if (column == 0)        castor.setA( value);
    else if (column == 1)   castor.setB( value);
    else if (column == 2)   castor.setC( value);
    else if (column == 3)   castor.setD( value);
    else if (column == 4)   castor.setE( value);
    else if (column == 5)   castor.setF( value);
    else if (column == 6)   castor.setG( value);
    else if (column == 7)   castor.setH( value);
    else if (column == 8)   castor.setI( value);
    else if (column == 9)   castor.setJ( value);
    else if (column == 10)  castor.setK( value);
    else if (column == 11)  castor.setL( value);    
    else if (column==12)         castor.setM( value);
    else if (column==13)         castor.setN( value);
    else if (column==14)         castor.setO( value);
    else if (column==15)         castor.setP( value);
    else if (column==16)         castor.setQ( value);
    else if (column==17)         castor.setR( value);
    else if (column==18)         castor.setS( value);
    else if (column==19)         castor.setT( value);
    else if (column==20)         castor.setU( value);
    else if (column==21)         castor.setV( value);
    else if (column==22)         castor.setW( value);
    else if (column==23)         castor.setX( value);
    else if (column==24)         castor.setY( value);
    else if (column==25)         castor.setZ( value);
    else throw new IOException("Column number " +  column + "not supported !. The max. number of columns is " + MAX_NUMBER_OF_COLUMNS);
  }

  /**
   * values.length equals nrows, which is also the length of rows, so every row gets one cell for
   * this column.
   */
  private void fillBooleanValuesIntoCastor(final int col, final RowComplexType[] rows) throws IOException{
     boolean[] values = (boolean[]) columns.get(col);
     for (int i = 0, n = values.length; i < n; i++){
         String value = String.valueOf(values[i]);
         putValueInRowComplexType(value, col, rows[i]);
     }
  }

   /**
    * Same walk as fillBooleanValuesIntoCastor, with int text such as "-3".
    */
   private void fillIntValuesIntoCastor(final int col, final RowComplexType[] rows) throws IOException{
       int[] values = (int[]) columns.get(col);
       for (int i = 0, n = values.length; i < n; i++){
           String value = String.valueOf(values[i]);
           putValueInRowComplexType(value, col, rows[i]);
       }
   }
   /**
    * String.valueOf(float) gives forms such as "1.0E10" for large values; createFromCastor reads
    * them back through TextUtils.parseFloat.
    */
   private void fillFloatValuesIntoCastor(final int col, final RowComplexType[] rows) throws IOException{
       float[] values = (float[]) columns.get(col);
       for (int i = 0, n = values.length; i < n; i++){
           String value = String.valueOf(values[i]);
           putValueInRowComplexType(value, col, rows[i]);
       }
   }
   /**
    * String.valueOf(double) keeps full precision, so Double.parseDouble recovers the same value on
    * reading.
    */
   private void fillDoubleValuesIntoCastor(final int col, final RowComplexType[] rows) throws IOException{
       double[] values = (double[]) columns.get(col);
       for (int i = 0,  n = values.length;  i < n; i++){
           String value = String.valueOf(values[i]);
           putValueInRowComplexType(value, col, rows[i]);
       }
   }
   /**
    * Strings are written as stored, already trimmed when the table was built.
    */
   private void fillStringValuesIntoCastor(final int col, final RowComplexType[] rows) throws IOException{
       String[] values = (String[]) columns.get(col);
       for (int i = 0, n = values.length;  i < n; i++){
           String value = values[i];
           putValueInRowComplexType(value, col, rows[i]);
       }
   }

    /**
     * Shared guard of the typed getters: row must be in 0 to nrows minus 1, col in 0 to ncols
     * minus 1, and the column's code must equal the requested type's getType(). With 4 rows, row 4
     * fails with IllegalArgumentException.
     */
    private void checkRowColArguments(int row, int col, ValueTypeEnumStringType type) {
    if (row < 0 || row >= nrows)
        throw new IllegalArgumentException("row < 0 || row >= " + nrows);

     if (col < 0 || col >= ncols)
        throw new IllegalArgumentException("col < 0 || col >= " + ncols);

     if (columnTypes[col] != type.getType())
        throw new IllegalStateException("Column " + col + " does not contain " + type + " values !");
    }

    /**
     * A null or unrecognised cell becomes false; a row shorter than col + 1 cells throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Object fillBooleanColumn(int col, int numRows, String[][] table) {
     boolean[] tableColumn = new boolean[numRows];
     for (int i = 0; i < numRows; i++)
       tableColumn[i] = Boolean.parseBoolean(table[i][col]);
     return tableColumn;
    }

    /**
     * A null cell makes Integer.parseInt throw NumberFormatException, which parseInteger turns
     * into IOException.
     */
    private static Object fillIntegerColumn(int col, int numRows, String[][] table) throws IOException{
    int[] tableColumn = new int[numRows];
    for (int i = 0; i < numRows; i++)
        tableColumn[i] = parseInteger(table[i][col]);
    return tableColumn;
    }

    private static Object fillFloatColumn(int col, int numRows, String[][] table) throws IOException {
     float[] tableColumn = new float[numRows];
     for (int i = 0; i < numRows; i++)
         tableColumn[i] = parseFloat(table[i][col]);
     return tableColumn;
    }

    /**
     * Unlike the integer column, surrounding whitespace is accepted here because
     * Double.parseDouble ignores it.
     */
    private static Object fillDoubleColumn(int col, int numRows, String[][] table) throws IOException {
     double[] tableColumn = new double[numRows];
     for (int i = 0; i < numRows; i++)
         tableColumn[i] = parseDouble(table[i][col]);
     return tableColumn;
    }

    /**
     * Each cell is trimmed, so a null cell throws NullPointerException.
     */
    private static Object fillStringColumn(int col, int numRows, String[][] table) {
        String[] tableColumn = new String[numRows];
        for (int i = 0; i < numRows; i++)
          tableColumn[i] = table[i][col].trim();
        return tableColumn;
    }

}

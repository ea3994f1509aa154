package nl.ixvodex.fews.pi;

import java.math.BigDecimal;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

/**
 * Writes the grid of one series at one content time as an ESRI ASCII grid: the header lines, then
 * one line for each row from the top row, -9999 for a missing cell.
 */
public class EsriAsciiGridSerializer {

    /**
     * Whether the lower-left position in the header is the centre (xllcenter, yllcenter) or the
     * outer corner (xllcorner, yllcorner) of the lower-left cell.
     */
    public enum FirstCellCoordinate {
        CENTER, CORNER
    }

    private static final String NODATA_VALUE = "-9999";
    private static final int MAX_DECIMALS = 6;

    /**
     * Defaults: lower-left cell centre, the first series and the first content time.
     */
    private FirstCellCoordinate firstCellCoordinateType = FirstCellCoordinate.CENTER;
    private int timeSeriesIndex = 0;
    private int contentTimeIndex = 0;
    /**
     * The values array and the format buffer are reused between calls, so one instance serves one
     * serialize call at a time.
     */
    private float[] values = new float[0];
    private final char[] buffer = new char[64];

    public void setFirstCellCoordinateType(FirstCellCoordinate firstCellCoordinateType) {
        this.firstCellCoordinateType = firstCellCoordinateType;
    }

    public void setTimeSeriesIndex(int timeSeriesIndex) {
        this.timeSeriesIndex = timeSeriesIndex;
    }

    public void setContentTimeIndex(int contentTimeIndex) {
        this.contentTimeIndex = contentTimeIndex;
    }

    /**
     * Moves the content to the configured series and content time before reading. This changes the
     * content's current position for the caller too.
     */
    public void serialize(TimeSeriesContent content, LineWriter writer, String virtualFileName) throws Exception {
        content.setTimeSeriesIndex(timeSeriesIndex);
        content.setContentTimeIndex(contentTimeIndex);
        Geometry geometry = content.getGeometry();
        if (!(geometry instanceof RegularGridGeometry))
            throw new Exception("Only a regular grid can be written as ASCII grid: " + virtualFileName);
        RegularGridGeometry grid = (RegularGridGeometry) geometry;

        // The format has one cellsize for both directions.
        double cellSize = grid.getCellWidth();
        // An exact comparison: a height that differs only by rounding is also refused.
        if (grid.getCellHeight() != cellSize)
            throw new Exception("Cells are not square (width " + cellSize + ", height " + grid.getCellHeight() + "), can not write ASCII grid: " + virtualFileName);

        int rowCount = grid.getRowCount();
        int columnCount = grid.getColumnCount();
        // Outer lower-left corner of the grid
        double x = grid.getUpperLeftX();
        // Upper-left y 1000, 4 rows of cellsize 25 give 900; with CENTER the header shows 912.5.
        double y = grid.getUpperLeftY() - rowCount * cellSize;

        writer.writeLine("ncols " + columnCount);
        writer.writeLine("nrows " + rowCount);
        if (firstCellCoordinateType == FirstCellCoordinate.CENTER) {
            writer.writeLine("xllcenter " + format(x + cellSize / 2));
            writer.writeLine("yllcenter " + format(y + cellSize / 2));
        } else {
            writer.writeLine("xllcorner " + format(x));
            writer.writeLine("yllcorner " + format(y));
        }
        writer.writeLine("cellsize " + format(cellSize));
        writer.writeLine("NODATA_value " + NODATA_VALUE);

        // The array is reallocated only when the cell count changes, so repeated calls on equal
        // grids allocate nothing.
        if (values.length != rowCount * columnCount) values = new float[rowCount * columnCount];
        content.readCoverageValues(values);

        StringBuilder line = new StringBuilder();
        for (int row = 0; row < rowCount; row++) {
            line.setLength(0);
            for (int column = 0; column < columnCount; column++) {
                if (column > 0) line.append(' ');
                // Row 0 of the values is written first, as the top line the format expects.
                float value = values[row * columnCount + column];
                // A missing cell (NaN) is written as NODATA_value, the same text the header
                // declares.
                line.append(Float.isNaN(value) ? NODATA_VALUE : TextUtils.format(value, '.', 0, MAX_DECIMALS, buffer));
            }
            writer.writeLine(line.toString());
        }
    }

    /**
     * Plain decimal text without exponent, e.g. 155000 or 12.5.
     */
    static String format(double value) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 stays "0.1".
        // Stripping gives 1.55E+5 for 155000.0, and toPlainString turns it back into "155000". NaN
        // or an infinite value throws NumberFormatException.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}

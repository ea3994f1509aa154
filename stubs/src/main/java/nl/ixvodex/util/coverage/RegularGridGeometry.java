/*
 * Stand-in for the maker's util library (nl.ixvodex.util), which cannot be had:
 * written from its callers in this project, with only the members they call.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * A grid of equal cells, placed by the outer upper-left corner of the grid.
 * Cells are numbered row by row from the top row.
 */
public class RegularGridGeometry implements Geometry {
    private final GeoDatum geoDatum;
    private final double upperLeftX;
    private final double upperLeftY;
    private final double cellWidth;
    private final double cellHeight;
    private final int rowCount;
    private final int columnCount;

    public RegularGridGeometry(GeoDatum geoDatum, double upperLeftX, double upperLeftY, double cellWidth, double cellHeight, int rowCount, int columnCount) {
        this.geoDatum = geoDatum;
        this.upperLeftX = upperLeftX;
        this.upperLeftY = upperLeftY;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    /**
     * @return x of the outer upper-left corner of the grid
     */
    public double getUpperLeftX() {
        return upperLeftX;
    }

    /**
     * @return y of the outer upper-left corner of the grid
     */
    public double getUpperLeftY() {
        return upperLeftY;
    }

    public double getCellWidth() {
        return cellWidth;
    }

    public double getCellHeight() {
        return cellHeight;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }
}

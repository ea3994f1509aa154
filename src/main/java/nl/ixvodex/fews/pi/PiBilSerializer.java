package nl.ixvodex.fews.pi;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

/**
 * Writes the grids of one location as a BIL file (band-interleaved by line) of little-endian
 * signed integers, with its header beside it (same name, extension hdr). The bands match the times
 * of the map stack entry: for each series of the location in content order, one band for each
 * content time at which some series of the location has a grid and, when the series has a regular
 * time step, for each content time between the first and the last of those, in time order. A value
 * v is written as round(v * 10^decimalPlaces), a missing value or a time without a grid as the
 * smallest value of the integer type.
 */
public class PiBilSerializer implements VirtualOutputDirConsumer {
    /**
     * With the defaults, values are rounded to whole numbers and written as 32-bit integers.
     */
    private int decimalPlaces = 0;
    private int nrOfBits = 0;
    private String locationId = null;
    /**
     * Must be set before serialize, because the header is written through it.
     */
    private VirtualOutputDir virtualOutputDir = null;

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * 8, 16 or 32; 0 means 32.
     */
    public void setNrOfBits(int nrOfBits) {
        this.nrOfBits = nrOfBits;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public void setVirtualOutputDir(VirtualOutputDir virtualOutputDir) {
        this.virtualOutputDir = virtualOutputDir;
    }

    /**
     * The bit count is checked before any content is read or any byte is written. The content is
     * left at the last series and content time visited.
     */
    public void serialize(TimeSeriesContent content, OutputStream outputStream, String virtualFileName) throws Exception {
        int bits = nrOfBits == 0 ? 32 : nrOfBits;
        long noDataValue;
        switch (bits) {
            case 8:
                noDataValue = Byte.MIN_VALUE;
                break;
            case 16:
                noDataValue = Short.MIN_VALUE;
                break;
            case 32:
                noDataValue = Integer.MIN_VALUE;
                break;
            default:
                throw new IllegalArgumentException("Number of bits should be 8, 16 or 32, not " + nrOfBits + ": " + virtualFileName);
        }

        // The content times at which some series of the location has a grid, and the first and last of them.
        int n = content.getTimeSeriesCount();
        int m = content.getContentTimeCount();
        boolean[] gridTimes = new boolean[m];
        // These start values mean "no grid yet". While no grid is found, j > first && j < last
        // never holds, so no time between the first and the last is added.
        int first = m;
        int last = -1;
        for (int i = 0; i < n; i++) {
            content.setTimeSeriesIndex(i);
            if (!TextUtils.equals(locationId, content.getTimeSeriesHeader().getLocationId())) continue;
            for (int j = 0; j < m; j++) {
                content.setContentTimeIndex(j);
                if (!content.isTimeAvailable()) continue;
                gridTimes[j] = true;
                first = Math.min(first, j);
                last = Math.max(last, j);
            }
        }

        // Read the grid of every band first, because each line of the file holds a row of every band.
        // A band without a grid is null.
        RegularGridGeometry grid = null;
        List<float[]> bands = new ArrayList<float[]>();
        for (int i = 0; i < n; i++) {
            content.setTimeSeriesIndex(i);
            if (!TextUtils.equals(locationId, content.getTimeSeriesHeader().getLocationId())) continue;
            boolean regular = content.getTimeSeriesHeader().getTimeStep().isRegular();
            for (int j = 0; j < m; j++) {
                // Example: a location with grids only at times 2 and 5 gets bands 2, 3, 4 and 5
                // for a regular series, but only 2 and 5 for an irregular one.
                if (!gridTimes[j] && !(regular && j > first && j < last)) continue;
                content.setContentTimeIndex(j);
                // The location has a grid at this time through another series, or the time lies
                // inside the range; this band is written as missing.
                if (!content.isTimeAvailable()) {
                    bands.add(null);
                    continue;
                }
                Geometry geometry = content.getGeometry();
                if (!(geometry instanceof RegularGridGeometry))
                    throw new Exception("Only a regular grid can be written as BIL file: " + virtualFileName);
                // All bands take the row and column count of the first grid found.
                if (grid == null) grid = (RegularGridGeometry) geometry;
                float[] values = new float[grid.getRowCount() * grid.getColumnCount()];
                content.readCoverageValues(values);
                bands.add(values);
            }
        }
        // Thrown when no series of the location has a grid at any content time; in that case no
        // header is written.
        if (grid == null)
            throw new Exception("No grid available for location " + locationId + ": " + virtualFileName);

        int rowCount = grid.getRowCount();
        int columnCount = grid.getColumnCount();
        // With 2 decimal places the factor is 100, so 1.25 is written as 125.
        double factor = Math.pow(10, decimalPlaces);
        // One band row: 100 columns of 16 bits take 200 bytes.
        ByteBuffer line = ByteBuffer.allocate(columnCount * bits / 8).order(ByteOrder.LITTLE_ENDIAN);
        // BIL order: for each row, that row of every band in band order. For this reason all bands
        // were read first.
        for (int row = 0; row < rowCount; row++) {
            for (float[] values : bands) {
                line.clear();
                for (int column = 0; column < columnCount; column++) {
                    float value = values == null ? Float.NaN : values[row * columnCount + column];
                    long integer = Float.isNaN(value) ? noDataValue : Math.round(value * factor);
                    if (bits == 8)
                        line.put((byte) integer);
                    else if (bits == 16)
                        line.putShort((short) integer);
                    else
                        line.putInt((int) integer);
                }
                // Writes only the bytes filled for this row, which is always the whole line.
                outputStream.write(line.array(), 0, line.position());
            }
        }

        // The header is written after the data, under the same name with extension hdr.
        writeHeader(grid, bands.size(), bits, noDataValue, FileUtils.getPathWithOtherExtension(virtualFileName, "hdr"));
    }

    private void writeHeader(RegularGridGeometry grid, int bandCount, int bits, long noDataValue, String headerFileName) throws Exception {
        LineWriter writer = virtualOutputDir.getWriter(headerFileName);
        try {
            // "I" declares little-endian data, matching the order of the data lines.
            writer.writeLine("BYTEORDER I");
            writer.writeLine("LAYOUT BIL");
            writer.writeLine("NROWS " + grid.getRowCount());
            writer.writeLine("NCOLS " + grid.getColumnCount());
            writer.writeLine("NBANDS " + bandCount);
            writer.writeLine("NBITS " + bits);
            writer.writeLine("PIXELTYPE SIGNEDINT");
            // ULXMAP and ULYMAP are the centre of the upper-left cell.
            writer.writeLine("ULXMAP " + EsriAsciiGridSerializer.format(grid.getUpperLeftX() + grid.getCellWidth() / 2));
            writer.writeLine("ULYMAP " + EsriAsciiGridSerializer.format(grid.getUpperLeftY() - grid.getCellHeight() / 2));
            writer.writeLine("XDIM " + EsriAsciiGridSerializer.format(grid.getCellWidth()));
            writer.writeLine("YDIM " + EsriAsciiGridSerializer.format(grid.getCellHeight()));
            writer.writeLine("NODATA " + noDataValue);
        } finally {
            // The writer is closed even when a line fails.
            writer.close();
        }
    }
}

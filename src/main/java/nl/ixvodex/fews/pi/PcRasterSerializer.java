package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

/**
 * Writes the grid of one series at one content time as a PCRaster map (CSF version 2) of scalar
 * REAL4 cells, little-endian: a main header of 64 bytes, a raster header up to byte 256, then the
 * cells row by row from the top row.
 */
public class PcRasterSerializer {
    private static final String SIGNATURE = "RUU CROSS SYSTEM MAP FORMAT";
    private static final int HEADER_SIZE = 256;
    private static final int RASTER_HEADER_POSITION = 64;
    private static final short VERSION = 2;
    private static final short PROJECTION_Y_DECREASING = 1;
    private static final short MAP_TYPE_RASTER = 1;
    private static final int BYTE_ORDER = 1;
    private static final short VALUE_SCALE_SCALAR = 0xEB;
    private static final short CELL_REPRESENTATION_REAL4 = 0x5A;
    /**
     * The REAL4 missing value has all bits set.
     */
    private static final int MISSING_VALUE_BITS = -1;

    private int timeSeriesIndex = 0;
    private int contentTimeIndex = 0;
    /**
     * Reused between calls and reallocated only when the cell count changes; one instance serves
     * one call at a time.
     */
    private float[] values = new float[0];

    public void setTimeSeriesIndex(int timeSeriesIndex) {
        this.timeSeriesIndex = timeSeriesIndex;
    }

    public void setContentTimeIndex(int contentTimeIndex) {
        this.contentTimeIndex = contentTimeIndex;
    }

    /**
     * Builds the whole file in memory before writing it. A 100 by 200 grid takes 256 + 4 * 20000 =
     * 80256 bytes. Moves the content to the configured series and content time.
     */
    public void serialize(TimeSeriesContent content, File file) throws Exception {
        content.setTimeSeriesIndex(timeSeriesIndex);
        content.setContentTimeIndex(contentTimeIndex);
        Geometry geometry = content.getGeometry();
        if (!(geometry instanceof RegularGridGeometry))
            throw new Exception("Only a regular grid can be written as PCRaster map: " + file);
        RegularGridGeometry grid = (RegularGridGeometry) geometry;

        int rowCount = grid.getRowCount();
        int columnCount = grid.getColumnCount();
        if (values.length != rowCount * columnCount) values = new float[rowCount * columnCount];
        content.readCoverageValues(values);

        // Minimum and maximum over the cells that have a value; missing when there is none.
        float min = Float.NaN;
        float max = Float.NaN;
        for (float value : values) {
            if (Float.isNaN(value)) continue;
            // The first value that is not NaN sets both bounds; after that, only smaller or larger
            // values replace them.
            if (Float.isNaN(min) || value < min) min = value;
            if (Float.isNaN(max) || value > max) max = value;
        }

        // The byte order must be set before the first put, because it applies to every multi-byte
        // value written after it.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        // Main header; the signature is padded with NUL to 32 bytes.
        buffer.put(SIGNATURE.getBytes(StandardCharsets.US_ASCII));
        // The bytes skipped up to 32 are still zero from allocation, which supplies the NUL
        // padding.
        buffer.position(32);
        buffer.putShort(VERSION);
        buffer.putInt(0); // gisFileId
        buffer.putShort(PROJECTION_Y_DECREASING);
        buffer.putInt(0); // attribute table offset
        buffer.putShort(MAP_TYPE_RASTER);
        buffer.putInt(BYTE_ORDER);

        // Raster header
        buffer.position(RASTER_HEADER_POSITION);
        buffer.putShort(VALUE_SCALE_SCALAR);
        buffer.putShort(CELL_REPRESENTATION_REAL4);
        // Minimum and maximum take 8 bytes each, the REAL4 in the first 4.
        putReal4(buffer, min);
        buffer.putInt(0);
        putReal4(buffer, max);
        buffer.putInt(0);
        // The upper-left corner of the grid, not the centre of a cell.
        buffer.putDouble(grid.getUpperLeftX());
        buffer.putDouble(grid.getUpperLeftY());
        buffer.putInt(rowCount);
        buffer.putInt(columnCount);
        buffer.putDouble(grid.getCellWidth());
        buffer.putDouble(grid.getCellHeight());
        buffer.putDouble(0); // angle

        // The raster header ends at byte 132, and the bytes up to 256 stay zero. Cells start right
        // at HEADER_SIZE, so no cell overlaps the header.
        buffer.position(HEADER_SIZE);
        for (float value : values) {
            putReal4(buffer, value);
        }
        // Sets the limit to the last written byte, so exactly the header and the cells are
        // written.
        buffer.flip();

        // Creates the file or truncates an existing one; the stream is closed even when a write
        // fails.
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            FileChannel channel = outputStream.getChannel();
            // FileChannel.write may write fewer bytes than remain, so the loop repeats until the
            // buffer is empty.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * Every NaN, whatever its bit pattern, is written as the one all-bits-set missing value.
     */
    private static void putReal4(ByteBuffer buffer, float value) {
        if (Float.isNaN(value))
            buffer.putInt(MISSING_VALUE_BITS);
        else
            buffer.putFloat(value);
    }
}

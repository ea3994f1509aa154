/*
 * Tests the PI map stack output. The PiMapStackWriter tests write an index file into the JUnit
 * temp directory. The PiMapStackSerializer tests feed the MemoryContent built by content through
 * serialize, which sends grid files to that directory and parses the index from memory. Each
 * mapStack element is compared as one string made by flat, with child elements in parentheses.
 * Grid files are checked by name, by text lines for ASCII and by little-endian bytes for PCRaster
 * and BIL.
 */
package nl.ixvodex.fews.pi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

class PiMapStackTest {
    private static final long HOUR = 3600000L;
    /**
     * Start of all test times, 2020-03-01T00:00:00 UTC.
     */
    private static final long T0 = java.time.Instant.parse("2020-03-01T00:00:00Z").toEpochMilli();

    @TempDir
    Path dir;

    @Test
    void writerWritesOneEntryPerMap() throws Exception {
        File file = dir.resolve("index.xml").toFile();
        long[] times = {T0, T0 + HOUR, T0 + 2 * HOUR};
        Period period = new Period(T0, T0 + 2 * HOUR);
        try (PiMapStackWriter writer = new PiMapStackWriter(file)) {
            // A fixed +1 hour zone, so T0 is expected as 01:00:00 and T0+2h as 03:00:00 in the
            // strings below.
            writer.setTimeZone(TimeZoneUtils.createTimeZoneFromDouble(1));
            writer.addMap("rain", PiMapStackType.ASCII, header("L1", new TimeStep(HOUR, 0)), period, times);
            // The directory part of "grids/snow" is not expected in the file attribute, which
            // reads snow.???; the daily step is expected as unit=day with multiplier 1.
            writer.addMap("grids/snow", PiMapStackType.PCRGRID, header("L2", new TimeStep(24 * HOUR, 0)), period, times);
            // With an irregular step the stack is expected as nonequidistant with one event
            // element per given time, here two, while its start and end dates still come from the
            // period.
            writer.addMap("temp", PiMapStackType.USGS, header("L3", TimeStep.IRREGULAR), period, new long[]{T0, T0 + 2 * HOUR});
        }
        Document doc = parse(Files.readAllBytes(file.toPath()));
        // No datum was set on the writer, so this expects the writer's default datum.
        assertEquals("Ordnance Survey Great Britain 1936", text(doc, "geoDatum"));
        assertEquals(1.0, Double.parseDouble(text(doc, "timeZone")));
        String period1 = " (startDate date=2020-03-01 time=01:00:00) (endDate date=2020-03-01 time=03:00:00)";
        assertEquals("mapStack (locationId L1) (parameterId P) (timeStep multiplier=1 unit=hour)" + period1
                + " (file (ascii file=rain????.???))", mapStack(doc, 0));
        assertEquals("mapStack (locationId L2) (parameterId P) (timeStep multiplier=1 unit=day)" + period1
                + " (file (pcrgrid file=snow.???))", mapStack(doc, 1));
        assertEquals("mapStack (locationId L3) (parameterId P) (timeStep unit=nonequidistant)" + period1
                + " (file (usgs file=temp.bil header=temp.hdr))"
                + " (event date=2020-03-01 time=01:00:00) (event date=2020-03-01 time=03:00:00)", mapStack(doc, 2));
        // Exactly three stacks, one per addMap call.
        assertNull(doc.getElementsByTagName("mapStack").item(3));
    }

    @Test
    void writerWritesDatesInTheStatedZone() throws Exception {
        // Amsterdam's summer time is +2, but the index states its raw offset +1
        File file = dir.resolve("summer.xml").toFile();
        // Midnight UTC on 2024-07-01, inside Amsterdam summer time.
        long t = java.time.Instant.parse("2024-07-01T00:00:00Z").toEpochMilli();
        try (PiMapStackWriter writer = new PiMapStackWriter(file)) {
            writer.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
            writer.addMap("rain", PiMapStackType.ASCII, header("L1", TimeStep.IRREGULAR), new Period(t, t), new long[]{t});
        }
        Document doc = parse(Files.readAllBytes(file.toPath()));
        // The index must state the zone's raw offset, and the dates below must read 01:00:00, not
        // the 02:00:00 of summer time.
        assertEquals(1.0, Double.parseDouble(text(doc, "timeZone")));
        assertTrue(mapStack(doc, 0).endsWith("(startDate date=2024-07-01 time=01:00:00) (endDate date=2024-07-01 time=01:00:00)"
                + " (file (ascii file=rain????.???)) (event date=2024-07-01 time=01:00:00)"), mapStack(doc, 0));
    }

    @Test
    void writerRefusesEmptyStackAndSecondDatum() throws Exception {
        PiMapStackWriter writer = new PiMapStackWriter(dir.resolve("empty.xml").toFile());
        writer.setGeoDatum(GeoDatum.WGS_1984);
        // Clearing the datum is accepted, but a different datum afterwards must still throw
        // IOException.
        writer.setGeoDatum(null);
        assertThrows(IOException.class, () -> writer.setGeoDatum(GeoDatum.LOCAL));
        // Closing without any addMap call must throw and leave the file present but empty.
        assertThrows(IOException.class, writer::close);
        assertEquals(0, Files.size(dir.resolve("empty.xml")));
    }

    @Test
    void serializesAsciiMapStack() throws Exception {
        Document index = serialize(PiMapStackType.ASCII);
        assertEquals("WGS 1984", text(index, "geoDatum"));
        // The content is in GMT, so the rain period T0..T0+2h is expected as 00:00:00 to 02:00:00.
        assertEquals("mapStack (locationId rain) (parameterId P) (timeStep multiplier=1 unit=hour)"
                + " (startDate date=2020-03-01 time=00:00:00) (endDate date=2020-03-01 time=02:00:00)"
                + " (file (ascii file=rain????.???))", mapStack(index, 0));
        assertTrue(mapStack(index, 1).contains("(startDate date=2020-03-01 time=01:00:00) (endDate date=2020-03-01 time=01:00:00) (file (ascii file=snow????.???))"));
        // One file per non-null grid, numbered by content time index + 1: rain at indexes 0 and 2
        // gives 001 and 003, and snow at index 1 gives 002; null times get no file.
        assertEquals(List.of("rain0000.001", "rain0000.003", "snow0000.002"), files());
        // Lower-left cell centre: x = 100 + 10 / 2 = 105 and y = 200 - 2 * 10 + 10 / 2 = 185; the
        // NaN cell is expected as -9999, and 2.5 keeps its one decimal.
        assertEquals(List.of("ncols 3", "nrows 2", "xllcenter 105", "yllcenter 185", "cellsize 10", "NODATA_value -9999",
                "1 2.5 -9999", "4 5 6"), Files.readAllLines(dir.resolve("rain0000.001")));
        // Index 7, after six header lines and the first row, is the second row of the T0+2h grid;
        // -1 is a real value and is written as is, not as no-data.
        assertEquals("10 11 -1", Files.readAllLines(dir.resolve("rain0000.003")).get(7));
    }

    @Test
    void serializesPcRasterMapStack() throws Exception {
        Document index = serialize(PiMapStackType.PCRGRID);
        assertTrue(mapStack(index, 0).endsWith("(file (pcrgrid file=rain.???))"));
        assertTrue(mapStack(index, 1).endsWith("(file (pcrgrid file=snow.???))"));
        assertEquals(List.of("rain.001", "rain.003", "snow.002"), files());

        byte[] bytes = Files.readAllBytes(dir.resolve("rain.001"));
        // A 256-byte header followed by 6 four-byte floats, one per cell.
        assertEquals(256 + 6 * 4, bytes.length);
        assertEquals("RUU CROSS SYSTEM MAP FORMAT\0\0\0\0\0", new String(bytes, 0, 32, "US-ASCII"));
        // All header fields and cells are read little-endian.
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The ints at 100 and 104 equal the grid's 2 rows and 3 columns.
        assertArrayEquals(new int[]{2, 1, 1, 0xEB, 0x5A, 2, 3},
                new int[]{b.getShort(32), b.getShort(38), b.getShort(44), b.getShort(64), b.getShort(66), b.getInt(100), b.getInt(104)});
        assertEquals(1, b.getInt(46));
        // The floats at 68 and 76 equal 1 and 6, the smallest and largest cells of the first rain
        // grid, with NaN left aside.
        assertArrayEquals(new float[]{1, 6}, new float[]{b.getFloat(68), b.getFloat(76)});
        assertArrayEquals(new double[]{100, 200, 10, 10, 0},
                new double[]{b.getDouble(84), b.getDouble(92), b.getDouble(108), b.getDouble(116), b.getDouble(124)});
        float[] cells = new float[6];
        b.position(256).asFloatBuffer().get(cells);
        // Cells are stored as floats, so 2.5 stays exact and NaN stays NaN.
        assertArrayEquals(new float[]{1, 2.5f, Float.NaN, 4, 5, 6}, cells);
        // The NaN cell is stored with all 32 bits set, which reads back as the int -1.
        assertEquals(-1, b.getInt(256 + 2 * 4));
        // rain.003 holds the T0+2h grid, whose first cell is 7.
        assertEquals(7f, ByteBuffer.wrap(Files.readAllBytes(dir.resolve("rain.003"))).order(ByteOrder.LITTLE_ENDIAN).getFloat(256));
    }

    @Test
    void serializesBilMapStack() throws Exception {
        Document index = serialize(PiMapStackType.USGS);
        assertTrue(mapStack(index, 0).endsWith("(file (usgs file=rain.bil header=rain.hdr))"));
        assertTrue(mapStack(index, 1).endsWith("(file (usgs file=snow.bil header=snow.hdr))"));
        // One band-interleaved data file and one header file per stack.
        assertEquals(List.of("rain.bil", "rain.hdr", "snow.bil", "snow.hdr"), files());

        // the hourly rain has no grid at T0+1h: its middle band holds only no-data values
        short[] cells = new short[18];
        short x = Short.MIN_VALUE;
        ByteBuffer.wrap(Files.readAllBytes(dir.resolve("rain.bil"))).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(cells);
        // With 16 bits and one decimal, each value is stored times 10 (2.5 as 25, -1 as -10) and
        // NaN as Short.MIN_VALUE. Rows of the three bands alternate: row 1 of T0, T0+1h and T0+2h,
        // then row 2 of each.
        assertArrayEquals(new short[]{10, 25, x, x, x, x, 70, 80, 90, 40, 50, 60, x, x, x, 100, 110, -10}, cells);
        // 2 rows * 3 columns * 3 bands * 2 bytes = 36.
        assertEquals(36, Files.size(dir.resolve("rain.bil")));
        // ULXMAP and ULYMAP give the upper-left cell centre: 100 + 5 = 105 and 200 - 5 = 195.
        assertEquals(List.of("BYTEORDER I", "LAYOUT BIL", "NROWS 2", "NCOLS 3", "NBANDS 3", "NBITS 16", "PIXELTYPE SIGNEDINT",
                "ULXMAP 105", "ULYMAP 195", "XDIM 10", "YDIM 10", "NODATA -32768"), Files.readAllLines(dir.resolve("rain.hdr")));
        // Snow has a grid only at T0+1h and gets one band, while rain's three bands span
        // T0..T0+2h, the empty time included.
        assertEquals("NBANDS 1", Files.readAllLines(dir.resolve("snow.hdr")).get(4));
    }

    @Test
    void mapStackTypeByName() {
        assertSame(PiMapStackType.ASCII, PiMapStackType.get("ascii"));
        assertSame(PiMapStackType.PCRGRID, PiMapStackType.get("pcrgrid"));
        assertSame(PiMapStackType.USGS, PiMapStackType.get("usgs"));
        // Lookup is case-sensitive: the upper-case name finds nothing and returns null.
        assertNull(PiMapStackType.get("ASCII"));
    }

    @Test
    void serializerMapsGridNamesAndRefusesBadContent() throws Exception {
        PiMapStackSerializer serializer = new PiMapStackSerializer(PiMapStackType.ASCII);
        // Only rain is mapped, to r; the asserts below expect no stack and no files for the
        // unmapped snow.
        serializer.setLocationGridFileNames(Map.of("rain", "r"));
        serializer.setUseCornerCoordinate(true);
        Document index = serialize(serializer, content(10));
        assertTrue(mapStack(index, 0).endsWith("(file (ascii file=r????.???))"));
        assertNull(index.getElementsByTagName("mapStack").item(1));
        assertEquals(List.of("r0000.001", "r0000.003"), files());
        // Corner mode writes the lower-left cell corner instead of the centre: 100 and 200 - 2 *
        // 10 = 180.
        assertEquals(List.of("xllcorner 100", "yllcorner 180"), Files.readAllLines(dir.resolve("r0000.001")).subList(2, 4));

        // Cells 10 wide and 5 high cannot be written as an ASCII grid, and the message must say
        // not square.
        Exception e = assertThrows(Exception.class, () -> serialize(new PiMapStackSerializer(PiMapStackType.ASCII), content(5)));
        assertTrue(e.getMessage().contains("not square"), e.getMessage());
        // Content with no series and no times must fail with a message asking for at least one
        // grid.
        e = assertThrows(Exception.class, () -> serialize(serializer, new MemoryContent(DateUtils.GMT, null)));
        assertTrue(e.getMessage().contains("At least one grid"), e.getMessage());
    }

    private Document serialize(PiMapStackType type) throws Exception {
        PiMapStackSerializer serializer = new PiMapStackSerializer(type);
        // The BIL test expects these two settings to give values stored times 10 as 16-bit shorts.
        serializer.setNrOfDecimals(1);
        serializer.setNrOfBits(16);
        return serialize(serializer, content(10));
    }

    /** Grids of 2 rows and 3 columns at hourly times T0..T0+2h: "rain" at T0 and T0+2h, "snow" at T0+1h. */
    private static MemoryContent content(double cellHeight) {
        // Datum, left x 100, top y 200, cell width 10, cell height cellHeight, 2 rows and 3
        // columns, as the coordinate asserts bear out.
        RegularGridGeometry grid = new RegularGridGeometry(GeoDatum.WGS_1984, 100, 200, 10, cellHeight, 2, 3);
        return new MemoryContent(DateUtils.GMT, grid, T0, T0 + HOUR, T0 + 2 * HOUR)
                .add(header("rain", new TimeStep(HOUR, 0)), new float[]{1, 2.5f, Float.NaN, 4, 5, 6}, null, new float[]{7, 8, 9, 10, 11, -1})
                .add(header("snow", new TimeStep(HOUR, 0)), null, new float[]{0, 0, 0, 0, 0, 0}, null);
    }

    private Document serialize(PiMapStackSerializer serializer, MemoryContent content) throws Exception {
        // Grid files go into the temp directory under the names the serializer asks for, while the
        // index itself goes to memory.
        serializer.setVirtualOutputDir(new VirtualOutputDir() {
            public String getName() {
                return dir.toString();
            }

            public LineWriter getWriter(String fileName) throws IOException {
                return new LineWriter(new FileWriter(dir.resolve(fileName).toFile()));
            }

            public BufferedOutputStream getOutputStream(String fileName) throws IOException {
                return new BufferedOutputStream(new FileOutputStream(dir.resolve(fileName).toFile()));
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serialize(content, XmlUtils.createStreamWriter(out, "index.xml"), "index.xml");
        // Parses the index written to memory, so the tests can assert on its DOM.
        return parse(out.toByteArray());
    }

    private static DefaultTimeSeriesHeader header(String locationId, TimeStep timeStep) {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId(locationId);
        header.setParameterId("P");
        header.setTimeStep(timeStep);
        return header;
    }

    private List<String> files() throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            // Sorted so the expected lists do not depend on directory listing order.
            return list.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Document doc, String tag) {
        // Trimmed text of the first element with this tag; a missing tag throws
        // NullPointerException.
        return doc.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static String mapStack(Document doc, int index) {
        return flat((Element) doc.getElementsByTagName("mapStack").item(index));
    }

    /** "tag a=1 (child ...)" for elements with children or attributes, "tag text" for a text element. */
    private static String flat(Element e) {
        StringBuilder s = new StringBuilder(e.getTagName());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            s.append(' ').append(attributes.item(i).getNodeName()).append('=').append(attributes.item(i).getNodeValue());
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only element children are recursed into; whitespace text between them is ignored.
            if (n instanceof Element c) {
                s.append(" (").append(flat(c)).append(')');
                leaf = false;
            }
        }
        // Text is appended only for elements without element children, as in (locationId L1).
        if (leaf && !e.getTextContent().isBlank()) s.append(' ').append(e.getTextContent().trim());
        return s.toString();
    }
}

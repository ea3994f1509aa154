/*
 * Tests PiPolygonsReader, which turns a PI polygons file into time series arrays where each event
 * time holds a coverage with one value per polygon shape. The helpers build XML from nested
 * pieces: a polygon holds events, an event holds shapes, and a shape holds an optional centroid
 * and a fixed triangle. reader writes them into a file with datum WGS 1984 and timeZone 1.0. The
 * tests check headers, times, values, centroids and points, and that read refuses events off the
 * time step or outside the period.
 */
package nl.ixvodex.fews.pi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeStep;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PiPolygonsReaderTest {
    @TempDir
    Path dir;

    /**
     * Only the second point has a z, so the tests can see that a missing z reads as 0.
     */
    private static final String TRIANGLE = "<point x=\"0\" y=\"0\"/><point x=\"1\" y=\"0\" z=\"5\"/><point x=\"0\" y=\"1\"/>";

    private static String shape(double value, String centroid) {
        // The area is always 0.5; pass an empty centroid string to leave the centroid out.
        return "<shape value=\"" + value + "\" area=\"0.5\">" + centroid + TRIANGLE + "</shape>";
    }

    private static String event(String time, String shapes) {
        return "<event date=\"2010-01-01\" time=\"" + time + "\">" + shapes + "</event>";
    }

    private static String polygon(String id, String unit, String events) {
        // Every polygon has parameter P.obs and the period 00:00 to 02:00 on 1 January 2010; only
        // the time step unit varies.
        return "<polygon><locationId>" + id + "</locationId><parameterId>P.obs</parameterId><timeStep unit=\"" + unit + "\"/>"
                + "<startDate date=\"2010-01-01\" time=\"00:00:00\"/><endDate date=\"2010-01-01\" time=\"02:00:00\"/>" + events + "</polygon>";
    }

    /**
     * Each call overwrites polygons.xml in the temporary directory, so one test can build several
     * readers one after another.
     */
    private PiPolygonsReader reader(String polygons) throws IOException {
        File file = dir.resolve("polygons.xml").toFile();
        Files.writeString(file.toPath(), "<Polygons xmlns=\"http://www.ixvodex.nl/fews/PI\"><geoDatum>WGS 1984</geoDatum>"
                + "<timeZone>1.0</timeZone>" + polygons + "</Polygons>");
        return new PiPolygonsReader(file);
    }

    /**
     * Epoch milliseconds of the given hour on 1 January 2010 at UTC+1, the zone declared in the
     * file.
     */
    private static long time(int hour) {
        return LocalDateTime.of(2010, 1, 1, hour, 0).toInstant(ZoneOffset.ofHours(1)).toEpochMilli();
    }

    @Test
    void readsPolygons() throws IOException {
        String centroid = "<centroid x=\"0.3\" y=\"0.4\"/>";
        // Polygon A is hourly with events at 00:00 and 02:00 and none at 01:00, and each event has
        // two shapes; polygon B is nonequidistant with one event at 00:17.
        PiPolygonsReader reader = reader(polygon("A", "hour",
                event("00:00:00", shape(1.5, centroid) + shape(2.5, "<centroid x=\"2\" y=\"3\" z=\"4\"/>"))
                        + event("02:00:00", shape(3, centroid) + shape(4, "")))
                + polygon("B", "nonequidistant", event("00:17:00", shape(7, ""))));
        assertEquals(2, reader.getPolygonCount());
        assertSame(GeoDatum.WGS_1984, reader.getGeoDatum());
        // 3600000 ms is one hour, the raw offset for timeZone 1.0.
        assertEquals(3600000, reader.getTimeZone().getRawOffset());

        TimeSeriesArrays arrays = reader.read();
        assertEquals(2, arrays.size());
        TimeSeriesArray a = arrays.get(0);
        assertEquals("A", a.getHeader().getLocationId());
        assertEquals("P.obs", a.getHeader().getParameterId());
        assertEquals(new TimeStep(3600000, time(0)), a.getHeader().getTimeStep());
        // The array holds only the two events present, not one entry for every hourly step in the
        // period.
        assertEquals(2, a.size());
        assertEquals(time(0), a.getTime(0));
        assertEquals(time(2), a.getTime(1));

        Coverage first = a.getCoverage(0);
        // Values come as floats in shape order.
        assertArrayEquals(new float[]{1.5f, 2.5f}, first.getValues());
        PolygonsGeometry geometry = (PolygonsGeometry) first.getGeometry();
        // A centroid without z gets z 0, and one with z keeps it.
        assertArrayEquals(new GeoPoint[]{new GeoPoint(GeoDatum.WGS_1984, 0.3, 0.4, 0), new GeoPoint(GeoDatum.WGS_1984, 2, 3, 4)},
                geometry.getCentroids());
        // Each shape is the triangle; the second point keeps its z of 5 and the third gets 0.
        GeoMultiPoint shape = geometry.getShapes()[1];
        assertEquals(3, shape.getPointCount());
        assertEquals(new GeoPoint(GeoDatum.WGS_1984, 1, 0, 5), shape.getPoint(1));
        assertEquals(new GeoPoint(GeoDatum.WGS_1984, 0, 1, 0), shape.getPoint(2));

        Coverage second = a.getCoverage(1);
        assertArrayEquals(new float[]{3f, 4f}, second.getValues());
        // At the second event only the first shape has a centroid, and getCentroids is then null
        // for the whole event, not a partly filled array.
        assertNull(((PolygonsGeometry) second.getGeometry()).getCentroids());

        TimeSeriesArray b = arrays.get(1);
        assertEquals("B", b.getHeader().getLocationId());
        assertFalse(b.getHeader().getTimeStep().isRegular());
        // With a nonequidistant step the off-hour time 00:17 is kept as given, 17 * 60000 ms after
        // midnight.
        assertEquals(time(0) + 17 * 60000, b.getTime(0));
        assertArrayEquals(new float[]{7f}, b.getCoverage(0).getValues());
    }

    @Test
    void eventOffTimeStepOrOutsidePeriodRefused() throws IOException {
        // 00:30 is not on the hourly step. The error comes from read, not from the constructor,
        // and its message mentions the time step.
        PiPolygonsReader offStep = reader(polygon("A", "hour", event("00:30:00", shape(1, ""))));
        assertTrue(assertThrows(IOException.class, offStep::read).getMessage().contains("time step"));
        // 03:00 is on the step but after the 02:00 end date.
        PiPolygonsReader outside = reader(polygon("A", "hour", event("03:00:00", shape(1, ""))));
        assertTrue(assertThrows(IOException.class, outside::read).getMessage().contains("outside the specified period"));
    }
}

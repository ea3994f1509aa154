/*
 * Tests PiRatingCurveParser by feeding rating curve XML through IOUtils.parse into a
 * RecordingHandler, which logs each call as a string. The expected lists fix the call order for
 * each curve: time, header, interpolation, min and max stage, stages, discharges, offsets, then
 * apply. Helpers build curves from header and table fragments with newlines between elements. The
 * tests check that a timeZone element affects only the curves after it, that a reused parser
 * starts each document in GMT, and which bad tables and headers are refused.
 */
package nl.ixvodex.fews.pi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.List;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.jupiter.api.Test;

class PiRatingCurveParserTest {
    private static final String LOC = "<locationId>H</locationId>";
    private static final String START = "<startDate date=\"2010-01-01\" time=\"00:00:00\"/>";
    private static final String UNITS = "<stageUnit>m</stageUnit><dischargeUnit>m3/s</dischargeUnit>";
    /**
     * maxStage INF is read as positive infinity and logged as "maxStage Infinity".
     */
    private static final String TABLE = "<interpolationMethod>linear</interpolationMethod><minStage>0.5</minStage><maxStage>INF</maxStage>";

    private static String curve(String header, String table) {
        return "<ratingCurve>\n<header>\n" + header + "\n</header>\n<table>\n" + table + "\n</table>\n</ratingCurve>\n";
    }

    private static String row(String stage, String discharge) {
        return "<row stage=\"" + stage + "\" discharge=\"" + discharge + "\"/>";
    }

    private static RecordingHandler parse(String curves) throws IOException {
        return parse(new PiRatingCurveParser(), curves);
    }

    /**
     * Taking the parser as an argument lets one instance parse two documents, to check that it
     * carries no time zone from one to the next.
     */
    private static RecordingHandler parse(PiRatingCurveParser parser, String curves) throws IOException {
        RecordingHandler handler = new RecordingHandler();
        byte[] xml = ("<RatingCurves>\n" + curves + "</RatingCurves>").getBytes(UTF_8);
        IOUtils.parse(new ByteArrayInputStream(xml), "curves.xml", parser, handler);
        return handler;
    }

    private static long millis(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    void parsesTwoCurvesWithHeadersTablesAndOffsets() throws IOException {
        // The first curve comes before the timeZone element and is read in GMT, so 00:00 stays
        // 00:00Z. The second comes after timeZone 1.0, so its 12:00 start becomes 11:00Z.
        RecordingHandler handler = parse(curve("<locationId>H-2001</locationId><qualifierId>q1</qualifierId><qualifierId>q2</qualifierId>"
                + START + "<endDate date=\"2011-01-01\" time=\"00:00:00\"/><stationName>Bridge</stationName>" + UNITS
                + "<creationDate>2010-02-03</creationDate>", TABLE + row("1", "2") + row("2", "5"))
                + "<timeZone>1.0</timeZone>\n"
                + curve("<locationId>H-2002</locationId><startDate date=\"2010-06-01\" time=\"12:00:00\"/>" + UNITS
                + "<creationDate>2010-02-03</creationDate><creationTime>12:00:00</creationTime>",
                "<interpolationMethod>logarithmic</interpolationMethod><minStage>-1.5</minStage><maxStage>3</maxStage>"
                + "<row stage=\"-1\" discharge=\"0\" logScaleStageOffset=\"-2\"/>" + row("0.5", "3")
                + "<row stage=\"2\" discharge=\"10\" logScaleStageOffset=\"2\"/>"));
        // The first table has no logScaleStageOffset and logs offsets as null. In the second, the
        // row without an offset repeats the -2 above it, and an offset of 2 on stage 2 is logged
        // as 1.99, just below the stage.
        assertEquals(List.of("time 2010-01-01T00:00:00Z", "header H-2001 null", "interpolation LINEAR", "minStage 0.5",
                "maxStage Infinity", "stages [1.0, 2.0]", "discharges [2.0, 5.0]", "offsets null", "apply",
                "time 2010-06-01T11:00:00Z", "header H-2002 null", "interpolation LOGARITHMIC", "minStage -1.5",
                "maxStage 3.0", "stages [-1.0, 0.5, 2.0]", "discharges [0.0, 3.0, 10.0]", "offsets [-2.0, -2.0, 1.99]", "apply"),
                handler.calls);
        TimeSeriesHeader first = handler.headers.get(0);
        assertEquals(2, first.getQualifierCount());
        assertEquals("q2", first.getQualifierId(1));
        assertEquals("Bridge", first.getLocationName());
        assertEquals("m", first.getRatingCurveStageUnit());
        assertEquals("m3/s", first.getRatingCurveDischargeUnit());
        // A creationDate without a creationTime gives midnight, and in GMT here since this curve
        // precedes the timeZone element.
        assertEquals(millis("2010-02-03T00:00:00Z"), first.getCreationTime());
        TimeSeriesHeader second = handler.headers.get(1);
        assertEquals(0, second.getQualifierCount());
        assertEquals(null, second.getLocationName());
        // 2010-02-03 12:00 at UTC+1 is 11:00Z.
        assertEquals(millis("2010-02-03T11:00:00Z"), second.getCreationTime());
    }

    @Test
    void reusedParserReadsADocumentWithoutTimeZoneInGmt() throws IOException {
        PiRatingCurveParser parser = new PiRatingCurveParser();
        String curve = curve(LOC + START + UNITS, TABLE + row("1", "2") + row("2", "5"));
        // The first document sets the zone to 1.0; the same parser then reads a document without
        // timeZone, and its start must come out as 00:00Z.
        parse(parser, "<timeZone>1.0</timeZone>\n" + curve);
        assertEquals("time 2010-01-01T00:00:00Z", parse(parser, curve).calls.get(0));
    }

    @Test
    void refusesBadTablesAndHeaders() {
        // Stages must be strictly ascending, so a repeated stage 1 is refused.
        refused(curve(LOC + START + UNITS, TABLE + row("1", "2") + row("1", "5")), "ascending");
        // An offset of 1.5 above stage 1 is refused, since the offset has to be lower than the
        // stage.
        refused(curve(LOC + START + UNITS, TABLE + "<row stage=\"1\" discharge=\"2\" logScaleStageOffset=\"1.5\"/>" + row("2", "5")), "lower than stage");
        refused(curve(LOC + "<qualifierId>q</qualifierId>" + UNITS, TABLE + row("1", "2") + row("2", "5")), "missing: startDate");
        // stationName after the units is refused as wrong order, so header elements must come in a
        // fixed sequence.
        refused(curve(LOC + START + UNITS + "<stationName>x</stationName>", TABLE + row("1", "2") + row("2", "5")), "wrong order");
    }

    /**
     * The actual message is passed as the assertion message, so a failure shows what the parser
     * reported.
     */
    private static void refused(String curves, String reason) {
        IOException e = assertThrows(IOException.class, () -> parse(curves));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }
}

/*
 * Checks that PiTimeSeriesModifierParser reads a modifier's metadata and then the time series file
 * named in the same document, and that PiTimeSeriesParser applies a document time zone, missing
 * values and time steps. Each case parses generated XML through IOUtils.parse into a
 * RecordingHandler and compares the recorded calls as text. The modifier parser gets its series
 * file from a virtual input directory, a function from file name to stream, which is set before
 * each parse.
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
import java.util.Map;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.timeseries.TimeStep;

import org.junit.jupiter.api.Test;

class PiTimeSeriesModifierParserTest {
    private static final String TIMES = "<startTime date=\"2010-01-01\" time=\"01:00:00\"/>\n<endTime date=\"2010-01-02\" time=\"01:00:00\"/>\n";
    private static final String SERIES = "<TimeSeries>\n<series>\n<header>\n<locationId>H-2001</locationId>\n<parameterId>H.obs</parameterId>\n"
            + "</header>\n<event date=\"2010-01-01\" time=\"01:00:00\" value=\"1.5\"/>\n</series>\n</TimeSeries>";
    /**
     * Calls expected for SERIES: with no timeZone in the series file, its event at 01:00 is read
     * as GMT and gives 01:00Z.
     */
    private static final List<String> SERIES_CALLS = List.of("header H-2001 H.obs", "time 2010-01-01T01:00:00Z", "value 1.5", "apply");

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(UTF_8));
    }

    /**
     * Uses a fresh parser; timeZone is an XML fragment put before metaData, or an empty string to
     * leave it out.
     */
    private static RecordingHandler parseMods(String timeZone, String metaData) throws IOException {
        return parseMods(new PiTimeSeriesModifierParser(), timeZone, metaData);
    }

    private static RecordingHandler parseMods(PiTimeSeriesModifierParser parser, String timeZone, String metaData) throws IOException {
        Map<String, String> files = Map.of("series.xml", SERIES);
        // Only series.xml is served, the name given in the timeSeriesFile element below.
        parser.setVirtualInputDir(name -> stream(files.get(name)));
        RecordingHandler handler = new RecordingHandler();
        IOUtils.parse(stream("<importMods>\n" + timeZone + "<metaData>\n<modifierId>shift</modifierId>\n" + metaData
                + "</metaData>\n<file>\n<timeSeriesFile>series.xml</timeSeriesFile>\n</file>\n</importMods>"), "mods.xml", parser, handler);
        return handler;
    }

    private static RecordingHandler parseSeries(String xml) throws IOException {
        RecordingHandler handler = new RecordingHandler();
        IOUtils.parse(stream(xml), "series.xml", new PiTimeSeriesParser(), handler);
        return handler;
    }

    @Test
    void parsesModifierAndItsTimeSeriesFile() throws IOException {
        // With timeZone 1.0 each modifier time moves one hour back, so 2010-01-01 01:00 becomes
        // 00:00Z. The series file still gives 01:00Z, so the modifier's zone does not carry over
        // to that file.
        RecordingHandler handler = parseMods("<timeZone>1.0</timeZone>\n",
                "<name>Shift up</name>\n" + TIMES + "<validTime date=\"2010-01-03\" time=\"01:00:00\"/>\n");
        assertEquals(List.of("modifierType shift", "modifierName Shift up", "modifierStart 2010-01-01T00:00:00Z",
                "modifierEnd 2010-01-02T00:00:00Z", "modifierValid 2010-01-03T00:00:00Z"), handler.calls.subList(0, 5));
        assertEquals(SERIES_CALLS, handler.calls.subList(5, handler.calls.size()));
    }

    @Test
    void modifierWithoutTimeZoneNameAndValidTime() throws IOException {
        RecordingHandler handler = parseMods("", TIMES);
        // Without a name there is no modifierName call, and without a validTime the valid time is
        // reported as Long.MAX_VALUE.
        assertEquals(List.of("modifierType shift", "modifierStart 2010-01-01T01:00:00Z", "modifierEnd 2010-01-02T01:00:00Z",
                "modifierValid " + RecordingHandler.time(Long.MAX_VALUE)), handler.calls.subList(0, 4));
        assertEquals(SERIES_CALLS, handler.calls.subList(4, handler.calls.size()));

        // a parser that read a timeZone before reads the next document in GMT again
        PiTimeSeriesModifierParser parser = new PiTimeSeriesModifierParser();
        parseMods(parser, "<timeZone>1.0</timeZone>\n", TIMES);
        // Index 1 is modifierStart because no name call comes before it; 01:00Z shows the earlier
        // zone was not kept.
        assertEquals("modifierStart 2010-01-01T01:00:00Z", parseMods(parser, "", TIMES).calls.get(1));
    }

    @Test
    void nameDirectlyFollowedByStartTime() throws IOException {
        // Index 2, because the name call takes index 1.
        assertEquals("modifierStart 2010-01-01T01:00:00Z", parseMods("", "<name>n</name>" + TIMES).calls.get(2));
    }

    @Test
    void timeSeriesTimeZoneMissingValueTimeStepAndLocationId() throws IOException {
        RecordingHandler handler = parseSeries("<TimeSeries>\n<timeZone>1.0</timeZone>\n<series>\n<header>\n<type>instantaneous</type>\n"
                + "<locationId>H-2001</locationId>\n<parameterId>H.obs</parameterId>\n<timeStep unit=\"hour\" multiplier=\"2\"/>\n"
                + "<startDate date=\"2010-01-01\" time=\"01:00:00\"/>\n<missVal>-999</missVal>\n</header>\n"
                + "<event date=\"2010-01-01\" time=\"01:00:00\" value=\"1.5\" flag=\"0\"/>\n<event date=\"2010-01-01\" time=\"03:00:00\" value=\"-999\"/>\n"
                + "</series>\n<series>\n<header>\n<locationId>H-2002</locationId>\n<parameterId>Q.obs</parameterId>\n</header>\n"
                + "<event date=\"2010-01-01\" time=\"01:00:00\" value=\"-999\"/>\n</series>\n</TimeSeries>");
        // Zone 1.0 moves every event an hour back, in both series. missVal -999 turns the second
        // event of the first series into NaN. The second series has no missVal, so its -999 comes
        // through as -999.0.
        assertEquals(List.of("header H-2001 H.obs", "time 2010-01-01T00:00:00Z", "value 1.5", "apply",
                "time 2010-01-01T02:00:00Z", "value NaN", "apply",
                "header H-2002 Q.obs", "time 2010-01-01T00:00:00Z", "value -999.0", "apply"), handler.calls);
        // Unit hour times multiplier 2 gives 2 * 3600000 = 7200000 ms, anchored at startDate 01:00
        // in zone 1.0, which is 00:00Z.
        assertEquals(new TimeStep(7200000, Instant.parse("2010-01-01T00:00:00Z").toEpochMilli()), handler.headers.get(0).getTimeStep());

        // A header without locationId fails; IOUtils.parse wraps the failure in an IOException
        // whose message keeps the cause's text.
        IOException e = assertThrows(IOException.class, () -> parseSeries(
                "<TimeSeries>\n<series>\n<header>\n<parameterId>H.obs</parameterId>\n</header>\n</series>\n</TimeSeries>"));
        assertTrue(e.getMessage().contains("locationId"), e.getMessage());
    }
}

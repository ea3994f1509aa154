/*
 * Tests PiRatingCurveSerializer by writing MemoryContent to XML and reading it back with
 * PiRatingCurveParser into a RecordingHandler, so expectations use the parser's logged form.
 * Content has three times, and add pairs one table, or null, with each time. The null middle table
 * is not written: the first curve then runs to the next written curve, and only the first gets an
 * end date. Offsets, the time zone element and the end date are checked on the XML text, since the
 * parser drops end dates.
 */
package nl.ixvodex.fews.pi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

class PiRatingCurveSerializerTest {

    @Test
    void writesCurvesThatReadBackWithEndDatesAndChangedOffsets() throws Exception {
        PiTimeSeriesHeader header = new PiTimeSeriesHeader();
        header.setLocationId("H");
        header.setQualifierIds(new String[]{"q1"});
        header.setLocationName("Bridge");
        header.setRatingCurveStageUnit("m");
        header.setRatingCurveDischargeUnit("m3/s");
        // 23:30Z on 31 December is 00:30 on 1 January at UTC+1, so the creation date crosses a day
        // boundary when written in local time.
        long created = millis("2009-12-31T23:30:00Z");
        header.setCreationTime(created);
        // Times are 2010-01-01, 2010-06-01 and 2011-01-01 UTC in a one-hour zone. The tables go
        // with them in order: linear, none, logarithmic.
        MemoryContent content = new MemoryContent(TimeZoneUtils.createTimeZoneFromDouble(1), null,
                millis("2010-01-01T00:00:00Z"), millis("2010-06-01T00:00:00Z"), millis("2011-01-01T00:00:00Z"))
                .add(header,
                        new MemoryContent.Table(RatingCurveInterpolationMethod.LINEAR, 0.5f, Float.POSITIVE_INFINITY,
                                new float[]{1, 2, 3}, new float[]{2, 5, 9}, new float[]{0, 0, 0}),
                        null,
                        new MemoryContent.Table(RatingCurveInterpolationMethod.LOGARITHMIC, -1.5f, 3,
                                new float[]{-1, 0.5f, 2}, new float[]{0, 3, 10}, new float[]{-2, -2, 0}));

        String xml = write(new PiRatingCurveSerializer(), content);

        RecordingHandler handler = new RecordingHandler();
        IOUtils.parse(new ByteArrayInputStream(xml.getBytes(UTF_8)), "curves.xml", new PiRatingCurveParser(), handler);
        // The output holds two curves at 2010-01-01 and 2011-01-01 because the middle time has no
        // table. The linear table's zero offsets read back as null, and the logarithmic offsets
        // come back as -2, -2, 0.
        assertEquals(List.of("time 2010-01-01T00:00:00Z", "header H null", "interpolation LINEAR", "minStage 0.5",
                "maxStage Infinity", "stages [1.0, 2.0, 3.0]", "discharges [2.0, 5.0, 9.0]", "offsets null", "apply",
                "time 2011-01-01T00:00:00Z", "header H null", "interpolation LOGARITHMIC", "minStage -1.5",
                "maxStage 3.0", "stages [-1.0, 0.5, 2.0]", "discharges [0.0, 3.0, 10.0]", "offsets [-2.0, -2.0, 0.0]", "apply"),
                handler.calls);
        TimeSeriesHeader read = handler.headers.get(1);
        assertEquals("q1 Bridge m m3/s", read.getQualifierId(0) + " " + read.getLocationName() + " "
                + read.getRatingCurveStageUnit() + " " + read.getRatingCurveDischargeUnit());
        // The creation time must round-trip to the exact millisecond through the local date and
        // time written.
        assertEquals(created, read.getCreationTime());

        // The parser drops endDate, so the end date and offset rules are checked on the text.
        assertTrue(xml.contains("<timeZone>1.0</timeZone>"), xml);
        // The one end date is 2011-01-01T00:00Z, written as 01:00 local: the start of the next
        // written curve, not the skipped June time.
        assertEquals(List.of("<endDate date=\"2011-01-01\" time=\"01:00:00\"/>"), matches(xml, "<endDate[^>]*>"));
        // Only two offset attributes are written, both in the logarithmic table. The second row's
        // -2 equals the row before and is left out, which the parser fills back from that row.
        assertEquals(List.of("logScaleStageOffset=\"-2\"", "logScaleStageOffset=\"0\""), matches(xml, "logScaleStageOffset=\"[^\"]*\""));
    }

    @Test
    void reusedSerializerWritesInTheNewTimeZone() throws Exception {
        PiRatingCurveSerializer serializer = new PiRatingCurveSerializer();
        PiTimeSeriesHeader header = new PiTimeSeriesHeader();
        header.setRatingCurveStageUnit("m");
        header.setRatingCurveDischargeUnit("m3/s");
        MemoryContent.Table table = new MemoryContent.Table(RatingCurveInterpolationMethod.LINEAR, 0, 3,
                new float[]{1, 2}, new float[]{2, 5}, new float[]{0, 0});
        // The same serializer writes with UTC+1 and then UTC+0, so 00:00Z must come out as 01:00
        // and then 00:00; the zone comes from each content, not from the first call. "0" + hours
        // only works for single-digit hours.
        for (int hours : new int[]{1, 0}) {
            String xml = write(serializer, new MemoryContent(TimeZoneUtils.createTimeZoneFromDouble(hours), null,
                    millis("2010-01-01T00:00:00Z")).add(header, table));
            assertTrue(xml.contains("<startDate date=\"2010-01-01\" time=\"0" + hours + ":00:00\"/>"), xml);
        }
    }

    /**
     * The helper ends the document and closes the writer itself, so the buffer holds the full XML
     * before it is decoded as UTF-8.
     */
    private static String write(PiRatingCurveSerializer serializer, MemoryContent content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLStreamWriter writer = XmlUtils.createStreamWriter(out, "curves.xml");
        serializer.serialize(content, writer, "curves.xml");
        writer.writeEndDocument();
        writer.close();
        return out.toString(UTF_8);
    }

    private static List<String> matches(String text, String regex) {
        // Returns every match of the pattern in text order.
        return java.util.regex.Pattern.compile(regex).matcher(text).results().map(r -> r.group()).toList();
    }

    private static long millis(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }
}

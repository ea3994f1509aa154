/*
 * Tests PiPeriodCondition on the four forms of a PI period condition: start and end date, valid
 * after, valid before, and a month-day season. Each form is read from XML with a timeZone of 1.0,
 * written back to the castor object, read again, and must give the same period or season. Other
 * tests check that contains includes both ends, that a season crosses the new year, that a missing
 * time zone falls back to GMT, that an empty choice is refused, and that isOverlap holds between
 * fixed periods and seasons in either direction.
 */
package nl.ixvodex.fews.pi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.PeriodConditionComplexType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;

import org.junit.jupiter.api.Test;

class PiPeriodConditionTest {
    /**
     * A fixed GMT+01:00 zone without daylight saving, matching the timeZone 1.0 in the XML and the
     * offset used by t.
     */
    private static final TimeZone CET = TimeZone.getTimeZone("GMT+01:00");

    /**
     * Converts a wall-clock hour at UTC+1 to epoch milliseconds; for example t(2010, 1, 1, 0) is
     * 2009-12-31T23:00Z.
     */
    private static long t(int year, int month, int day, int hour) {
        return LocalDateTime.of(year, month, day, hour, 0).toInstant(ZoneOffset.ofHours(1)).toEpochMilli();
    }

    /**
     * The choice elements are wrapped with timeZone 1.0, so every date and time in them is read at
     * UTC+1.
     */
    private static PiPeriodCondition read(String choice) throws IOException {
        String xml = "<validPeriod xmlns=\"http://www.ixvodex.nl/fews/PI\"><timeZone>1.0</timeZone>" + choice + "</validPeriod>";
        return PiPeriodCondition.createFromCastor(PiCastorUtils.unmarshal(xml, "period.xml", PeriodConditionComplexType.class));
    }

    /**
     * Besides round-tripping, this checks that getCastorObject writes the time zone back as 1.0
     * hours.
     */
    private static PiPeriodCondition writeAndRead(PiPeriodCondition condition) throws IOException {
        PeriodConditionComplexType castor = condition.getCastorObject();
        assertEquals(1.0, castor.getTimeZone());
        return PiPeriodCondition.createFromCastor(castor);
    }

    @Test
    void readsAndWritesTheFourForms() throws IOException {
        PiPeriodCondition startEnd = read("<startDate date=\"2010-01-01\" time=\"00:00:00\"/><endDate date=\"2010-02-01\" time=\"12:00:00\"/>");
        Period period = new Period(t(2010, 1, 1, 0), t(2010, 2, 1, 12));
        assertEquals(period, startEnd.getPeriod());
        assertEquals(period, writeAndRead(startEnd).getPeriod());
        // The end is inclusive: 12:00 on 1 February is inside, 13:00 is not.
        assertTrue(startEnd.contains(t(2010, 2, 1, 12)));
        assertFalse(startEnd.contains(t(2010, 2, 1, 13)));

        PiPeriodCondition after = read("<validAfterDate date=\"2010-01-01\" time=\"06:00:00\"/>");
        // An open end is shown as Long.MAX_VALUE, and further down an open start as
        // Long.MIN_VALUE.
        assertEquals(new Period(t(2010, 1, 1, 6), Long.MAX_VALUE), after.getPeriod());
        // The written castor must use the validAfterDate choice again, not a start and end pair.
        assertNotNull(after.getCastorObject().getPeriodConditionComplexTypeChoice().getValidAfterDate());
        assertEquals(after.getPeriod(), writeAndRead(after).getPeriod());
        assertTrue(after.contains(t(2100, 1, 1, 0)));
        assertFalse(after.contains(t(2010, 1, 1, 5)));

        PiPeriodCondition before = read("<validBeforeDate date=\"2010-01-01\" time=\"06:00:00\"/>");
        assertEquals(new Period(Long.MIN_VALUE, t(2010, 1, 1, 6)), before.getPeriod());
        assertNotNull(before.getCastorObject().getPeriodConditionComplexTypeChoice().getValidBeforeDate());
        assertEquals(before.getPeriod(), writeAndRead(before).getPeriod());

        PiPeriodCondition season = read("<startMonthDay>--11-01</startMonthDay><endMonthDay>--02-28</endMonthDay>");
        for (PiPeriodCondition s : new PiPeriodCondition[]{season, writeAndRead(season)}) {
            assertTrue(s.isSeason());
            Season x = s.getSeason();
            // --11-01 to --02-28 becomes start month 11, day 1, end month 2, day 28, both as read
            // and after a write.
            assertArrayEquals(new int[]{11, 1, 2, 28}, new int[]{x.getStartMonth(), x.getStartDayOfMonth(), x.getEndMonth(), x.getEndDayOfMonth()});
        }
        // over the new year, read in the file's zone
        assertTrue(season.contains(t(2011, 1, 15, 0)));
        // The start is inclusive at local midnight of 1 November, and one millisecond earlier is
        // outside.
        assertTrue(season.contains(t(2010, 11, 1, 0)));
        assertFalse(season.contains(t(2010, 11, 1, 0) - 1));
        // Mid-March is just past the end of February, and July lies in the part of the year the
        // season skips.
        assertFalse(season.contains(t(2011, 3, 15, 0)));
        assertFalse(season.contains(t(2010, 7, 1, 0)));
        // the end of the occurrence that holds the time, which started the year before for a time in January
        assertEquals(t(2011, 3, 1, 0) - 1, season.getEndTimePeriod(t(2011, 1, 15, 0)));
        // A November time and a January time fall in the same 2010-11 to 2011-02 occurrence. Both
        // give the last millisecond of 28 February, one before 1 March 2011 00:00 local.
        assertEquals(t(2011, 3, 1, 0) - 1, season.getEndTimePeriod(t(2010, 11, 15, 0)));
    }

    @Test
    void gmtWithoutTimeZoneAndUnknownFormRefused() throws IOException {
        // Removing the time zone from a valid-after condition at epoch 0 checks that reading
        // without a timeZone falls back to GMT, so the period still starts at 0.
        PeriodConditionComplexType castor = PiCastorUtils.createValidAfterPeriodConditionComplexType(0, DateUtils.GMT);
        castor.deleteTimeZone();
        assertEquals(new Period(0, Long.MAX_VALUE), PiPeriodCondition.createFromCastor(castor).getPeriod());
        // With the only choice cleared, none of the four forms is present, and createFromCastor
        // refuses it with IOException.
        castor.getPeriodConditionComplexTypeChoice().setValidAfterDate(null);
        assertThrows(IOException.class, () -> PiPeriodCondition.createFromCastor(castor));
    }

    @Test
    void overlap() {
        // jan ends at 31 January 00:00 and febToApr starts at that same instant, so sharing one
        // end point counts as overlap.
        PiPeriodCondition jan = new PiPeriodCondition(new Period(t(2010, 1, 1, 0), t(2010, 1, 31, 0)), CET);
        PiPeriodCondition febToApr = new PiPeriodCondition(new Period(t(2010, 1, 31, 0), t(2010, 4, 30, 0)), CET);
        PiPeriodCondition summer2010 = new PiPeriodCondition(new Period(t(2010, 6, 1, 0), t(2010, 8, 1, 0)), CET);
        // winter runs from 1 November to 28 February and so wraps over the new year, unlike the
        // other three seasons.
        PiPeriodCondition winter = new PiPeriodCondition(new Season("w", CET, 11, 1, 2, 28), CET);
        PiPeriodCondition december = new PiPeriodCondition(new Season("d", CET, 12, 1, 12, 31), CET);
        PiPeriodCondition summer = new PiPeriodCondition(new Season("s", CET, 6, 1, 8, 31), CET);
        PiPeriodCondition janToMar = new PiPeriodCondition(new Season("q", CET, 1, 1, 3, 31), CET);

        assertTrue(jan.isOverlap(febToApr));
        assertFalse(jan.isOverlap(summer2010));
        assertTrue(winter.isOverlap(december));
        // Seasons with no month in common do not overlap.
        assertFalse(winter.isOverlap(summer));
        // a season over the new year against one in its second part, both ways
        assertTrue(winter.isOverlap(janToMar));
        assertTrue(janToMar.isOverlap(winter));
        // A fixed period is compared with a season by month and day: febToApr in 2010 meets
        // winter's January-February part.
        assertTrue(winter.isOverlap(febToApr));
        assertTrue(jan.isOverlap(winter));
        // June to August 2010 lies outside winter, and the result is the same from either side.
        assertFalse(winter.isOverlap(summer2010));
        assertFalse(summer2010.isOverlap(winter));
    }
}

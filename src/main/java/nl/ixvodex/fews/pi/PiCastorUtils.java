/*
 * Reads PI XML into castor objects, writes castor objects back, and converts castor dates, time
 * steps, polygon points and period conditions to and from the library's types. Both public
 * unmarshal entries, from a file or from text, go through one private method that validates and
 * turns parse failures into IOException. The three write entries feed one private marshal that
 * drives castor through a JDK SAX transformer into a stream, StAX or string result. Dates are
 * written in the fixed-offset zone derived from the given zone, and every period condition records
 * that same zone beside its dates.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stream.StreamResult;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexType;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoiceSequence;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoiceSequence2;
import nl.ixvodex.fews.castor.pi.Point;
import nl.ixvodex.fews.castor.pi.PolygonShapeComplexType;
import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.types.TimeStepUnitEnumStringType;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.types.Date;
import org.exolab.castor.types.GMonthDay;
import org.exolab.castor.types.Time;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.InputSource;

/**
 * Reading and writing of PI castor objects, and conversions between castor types and the types of
 * this library.
 */
public final class PiCastorUtils {
    /**
     * Milliseconds per time step unit; both time step conversions use these, so a step read and
     * written again keeps its length.
     */
    private static final long SECOND_MILLIS = 1000L;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * A week is 604,800,000 ms.
     */
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;

    /**
     * Only static methods, so no instances are made.
     */
    private PiCastorUtils() {
    }

    /**
     * Reads and validates a PI document; a file that does not match the castor class is refused.
     */
    public static <T> T unmarshal(File file, Class<T> castorClass) throws IOException {
        // The stream is closed after parsing, also when parsing fails.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // The file's path names the document in error messages.
            return unmarshal(new InputSource(in), file.getPath(), castorClass);
        }
    }

    /**
     * @param fileName only used in error messages
     */
    public static <T> T unmarshal(String xmlText, String fileName, Class<T> castorClass) throws IOException {
        return unmarshal(new InputSource(new StringReader(xmlText)), fileName, castorClass);
    }

    public static Object createCastorFromXmlText(String xmlText, Class<?> castorClass) throws IOException {
        // "<xmlText>" stands in as the name in error messages, since text has no file.
        return unmarshal(xmlText, "<xmlText>", castorClass);
    }

    private static <T> T unmarshal(InputSource source, String fileName, Class<T> castorClass) throws IOException {
        Unmarshaller unmarshaller = new Unmarshaller(castorClass);
        // With validation on, a document missing required elements fails here instead of giving a
        // partly filled object.
        unmarshaller.setValidation(true);
        // Castor's strict order check refuses a second parameter in a group's choice; validation
        // still checks the required elements and their counts.
        unmarshaller.setProperty("org.exolab.castor.xml.lenient.sequence.order", "true");
        try {
            // Class.cast throws ClassCastException if the parsed root maps to another class than
            // castorClass.
            return castorClass.cast(unmarshaller.unmarshal(source));
        } catch (MarshalException | ValidationException e) {
            // Both castor failure kinds become one IOException naming the document, with the
            // original kept as cause, so callers handle only IOException.
            throw new IOException("Can not parse " + fileName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes castor as a whole document under rootElement in the PI namespace.
     */
    public static void marshal(File file, Object castor, String rootElement, String xsdName) throws IOException {
        // FileOutputStream replaces any existing content; the stream is closed after marshalling,
        // also on failure.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // The schema location is looked up by xsd name here, whereas getXmlText takes the
            // location itself.
            marshal(new StreamResult(out), file.getPath(), castor, rootElement, PiSchemaLocations.get(xsdName));
        }
    }

    /**
     * Writes castor as a whole document to the writer; the writer is left open.
     */
    public static void marshal(XMLStreamWriter writer, String virtualFileName, Object castor, String rootElement, String xsdName) throws IOException {
        marshal(new StAXResult(writer), virtualFileName, castor, rootElement, PiSchemaLocations.get(xsdName));
    }

    /**
     * @param schemaLocation the xsi:schemaLocation value, see {@link PiSchemaLocations#get(String)}
     * @return the document as text
     */
    public static String getXmlText(Object castor, String rootElement, String schemaLocation) throws IOException {
        // The whole document is built in memory and returned as one string.
        StringWriter writer = new StringWriter();
        marshal(new StreamResult(writer), "<xmlText>", castor, rootElement, schemaLocation);
        return writer.toString();
    }

    private static void marshal(Result result, String fileName, Object castor, String rootElement, String schemaLocation) throws IOException {
        try {
            // Marshaller(Writer) does not work on Java 17; a JDK transformer writes the SAX events instead.
            TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
            // The result must be set before the marshaller sends its first event, or the handler
            // has nowhere to write.
            handler.setResult(result);
            Marshaller marshaller = new Marshaller(handler);
            // castor's default, which this constructor does not apply: refuse an invalid object
            marshaller.setValidation(true);
            // Castor would otherwise derive the root element name from the class; the caller's
            // name is used instead.
            marshaller.setRootElement(rootElement);
            // The PI namespace becomes the default namespace, so elements are written without a
            // prefix.
            marshaller.setNamespaceMapping("", PiSchemaLocations.NAMESPACE);
            marshaller.setSchemaLocation(schemaLocation);
            marshaller.marshal(castor);
        } catch (TransformerConfigurationException | MarshalException | ValidationException e) {
            // Configuration and castor failures alike become an IOException naming the target.
            throw new IOException("Can not write " + fileName + ": " + e.getMessage(), e);
        }
    }

    public static long getDateTime(DateTimeComplexType dateTime, TimeZone timeZone) {
        // Reads the date and time elements of the complex type in timeZone.
        return getDateTime(dateTime.getDate(), dateTime.getTime(), timeZone);
    }

    /**
     * @return the date and time read in timeZone
     */
    public static long getDateTime(Date date, Time time, TimeZone timeZone) {
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        // clear() removes the current time the calendar starts with, so no stray field such as
        // milliseconds survives.
        calendar.clear();
        // The castor date splits the year into century and two-digit year, so century * 100 + year
        // restores it; castor months start at 1 and Calendar months at 0, so month 1 becomes 0.
        calendar.set(date.getCentury() * 100 + date.getYear(), date.getMonth() - 1, date.getDay(),
                time.getHour(), time.getMinute(), time.getSeconds());
        // The six-field set has no millisecond argument, so milliseconds are set separately.
        calendar.set(Calendar.MILLISECOND, time.getMilli());
        return calendar.getTimeInMillis();
    }

    /**
     * @return the date and time of time in the zone that the timeZone element states for timeZone,
     * see {@link #getCastorTimeZone(TimeZone)}
     */
    public static DateTimeComplexType createPiDateTime(long time, TimeZone timeZone) {
        // The calendar uses the zone stated in the timeZone element rather than timeZone itself,
        // so the fields below are local time at that fixed offset.
        GregorianCalendar calendar = new GregorianCalendar(getCastorTimeZone(timeZone));
        calendar.setTimeInMillis(time);

        Date date = new Date();
        int year = calendar.get(Calendar.YEAR);
        // The reverse of getDateTime: century is year / 100, the two-digit year is year % 100.
        date.setCentury((short) (year / 100));
        date.setYear((short) (year % 100));
        // Calendar's 0-based month becomes castor's 1-based month.
        date.setMonth((short) (calendar.get(Calendar.MONTH) + 1));
        date.setDay((short) calendar.get(Calendar.DAY_OF_MONTH));

        Time castorTime = new Time();
        castorTime.setHour((short) calendar.get(Calendar.HOUR_OF_DAY));
        castorTime.setMinute((short) calendar.get(Calendar.MINUTE));
        castorTime.setSecond((short) calendar.get(Calendar.SECOND));
        castorTime.setMilliSecond((short) calendar.get(Calendar.MILLISECOND));

        DateTimeComplexType res = new DateTimeComplexType();
        res.setDate(date);
        res.setTime(castorTime);
        return res;
    }

    /**
     * @return unit times multiplier divided by divider, anchored at startTime; the irregular step
     * for nonequidistant
     * @throws ValidationException when the castor object is not valid
     */
    public static TimeStep createTimeStepFromPiCastorAndStartTime(TimeStepComplexType castor, long startTime) throws ValidationException {
        // validate throws before the unit is read, so an object without a unit fails here.
        castor.validate();
        long unitMillis;
        switch (castor.getUnit().getType()) {
            case TimeStepUnitEnumStringType.SECOND_TYPE:
                unitMillis = SECOND_MILLIS;
                break;
            case TimeStepUnitEnumStringType.MINUTE_TYPE:
                unitMillis = MINUTE_MILLIS;
                break;
            case TimeStepUnitEnumStringType.HOUR_TYPE:
                unitMillis = HOUR_MILLIS;
                break;
            case TimeStepUnitEnumStringType.DAY_TYPE:
                unitMillis = DAY_MILLIS;
                break;
            case TimeStepUnitEnumStringType.WEEK_TYPE:
                unitMillis = WEEK_MILLIS;
                break;
            default:
                // Any other unit, such as nonequidistant, gives the irregular step; multiplier,
                // divider and startTime are then ignored.
                return TimeStep.IRREGULAR;
        }
        // An absent multiplier or divider counts as 1.
        int multiplier = castor.hasMultiplier() ? castor.getMultiplier() : 1;
        int divider = castor.hasDivider() ? castor.getDivider() : 1;
        // The product is formed in long before dividing, so unit minute with multiplier 15 gives
        // 900,000 ms, and unit hour with divider 4 gives 3,600,000 / 4 = 900,000 ms as well.
        return new TimeStep(unitMillis * multiplier / divider, startTime);
    }

    /**
     * @return nonequidistant for the irregular step, else the largest unit that divides the step with
     * its multiplier; a step that is no whole number of seconds gets unit second and divider 1000
     */
    public static TimeStepComplexType getPiTimeStepCastorObject(TimeStep timeStep) {
        TimeStepComplexType res = new TimeStepComplexType();
        if (!timeStep.isRegular()) {
            // An irregular step carries only the unit, no multiplier or divider.
            res.setUnit(TimeStepUnitEnumStringType.NONEQUIDISTANT);
            return res;
        }
        long stepMillis = timeStep.getStepMillis();
        // Units are tried from largest to smallest, so the largest whole unit wins. For example,
        // 172,800,000 ms is no whole number of weeks but is 2 days, and 7,200,000 ms becomes hour
        // with multiplier 2.
        if (stepMillis % WEEK_MILLIS == 0) {
            res.setUnit(TimeStepUnitEnumStringType.WEEK);
            res.setMultiplier((int) (stepMillis / WEEK_MILLIS));
        } else if (stepMillis % DAY_MILLIS == 0) {
            res.setUnit(TimeStepUnitEnumStringType.DAY);
            res.setMultiplier((int) (stepMillis / DAY_MILLIS));
        } else if (stepMillis % HOUR_MILLIS == 0) {
            res.setUnit(TimeStepUnitEnumStringType.HOUR);
            res.setMultiplier((int) (stepMillis / HOUR_MILLIS));
        } else if (stepMillis % MINUTE_MILLIS == 0) {
            res.setUnit(TimeStepUnitEnumStringType.MINUTE);
            res.setMultiplier((int) (stepMillis / MINUTE_MILLIS));
        } else if (stepMillis % SECOND_MILLIS == 0) {
            res.setUnit(TimeStepUnitEnumStringType.SECOND);
            res.setMultiplier((int) (stepMillis / SECOND_MILLIS));
        } else {
            // For example, 1,500 ms becomes unit second, multiplier 1500 and divider 1000;
            // createTimeStepFromPiCastorAndStartTime turns that back into 1000 * 1500 / 1000 =
            // 1,500 ms.
            res.setUnit(TimeStepUnitEnumStringType.SECOND);
            res.setMultiplier((int) stepMillis);
            res.setDivider((int) SECOND_MILLIS);
        }
        return res;
    }

    /**
     * @return the point elements of the shape as points in geoDatum, z 0 when absent
     */
    public static GeoMultiPoint createFromCastor(PolygonShapeComplexType castor, GeoDatum geoDatum) {
        Point[] points = castor.getPoint();
        GeoPoint[] geoPoints = new GeoPoint[points.length];
        // One geo point per point element, in document order, created in the given datum.
        for (int i = 0; i < points.length; i++) {
            geoPoints[i] = geoDatum.createXYZ(points[i].getX(), points[i].getY(), points[i].getZ());
        }
        return new GeoMultiPoint(geoPoints);
    }

    public static PeriodConditionComplexType createPeriodConditionComplexType(long startTime, long endTime, TimeZone timeZone) {
        // A bounded period: start and end date together in the sequence choice, each converted by
        // createPiDateTime in the stated zone.
        PeriodConditionComplexTypeChoiceSequence sequence = new PeriodConditionComplexTypeChoiceSequence();
        sequence.setStartDate(createPiDateTime(startTime, timeZone));
        sequence.setEndDate(createPiDateTime(endTime, timeZone));
        PeriodConditionComplexTypeChoice choice = new PeriodConditionComplexTypeChoice();
        choice.setPeriodConditionComplexTypeChoiceSequence(sequence);
        return createPeriodCondition(timeZone, choice);
    }

    public static PeriodConditionComplexType createValidAfterPeriodConditionComplexType(long startTime, TimeZone timeZone) {
        PeriodConditionComplexTypeChoice choice = new PeriodConditionComplexTypeChoice();
        // Only a lower bound is set; the choice holds no end date.
        choice.setValidAfterDate(createPiDateTime(startTime, timeZone));
        return createPeriodCondition(timeZone, choice);
    }

    public static PeriodConditionComplexType createValidBeforePeriodConditionComplexType(long endTime, TimeZone timeZone) {
        PeriodConditionComplexTypeChoice choice = new PeriodConditionComplexTypeChoice();
        // Only an upper bound is set; the choice holds no start date.
        choice.setValidBeforeDate(createPiDateTime(endTime, timeZone));
        return createPeriodCondition(timeZone, choice);
    }

    public static PeriodConditionComplexType createSeasonalPeriodConditionComplexType(TimeZone timeZone, int startMonth, int startDay,
                                                                                      int endMonth, int endDay) {
        PeriodConditionComplexTypeChoiceSequence2 sequence = new PeriodConditionComplexTypeChoiceSequence2();
        // Seasonal bounds are month and day pairs with no year or time of day, so no zone
        // conversion applies to them; the zone is still recorded on the condition.
        sequence.setStartMonthDay(new GMonthDay(startMonth, startDay));
        sequence.setEndMonthDay(new GMonthDay(endMonth, endDay));
        PeriodConditionComplexTypeChoice choice = new PeriodConditionComplexTypeChoice();
        choice.setPeriodConditionComplexTypeChoiceSequence2(sequence);
        return createPeriodCondition(timeZone, choice);
    }

    private static PeriodConditionComplexType createPeriodCondition(TimeZone timeZone, PeriodConditionComplexTypeChoice choice) {
        PeriodConditionComplexType res = new PeriodConditionComplexType();
        // Every period condition is built here, so its timeZone element is the value from which
        // getCastorTimeZone derives the zone of its dates.
        res.setTimeZone(TimeZoneUtils.getTimeZoneAsDouble(timeZone));
        res.setPeriodConditionComplexTypeChoice(choice);
        return res;
    }

    /**
     * The zone that the timeZone element states (the raw offset, no daylight saving time); the dates
     * are written in it, since a reader reads them in it.
     */
    private static TimeZone getCastorTimeZone(TimeZone timeZone) {
        // Converting to the element's number and back yields a zone with only that offset, so the
        // written dates match what the element states.
        return TimeZoneUtils.createTimeZoneFromDouble(TimeZoneUtils.getTimeZoneAsDouble(timeZone));
    }
}

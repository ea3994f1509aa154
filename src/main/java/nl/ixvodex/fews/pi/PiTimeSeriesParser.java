package nl.ixvodex.fews.pi;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.types.TimeStepUnitEnumStringType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Reads a PI TimeSeries document and reports each series to the content handler: first its header,
 * then for each event the time and value followed by applyCurrentFields. State is kept in fields,
 * so an instance parses one document at a time.
 */
public class PiTimeSeriesParser implements XmlParser<TimeSeriesContentHandler> {
    /**
     * GMT is used until a timeZone element appears, in each document. Date and time come as separate attributes,
     * e.g. date="2010-01-01" time="12:00:00".
     */
    private FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", DateUtils.GMT, Locale.US, null);
    /**
     * One list is reused for every header; the header gets an array copy, so clearing it does not
     * touch earlier headers.
     */
    private final List<String> qualifiers = new ArrayList<String>();

    /**
     * Values equal to this one are reported as NaN. Set by the missVal element of each header.
     */
    private float missingValue = Float.NaN;

    // Parse state variables
    private XMLStreamReader reader = null;
    private String virtualFileName = null;
    private TimeSeriesContentHandler contentHandler = null;

    @Override
    public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.virtualFileName = virtualFileName;
        this.contentHandler = contentHandler;
        // Reset for each document, or a timeZone from the previous one would carry over.
        fastDateFormat.setTimeZone(DateUtils.GMT);

        reader.require(XMLStreamReader.START_DOCUMENT, null, null);
        // nextTag skips whitespace and comments and throws on other text.
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, null, "TimeSeries");
        reader.nextTag();

        // The timeZone element is only accepted before the first series. Later it fails the
        // require for "series".
        parseTimeZone();
        // The loop ends at the closing TimeSeries tag.
        while (reader.getEventType() != XMLStreamReader.END_ELEMENT) {
            parseSeries();
        }

        reader.require(XMLStreamReader.END_ELEMENT, null, "TimeSeries");
        // After the root element nextTag would throw at the end of the document, so next is used.
        reader.next();
        // We require end of document to be sure we read the complete file
        reader.require(XMLStreamReader.END_DOCUMENT, null, null);
    }

    private void parseTimeZone() throws Exception {
        // Optional time zone element, an offset in hours such as 1.0 or 5.5
        if (reader.getEventType() != XMLStreamReader.START_ELEMENT) return;
        if (!TextUtils.equals(reader.getLocalName(), "timeZone")) return;

        // getElementText leaves the reader on the END_ELEMENT, which the require below checks.
        String text = reader.getElementText();
        try {
            // Fractional hours are allowed: 5.5 gives an offset of five and a half hours.
            TimeZone timeZone = TimeZoneUtils.createTimeZoneFromDouble(Double.parseDouble(text));
            fastDateFormat.setTimeZone(timeZone);
        } catch (NumberFormatException e) {
            throw new Exception("Not valid timeZone format: " + text, e);
        }

        reader.require(XMLStreamReader.END_ELEMENT, null, "timeZone");
        reader.nextTag();
    }

    private void parseSeries() throws Exception {
        reader.require(XMLStreamReader.START_ELEMENT, null, "series");
        reader.nextTag();
        parseHeader();
        // A series without events still reports its header.
        while (reader.getEventType() != XMLStreamReader.END_ELEMENT) {
            parseEvent();
        }
        reader.require(XMLStreamReader.END_ELEMENT, null, "series");
        reader.nextTag();
    }

    private void parseHeader() throws Exception {
        reader.require(XMLStreamReader.START_ELEMENT, null, "header");
        reader.nextTag();

        // A new header for each series, so a handler may keep the one it was given.
        PiTimeSeriesHeader header = new PiTimeSeriesHeader();
        // Per-header state is reset, so a qualifier or missVal of one series never applies to the
        // next.
        qualifiers.clear();
        missingValue = Float.NaN;
        TimeStepComplexType timeStep = null;
        // Long.MIN_VALUE marks that no startDate was read.
        long startTime = Long.MIN_VALUE;

        // Header elements may come in any order. A repeated single-valued element overwrites the
        // earlier one, while qualifiers accumulate.
        while (reader.getEventType() != XMLStreamReader.END_ELEMENT) {
            reader.require(XMLStreamReader.START_ELEMENT, null, null);
            String localName = reader.getLocalName();
            switch (localName) {
                case "locationId":
                    header.setLocationId(reader.getElementText());
                    break;
                case "parameterId":
                    header.setParameterId(reader.getElementText());
                    break;
                case "qualifierId":
                    qualifiers.add(reader.getElementText());
                    break;
                case "ensembleMemberIndex":
                    // The text is trimmed before parsing, so " 3 " is accepted.
                    header.setEnsembleMemberIndex(parseInt(localName, reader.getElementText()));
                    break;
                case "timeStep":
                    // timeStep must be empty; a child element fails the require below.
                    timeStep = parseTimeStep();
                    break;
                case "startDate":
                    // startDate carries only attributes. parseTime stays on the start tag, and
                    // nextTag moves to its end tag.
                    startTime = parseTime(localName);
                    reader.nextTag();
                    break;
                case "missVal":
                    missingValue = parseFloat(localName, reader.getElementText());
                    break;
                case "longName":
                    header.setLongName(reader.getElementText());
                    break;
                case "stationName":
                    header.setLocationName(reader.getElementText());
                    break;
                default: // read past the other header elements
                    // skipElement ends on the END_ELEMENT, as the require below expects.
                    skipElement();
                    break;
            }
            // Every case ends on the END_ELEMENT of the element it read.
            reader.require(XMLStreamReader.END_ELEMENT, null, localName);
            reader.nextTag();
        }

        // Checked only after the whole header is read, because of the free element order.
        if (header.getLocationId() == null)
            throw new Exception("Required header item missing: locationId in " + virtualFileName);
        if (header.getParameterId() == null)
            throw new Exception("Required header item missing: parameterId for location " + header.getLocationId() + " in " + virtualFileName);

        if (!qualifiers.isEmpty())
            header.setQualifierIds(qualifiers.toArray(new String[qualifiers.size()]));

        if (timeStep != null) {
            // A regular step is anchored at the start date, so it needs one.
            if (timeStep.getUnit() != TimeStepUnitEnumStringType.NONEQUIDISTANT && startTime == Long.MIN_VALUE)
                throw new Exception("Required header item missing: startDate for location " + header.getLocationId() + " in " + virtualFileName);
            // For a nonequidistant step startTime may still be Long.MIN_VALUE.
            header.setTimeStep(PiCastorUtils.createTimeStepFromPiCastorAndStartTime(timeStep, startTime));
        }

        // The handler gets the header before any event of the series.
        contentHandler.setNewTimeSeriesHeader(header);
        reader.require(XMLStreamReader.END_ELEMENT, null, "header");
        reader.nextTag();
    }

    /**
     * Reads the unit, multiplier and divider attributes into the castor type, so that the
     * conversion to a TimeStep is the one PiCastorUtils does for every PI document.
     */
    private TimeStepComplexType parseTimeStep() throws Exception {
        TimeStepComplexType timeStep = new TimeStepComplexType();
        String unitText = reader.getAttributeValue(null, "unit");
        if (unitText == null) throw new Exception("Attribute timeStep-unit is missing");
        try {
            timeStep.setUnit(TimeStepUnitEnumStringType.valueOf(unitText));
        } catch (IllegalArgumentException e) {
            throw new Exception("Not a valid timeStep unit: " + unitText, e);
        }
        String multiplierText = reader.getAttributeValue(null, "multiplier");
        // Multiplier and divider are optional. When absent, the castor object keeps its own
        // defaults.
        if (multiplierText != null) timeStep.setMultiplier(parseInt("timeStep-multiplier", multiplierText));
        String dividerText = reader.getAttributeValue(null, "divider");
        if (dividerText != null) timeStep.setDivider(parseInt("timeStep-divider", dividerText));
        reader.nextTag();
        return timeStep;
    }

    private void parseEvent() throws Exception {
        reader.require(XMLStreamReader.START_ELEMENT, null, "event");
        // Event times are read in the zone of the timeZone element, or GMT without one.
        long time = parseTime("event");
        String valueText = reader.getAttributeValue(null, "value");
        if (valueText == null) throw new Exception("Attribute event-value is missing");
        float value = parseFloat("event-value", valueText);

        contentHandler.setTime(time);
        // NaN never equals itself, so without a missVal nothing is replaced.
        contentHandler.setValue(value == missingValue ? Float.NaN : value);
        contentHandler.applyCurrentFields();

        // An event must be empty; text or a child element fails the require.
        reader.nextTag();
        reader.require(XMLStreamReader.END_ELEMENT, null, "event");
        reader.nextTag();
    }

    /**
     * Reads the date and time attributes of the current element. Leaves the reader on the element,
     * the caller moves on.
     */
    private long parseTime(String elementName) throws Exception {
        String dateText = reader.getAttributeValue(null, "date");
        if (dateText == null) throw new Exception("Attribute " + elementName + "-date is missing");
        String timeText = reader.getAttributeValue(null, "time");
        if (timeText == null) throw new Exception("Attribute " + elementName + "-time is missing");
        try {
            return fastDateFormat.parseToMillis(dateText, timeText);
        } catch (ParseException e) {
            throw new Exception("Not a valid date time for " + elementName + ' ' + dateText + ' ' + timeText, e);
        }
    }

    private static int parseInt(String name, String text) throws Exception {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Exception("Not a valid integer for " + name + ": " + text, e);
        }
    }

    private static float parseFloat(String name, String text) throws Exception {
        try {
            return TextUtils.parseFloat(text);
        } catch (NumberFormatException e) {
            throw new Exception("Not a valid number for " + name + ": " + text, e);
        }
    }

    /**
     * Moves from the START_ELEMENT of an element to its END_ELEMENT, past anything inside it.
     */
    private void skipElement() throws XMLStreamException {
        // Depth starts at 1 for the current start tag. The loop stops on its matching END_ELEMENT;
        // text and comments inside are passed over.
        int depth = 1;
        while (depth > 0) {
            int eventType = reader.next();
            if (eventType == XMLStreamReader.START_ELEMENT) depth++;
            else if (eventType == XMLStreamReader.END_ELEMENT) depth--;
        }
    }
}

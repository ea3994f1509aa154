/*
 * Reads a modifier import document and sends its settings, then the time series it points to, to
 * one content handler. The document's elements are read in a fixed order: an optional timeZone
 * element, then modifierId, an optional name, startTime, endTime and an optional validTime, and
 * last a file element that names a time series file. The reader, the handler and the date format's
 * time zone are held in fields, so each step starts on the tag where the step before it stopped.
 * The named time series file is opened from the virtual input directory, which must be set before
 * parsing.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class PiTimeSeriesModifierParser implements XmlParser<TimeSeriesContentHandler>, VirtualInputDirConsumer {
    /**
     * The cursor shared by every step; each private method expects it on a particular tag and
     * leaves it on a particular tag.
     */
    private XMLStreamReader reader;
    private String virtualFileName;
    private TimeSeriesContentHandler contentHandler;

    /**
     * Times are parsed in GMT unless the document's timeZone element overrides it. Date and time come as
     * separate attributes, e.g. date="2010-01-01" time="12:00:00".
     */
    private FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", DateUtils.GMT, Locale.US, null);
    /**
     * Only read when the file element is reached, where getInputStream is called on it, so it must
     * be set before parse reaches that element.
     */
    private VirtualInputDir virtualInputDir;

    public PiTimeSeriesModifierParser() {
    }

    @Override
    public void parse(final XMLStreamReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.virtualFileName = virtualFileName;
        this.contentHandler = contentHandler;
        // The format's zone is reset on each call, so a timeZone element from an earlier document
        // does not carry over to the next one.
        fastDateFormat.setTimeZone(DateUtils.GMT);
        parse();
    }

    @Override
    public void setVirtualInputDir(VirtualInputDir virtualInputDir) {
        this.virtualInputDir = virtualInputDir;

    }

    private void parseTimeZone() throws Exception {
        // This moves from the importMods start tag to its first child. When that child is not
        // timeZone, the reader is left on it, so parse can check it as metaData.
        reader.nextTag();
        if (reader.getEventType() != XMLStreamReader.START_ELEMENT)
            return;
        if (!TextUtils.equals(reader.getLocalName(), "timeZone"))
            return;
        try {
            // The text must be a plain number such as "1.0"; any other text becomes a
            // NumberFormatException and is rethrown with a clearer message.
            final double offset = Double.parseDouble(reader.getElementText());
            final TimeZone timeZoneFromDouble = TimeZoneUtils.createTimeZoneFromDouble(offset);
            fastDateFormat.setTimeZone(timeZoneFromDouble);
        } catch (NumberFormatException e) {
            throw new Exception("Not valid timeZone format", e);
        }
        reader.require(XMLStreamReader.END_ELEMENT, null, "timeZone");
        // getElementText stops on the timeZone end tag, and this moves on to the metaData start
        // tag.
        reader.nextTag();
    }

    private void parse() throws Exception {
        reader.require(XMLStreamReader.START_DOCUMENT, null, null);
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, null, "importMods");
        parseTimeZone();

        reader.require(XMLStreamReader.START_ELEMENT, null, "metaData");
        parseModifierId();
        parseModifierName();
        parseModifierStartTime();
        parseModifierEndTime();
        parseModifierValidTime();
        parseFileName();
    }

    private void parseFileName() throws XMLStreamException {
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, null, "file");
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, null, "timeSeriesFile");
        final String fileName = reader.getElementText();
        try {
            // The nested file is parsed into the same handler, after the modifier values have
            // already been set on it. An IOException is wrapped unchecked because this method
            // declares only XMLStreamException.
            IOUtils.parse(virtualInputDir.getInputStream(fileName), fileName, new PiTimeSeriesParser(), contentHandler);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void parseModifierId() throws XMLStreamException {
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, null, "modifierId");
        final String modifierId = reader.getElementText();
        contentHandler.setModifierType(modifierId);
        // getElementText leaves the reader on the modifierId end tag, and this moves to the next
        // start tag, which is either name or startTime.
        reader.nextTag();
    }

    private void parseModifierName() throws XMLStreamException {
        final String tag = reader.getLocalName();
        if (tag.equals("name")) {
            contentHandler.setModifierName(reader.getElementText());
            // This steps off the name end tag so the reader ends up on startTime.
            reader.nextTag();
        }
    }


    private void parseModifierStartTime() throws Exception {
        reader.require(XMLStreamReader.START_ELEMENT, null, "startTime");
        final String timeText = reader.getAttributeValue(null, "time");
        final String dateText = reader.getAttributeValue(null, "date");
        try {
            // For example, date="2010-01-01" time="12:00:00" are joined and read in the zone
            // currently set on the format.
            contentHandler.setModifierStartTime(fastDateFormat.parseToMillis(dateText, timeText));
        } catch (ParseException e) {
            throw new Exception("Can not parse " + dateText + ' ' + timeText);
        }
        // startTime has no children, so this lands on its end tag, and parseModifierEndTime has to
        // step once more to reach endTime.
        reader.nextTag();
    }

    private void parseModifierEndTime() throws Exception {
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, null, "endTime");
        final String timeText = reader.getAttributeValue(null, "time");
        final String dateText = reader.getAttributeValue(null, "date");
        try {
            contentHandler.setModifierEndTime(fastDateFormat.parseToMillis(dateText, timeText));
        } catch (ParseException e) {
            throw new Exception("Can not parse " + dateText + ' ' + timeText);
        }
        reader.nextTag();
    }

    private void parseModifierValidTime() throws Exception {
        reader.nextTag();
        // The reader is on the tag that follows the endTime end tag. That tag is tested by name
        // only, so a non-start tag is also accepted here.
        if (reader.getLocalName().equals("validTime")) {
            final String timeText = reader.getAttributeValue(null, "time");
            final String dateText = reader.getAttributeValue(null, "date");
            try {
                contentHandler.setModifierValidTime(fastDateFormat.parseToMillis(dateText, timeText));
            } catch (ParseException e) {
                throw new Exception("Can not parse " + dateText + ' ' + timeText);
            }
            reader.nextTag();
            // Two steps pass the validTime end tag, so both branches leave the reader one tag past
            // the last time element, where parseFileName's first nextTag expects it.
            reader.nextTag();
        } else {
            // no validTime element: the modification stays valid indefinitely
            contentHandler.setModifierValidTime(Long.MAX_VALUE);
        }
    }


}

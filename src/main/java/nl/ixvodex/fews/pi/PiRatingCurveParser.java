/*
 * Reads a PI rating curves XML document with a pull reader and streams each curve into a
 * TimeSeriesContentHandler. parse walks the root element and hands an optional timeZone element
 * and then one ratingCurve at a time to the private methods. Each curve's header is checked for
 * element order and presence against the HeaderElement enum, and then its table rows are validated
 * and buffered. For each curve the handler receives the start time, the header, the interpolation
 * method, the stage bounds and the table arrays, followed by applyCurrentFields. The header, the
 * qualifier list, the date format, the current header element and the float buffers are instance
 * fields reused for every curve, so one instance handles one parse at a time.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class PiRatingCurveParser implements XmlParser<TimeSeriesContentHandler> {
    private static final Logger log = Logger.getLogger(PiRatingCurveParser.class);

	/**
	 * Header child elements in the only order the parser accepts; detectHeaderElement compares
	 * ordinals, so reordering or inserting constants changes which documents are valid.
	 */
	private enum HeaderElement {
		locationId(F.R),
		qualifierId(F.M),
		startDate(F.R | F.A),
		endDate(F.A),
		longName,
		stationName,
		stageUnit(F.R),
		dischargeUnit(F.R),
		sourceOrganisation,
		sourceSystem,
		fileDescription,
		creationDate,
		creationTime,
		region;

		/**
		 * Bit set of F flags; for example startDate has R | A = 3, so it is required and may carry
		 * attributes.
		 */
		private final int flags;

		HeaderElement() {
			this.flags = F.N;
		}

		HeaderElement(final int flags) {
			this.flags = flags;
		}

		public boolean isRequired() {
			return (flags & F.R) != 0;
		}

		public boolean hasAttributes() {
			return (flags & F.A) != 0;
		}

		public boolean isMultipleAllowed() {
			return (flags & F.M) != 0;
		}

		/**
		 * Single-bit flags combined with |; N sets none of them.
		 */
		interface F {
			final int N = 0;
			final int A = 1; // Element with attributes
			final int R = 2; // Element that is required at its position
			final int M = 4; // Element may occur multiple times
		}
	}

	/**
	 * GMT is used until a timeZone element appears. After that, the chosen zone stays in force for
	 * all following curves in the document. parse sets GMT again for each document.
	 */
	private FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", DateUtils.GMT, Locale.US, null);
	private HeaderElement currentHeaderElement = null; // current header element name or null if none read yet
	/**
	 * Constants in declared order, indexed by ordinal to find the element that should follow the
	 * current one.
	 */
	private static final HeaderElement[] HEADER_ELEMENTS = HeaderElement.class.getEnumConstants();
	/**
	 * One header object, cleared by initHeader and refilled for each curve.
	 */
	private PiTimeSeriesHeader header = new PiTimeSeriesHeader();
	/**
	 * Collects repeated qualifierId texts, which become the header's qualifier array when the
	 * header ends.
	 */
	private List<String> qualifiers = new ArrayList<String>();
	/**
	 * Creation date and time arrive as two separate elements, so they are kept as text until the
	 * header ends and then parsed together.
	 */
	private String creationDateText = null;
	private String creationTimeText = null;

	// Parse state variables
	private XMLStreamReader reader = null;
	private String virtualFileName = null;
	private TimeSeriesContentHandler contentHandler = null;

	// Buffer for table data
	private float[] stages = new float[10];
	private float[] logScaleStageOffsets = new float[10];
	private float[] discharges = new float[10];

	@Override
	public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
		this.reader = reader;
		this.virtualFileName = virtualFileName;
		this.contentHandler = contentHandler;
		// Resets the zone so a timeZone from a previous document does not carry over.
		fastDateFormat.setTimeZone(DateUtils.GMT);

		reader.require(XMLStreamReader.START_DOCUMENT, null, null);
		reader.nextTag();
		reader.require(XMLStreamReader.START_ELEMENT, null, "RatingCurves");
		reader.nextTag();

		// Each pass consumes at most one timeZone and exactly one ratingCurve, leaving the reader
		// on the next child start tag or on the root end tag.
		while (reader.getEventType() != XMLStreamReader.END_ELEMENT) {
			// Optional time zone element
			parseTimeZone();
			// A single rating curve
			parseRatingCurve();
		}

		reader.require(XMLStreamReader.END_ELEMENT, null, "RatingCurves");
		reader.next(); // Skip end
		// We require end of document to be sure we read the complete file
		reader.require(XMLStreamReader.END_DOCUMENT, null, null);

	}

	private void parseTimeZone() throws Exception {
		// Optional time zone element
		if (reader.getEventType() != XMLStreamReader.START_ELEMENT) return;
		if (!TextUtils.equals(reader.getLocalName(), "timeZone")) return;

		try {
			// The text is a numeric offset, possibly fractional; the serializer writes it as the
			// raw offset in hours, such as 5.5. getElementText leaves the reader on the end tag,
			// which the require below checks.
			double offset = Double.parseDouble(reader.getElementText());
			TimeZone timeZoneFromDouble = TimeZoneUtils.createTimeZoneFromDouble(offset);
			fastDateFormat.setTimeZone(timeZoneFromDouble);
		} catch (NumberFormatException e) {
			throw new Exception("Not valid timeZone format", e);
		}

		reader.require(XMLStreamReader.END_ELEMENT, null, "timeZone");
		reader.nextTag();
	}

	private void parseRatingCurve() throws Exception {
		header.setLocationId(null);

		reader.require(XMLStreamReader.START_ELEMENT, null, "ratingCurve");
		reader.nextTag();
		parseHeader();
		reader.require(XMLStreamReader.START_ELEMENT, null, null);
		// After the header the reader must be on a start tag. Only "table" is parsed and
		// "correction" and "power" are refused; any other name leaves the reader on that start
		// tag, so the ratingCurve end check below throws.
		String choice = reader.getLocalName();
		if (TextUtils.equals(choice, "correction")) {
			throw new UnsupportedOperationException("Correction not supported by PiRatingCurveParser");
		} else if (TextUtils.equals(choice, "table")) {
			parseTable();
		} else if (TextUtils.equals(choice, "power")) {
			throw new UnsupportedOperationException("ratingCurveEquation not supported by PiRatingCurveParser");
		}
		reader.require(XMLStreamReader.END_ELEMENT, null, "ratingCurve");
		reader.nextTag();

		// A rating curve is parsed
		contentHandler.applyCurrentFields();
	}

	private void parseHeader() throws Exception {
		reader.require(XMLStreamReader.START_ELEMENT, null, "header");
		// The header element itself may not carry attributes, only some of its children.
		if (reader.getAttributeCount() > 0)
			throw new Exception("Attributes are not allowed for header element ");
		reader.nextTag();

		// Clears the previous curve's state before the first element is checked.
		initHeader();

		// At least one child is read; an empty header reaches detectHeaderElement on the end tag
		// and throws there.
		do {
			detectHeaderElement();
			parseHeaderElement();
		} while (reader.getEventType() != XMLStreamReader.END_ELEMENT);

		// Set qualifiers
		if (!qualifiers.isEmpty())
			header.setQualifierIds(qualifiers.toArray(new String[qualifiers.size()]));

		// Translate creation date and time
		if (creationDateText != null) {
			// initHeader defaults creationTimeText to "00:00:00", so a creationDate without
			// creationTime is parsed as midnight in the current zone.
			try {
				long creationTime = fastDateFormat.parseToMillis(creationDateText, creationTimeText);
				header.setCreationTime(creationTime);
			} catch (ParseException e) {
				throw new Exception("Can not parse creation date/time " + creationDateText + ' ' + creationTimeText);
			}
		}

		// Sent only after all header elements are read; startDate has already reached the handler
		// through setTime.
		contentHandler.setNewTimeSeriesHeader(header);
		reader.require(XMLStreamReader.END_ELEMENT, null, "header");
		reader.nextTag();
	}

	private void parseHeaderElement() throws Exception {
		// Each text case uses getElementText, which leaves the reader on the element's end tag;
		// parseTime reaches the same position for the date elements by calling nextTag.
		switch (currentHeaderElement) {
			case locationId:
				header.setLocationId(reader.getElementText());
				break;
			case qualifierId:
				qualifiers.add(reader.getElementText());
				break;
			case startDate:
				contentHandler.setTime(parseTime());
				break;
			case endDate:
				// endDate is required to be well formed but is only logged; it is not passed to
				// the handler.
				long endTime = parseTime();
				if (log.isDebugEnabled()) log.debug("end time " + new Date(endTime));
				break;
			case longName:
				header.setLongName(reader.getElementText());
				break;
			case stationName:
				header.setLocationName(reader.getElementText());
				break;
			case stageUnit:
				header.setRatingCurveStageUnit(reader.getElementText());
				break;
			case dischargeUnit:
				header.setRatingCurveDischargeUnit(reader.getElementText());
				break;
			case sourceOrganisation:
				header.setSourceOrganisation(reader.getElementText());
				break;
			case sourceSystem:
				header.setSourceSystem(reader.getElementText());
				break;
			case fileDescription:
				header.setFileDescription(reader.getElementText());
				break;
			case creationDate:
				creationDateText = reader.getElementText();
				break;
			case creationTime:
				creationTimeText = reader.getElementText();
				break;
			case region:
				header.setRegion(reader.getElementText());
				break;
			default: // don't care
				break;
		}
		// Confirms the element closed without nested content before moving to the next sibling.
		reader.require(XMLStreamReader.END_ELEMENT, null, currentHeaderElement.name());
		reader.nextTag();
	}

	private void initHeader() {
		header.clear();
		header.setFileDescription(virtualFileName);
		currentHeaderElement = null;
		creationDateText = null;
		// Used when creationDate appears without creationTime.
		creationTimeText = "00:00:00";
		qualifiers.clear();
	}

	private void detectHeaderElement() throws Exception {
		if (reader.getEventType() != XMLStreamReader.START_ELEMENT) throw new Exception("header element expected");
		String localName = reader.getLocalName();
		HeaderElement element;
		try {
			// valueOf throws IllegalArgumentException for a name that is not a constant; it is
			// caught below and reported with the element name.
			element = Enum.valueOf(HeaderElement.class, localName);
			assert element != null;
		}
		catch (Exception e) {
			throw new Exception("Unknown header element: " + localName);
		}
		// Return if this a repetition of multiple times allowed element
		if (currentHeaderElement == element && currentHeaderElement.isMultipleAllowed()) return;

		// Validate element
		if (currentHeaderElement != null && element.ordinal() < currentHeaderElement.ordinal()) throw new Exception("Header elements in wrong order: " + localName);
		if (currentHeaderElement == element) throw new Exception("Duplicate header element: " + localName);
		if (reader.getAttributeCount() > 0 && !element.hasAttributes()) throw new Exception("Attributes are not allowed for header element " + localName);
		// Only the constant directly after the current one is tested for being required. With
		// current null the next is locationId, so every header must start with it; after
		// locationId the next is qualifierId, which is optional, so startDate may follow; after
		// qualifierId the next is startDate, which is required.
		int nextOrdinal = currentHeaderElement == null ? 0 : currentHeaderElement.ordinal() + 1;
		// Holds because any element after region already failed the order or duplicate check
		// above.
		assert nextOrdinal < HEADER_ELEMENTS.length;
		HeaderElement nextHeaderElement = HEADER_ELEMENTS[nextOrdinal];
		if (nextHeaderElement.isRequired() && nextHeaderElement != element)
			throw new Exception("Required header item missing: " + nextHeaderElement);

		currentHeaderElement = element;
	}

	private void parseTable() throws Exception {
		// Read table data
		reader.require(XMLStreamReader.START_ELEMENT, null, "table");
		reader.nextTag();
		int size = 0;
		reader.require(XMLStreamReader.START_ELEMENT, null, "interpolationMethod");
		String interpolationMethodName = reader.getElementText();
		RatingCurveInterpolationMethod interpolationMethod = RatingCurveInterpolationMethod.get(interpolationMethodName);
		if (interpolationMethod == null)
			throw new Exception("Unknown interpolation method " + interpolationMethodName);
		contentHandler.setRatingCurveInterpolationMethod(interpolationMethod);
		reader.require(XMLStreamReader.END_ELEMENT, null, "interpolationMethod");
		reader.nextTag();
		reader.require(XMLStreamReader.START_ELEMENT, null, "minStage");
		float minStage = TextUtils.parseFloat(reader.getElementText());
		contentHandler.setRatingCurveMinStageValue(minStage);
		reader.require(XMLStreamReader.END_ELEMENT, null, "minStage");
		reader.nextTag();
		reader.require(XMLStreamReader.START_ELEMENT, null, "maxStage");
		String text = reader.getElementText();
		// The maxStage text "INF" becomes positive infinity, matching how the serializer writes
		// it.
		float maxStage = text.equals("INF") ? Float.POSITIVE_INFINITY : TextUtils.parseFloat(text);
		contentHandler.setRatingCurveMaxStageValue(maxStage);
		reader.require(XMLStreamReader.END_ELEMENT, null, "maxStage");
		reader.nextTag();

		float defaultStageOffset = Float.NaN;
		// Starting at negative infinity lets the first row pass the strict ascending checks for
		// any finite value.
		float stage = Float.NEGATIVE_INFINITY; // Remember last stage for ascending validation
		float discharge = Float.NEGATIVE_INFINITY; // Remember last discharge for ascending validation
		// Declared outside the row loop, so a row without the attribute keeps the previous row's
		// offset; it stays NaN until some row gives one.
		float logScaleStageOffset = Float.NaN;
		while (reader.getEventType() != XMLStreamReader.END_ELEMENT) {
			// Read stage, discharge and optional log scale drawing stage offset
			reader.require(XMLStreamReader.START_ELEMENT, null, "row");
			float newStage = Float.NaN;
			float newDischarge = Float.NaN;

			// Row attributes in any order; a name other than stage, discharge or
			// logScaleStageOffset is rejected.
			for (int i = 0, n = reader.getAttributeCount(); i < n; i++) {
				String attributeName = reader.getAttributeName(i).getLocalPart();
				if (TextUtils.equals(attributeName, "stage"))
					newStage = TextUtils.parseFloat(reader.getAttributeValue(i));
				else if (TextUtils.equals(attributeName, "discharge"))
					newDischarge = TextUtils.parseFloat(reader.getAttributeValue(i));
				else if (TextUtils.equals(attributeName, "logScaleStageOffset"))
					logScaleStageOffset = TextUtils.parseFloat(reader.getAttributeValue(i));
				else throw new IOException("Unknown attribute " + attributeName + " in ratingCurveTableRecord");
			}
			if (Float.isNaN(newStage))
				throw new IOException("Required stage attribute missing in ratingCurveTableRecord");
			if (Float.isNaN(newDischarge))
				throw new IOException("Required discharge attribute missing in ratingCurveTableRecord");

			// Validate stage and discharge ascending
			if (newStage <= stage)
				throw new IOException("Stages in rating curve table should be ascending (" + newStage + " <= " + stage + ')');
			if (newDischarge <= discharge)
				throw new IOException("Discharges in rating curve table should be ascending (" + newDischarge + " <= " + discharge + ')');

			// Comparisons with NaN are false, so these checks pass while no offset has been given.
			if (logScaleStageOffset > newStage)
				throw new IOException("LogScaleStageOffset (" + logScaleStageOffset + ") should be lower than stage (" + newStage + ')');
			if (logScaleStageOffset == newStage) {
				// Stage offset equal to stage is tolerated by lowering it slightly
				log.debug("Stage offset lowered with 0.01 " + header.getRatingCurveStageUnit() + ", stage offset should be lower than stage and not equal to stage\n" + header);
				// For example a stage of 2.0 with an offset of 2.0 stores about 1.99.
				logScaleStageOffset -= 0.01f;
			}

			// Add new stage and discharge
			if (size >= stages.length) {
				stages = FloatArrayUtils.ensureCapacity(stages, size + 1);
				discharges = FloatArrayUtils.ensureCapacity(discharges, size + 1);
				logScaleStageOffsets = FloatArrayUtils.ensureCapacity(logScaleStageOffsets, size + 1);
			}
			stages[size] = newStage;
			discharges[size] = newDischarge;

			if (Float.isNaN(logScaleStageOffset)) {
				if (size == 0) {
					// Save default stage offset for the rest of the ratingcurve
					float correctedMinStage = newDischarge == 0 ? Math.max(minStage, newStage) : minStage;
					defaultStageOffset = newStage > 0 && correctedMinStage > 0 ? 0 :  Math.min(correctedMinStage, newStage) - 0.01f;
					logScaleStageOffsets[size] = defaultStageOffset;
				} else {
					// For later rows, while no offset has been given, a positive stage gets 0 and
					// any other stage gets the first row's default.
					logScaleStageOffsets[size] = newStage > 0 ? 0 : defaultStageOffset; // use 0 instead of Nan
				}
			} else {
				logScaleStageOffsets[size] = logScaleStageOffset;
			}
			stage = newStage;
			discharge = newDischarge;
			size++;

			// Move past the end of the row element to the next element
			reader.nextTag();
			reader.nextTag();
		}

		if (size < 2)
			throw new Exception("rating curve tables should at least contain two rows");

		reader.require(XMLStreamReader.END_ELEMENT, null, "table");
		reader.nextTag();


		contentHandler.setRatingCurveStageValues(FloatArrayUtils.copyOfRange(stages, 0, size));
		contentHandler.setRatingCurveDischargeValues(FloatArrayUtils.copyOfRange(discharges, 0, size));
		// Offsets are sent only if some row had the attribute, because the carried value is then
		// not NaN; otherwise the handler gets null and the computed defaults are dropped.
		contentHandler.setRatingCurveLogScaleStraightLineStageOffsets(Float.isNaN(logScaleStageOffset) ? null : FloatArrayUtils.copyOfRange(logScaleStageOffsets, 0, size));
	}

	private long parseTime() throws Exception {
		// Attributes are looked up with a null namespace, so any namespace matches.
		String dateText = reader.getAttributeValue(null, "date");
		if (dateText == null) throw new Exception("Attribute " + currentHeaderElement + "-date is missing");
		String timeText = reader.getAttributeValue(null, "time");
		if (timeText == null) throw new Exception("Attribute " + currentHeaderElement + "-time is missing");
		long time;
		try {
			time = fastDateFormat.parseToMillis(dateText, timeText);
		} catch (ParseException e) {
			throw new Exception("Not a valid data time for " + currentHeaderElement + ' ' + dateText + ' ' + timeText, e);
		}
		// Moves from the date element's start tag to its end tag, where parseHeaderElement checks
		// the name.
		reader.nextTag();
		return time;
	}

}

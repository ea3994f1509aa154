/*
 * Writes the content's rating curves as a PI RatingCurves XML document, in the header order and
 * table layout that PiRatingCurveParser reads. serialize sets up date and time formats in the
 * content's default zone and writes the root and one timeZone element. It then walks each time
 * series and writes one ratingCurve per time that has a value, with the next such time as that
 * curve's end. writeRatingCurve reads from whatever time index the content currently points to, so
 * serialize positions the index before each call. Formatted date and time strings are cached per
 * slot and reused while the time stays the same.
 */
package nl.ixvodex.fews.pi;

import java.util.Arrays;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class PiRatingCurveSerializer implements XmlSerializer<TimeSeriesContent> {

	private TimeSeriesContent content = null;
	private XMLStreamWriter writer = null;
	private String virtualFileName = null;

	/**
	 * Date and time string cache. Slot 0 is for startDate, 1 for endDate, 3 for creationDate.
	 * serialize empties it with Long.MIN_VALUE, a time that is never written.
	 */
	private long[] cachedTimes = new long[4];
	private String[] cachedDateStrings = new String[4];
	private String[] cachedTimeStrings = new String[4];
	/**
	 * Long.MAX_VALUE marks a curve with no later curve, and writePeriod then omits endDate.
	 */
	private long ratingCurveEndTime = Long.MAX_VALUE;

	private FastDateFormat dateFormat = null;
	private FastDateFormat timeFormat = null;

	/**
	 * Scratch buffer reused by format for every number.
	 */
	private char[] charBuffer = new char[20];

	@Override
	public void serialize(TimeSeriesContent content, XMLStreamWriter writer, String virtualFileName) throws Exception {
		this.content = content;
		this.writer = writer;
		this.virtualFileName = virtualFileName;

		// Both formats use the content's default zone, the same zone stated in the timeZone
		// element written below.
		dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", content.getDefaultTimeZone(), Locale.US, dateFormat);
		timeFormat = FastDateFormat.getInstance("HH:mm:ss", content.getDefaultTimeZone(), Locale.US, timeFormat);
		// Done on every call, so strings cached from an earlier document with other formats are
		// not reused.
		Arrays.fill(cachedTimes, Long.MIN_VALUE);

		writer.writeStartDocument();
		writer.writeStartElement("RatingCurves");
		writer.setDefaultNamespace("http://www.ixvodex.nl/fews/PI");
		writer.writeNamespace("", "http://www.ixvodex.nl/fews/PI");
		writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.writeAttribute("xsi:schemaLocation", PiSchemaLocations.get("pi_ratingcurves.xsd"));

		// Always write a time zone
		writeElement("timeZone", String.valueOf(content.getDefaultTimeZone().getRawOffset() / 3600000.));

		// Run through all time series
		for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
			content.setTimeSeriesIndex(i);

			// A curve is written only once the next available time is known, because that time is
			// its endDate.
			int timeIndex = -1; // Index of last available value

			for (int j = 0, m = content.getContentTimeCount(); j < m; j++) {
				content.setContentTimeIndex(j);
				if (content.isValueMissing()) continue;

				// For example, with values at t0 and t2 and t1 missing, reaching j = 2 writes the
				// t0 curve with endDate t2, and the block after the loop writes t2 without
				// endDate.
				if (timeIndex != -1) {
					// Write available rating curve starting at timeIndex
					ratingCurveEndTime = content.getTime();
					// The loop sets index j + 1 on its next pass, so moving back here does not
					// disturb the iteration.
					content.setContentTimeIndex(timeIndex);

					writeRatingCurve();
				}
				timeIndex = j;
			}
			if (timeIndex != -1) {
				// Write last rating curve, without end time
				ratingCurveEndTime = Long.MAX_VALUE;
				content.setContentTimeIndex(timeIndex);
				if (!content.isValueMissing())
					writeRatingCurve();
			}
		}
		writer.writeEndElement();
	}

	private void writeRatingCurve() throws Exception {
		writer.writeStartElement("ratingCurve");
		writeHeader();
		writeTable();
		writer.writeEndElement(); // ratingCurve
	}

	private void writeHeader() throws Exception {
		TimeSeriesHeader header = content.getTimeSeriesHeader();
		// A header of another type is paired with a fresh PiTimeSeriesHeader, which supplies the
		// PI-only fields.
		PiTimeSeriesHeader piHeader = header instanceof PiTimeSeriesHeader ? (PiTimeSeriesHeader)header : new PiTimeSeriesHeader();

		writer.writeStartElement("header");
		// The parser requires locationId, so "unknown" is written when none is set.
		writeElement("locationId", header.getLocationId() == null ? "unknown" : header.getLocationId());
		for (int i = 0, n = header.getQualifierCount(); i < n; i++)
			writeElement("qualifierId", header.getQualifierId(i));
		// Written here so startDate and endDate follow the qualifierIds, as the parser's order
		// requires.
		writePeriod();
		writeOptionalElement("longName", piHeader.getLongName());
		writeOptionalElement("stationName", header.getLocationName());
		writeElement("stageUnit", header.getRatingCurveStageUnit());
		writeElement("dischargeUnit", header.getRatingCurveDischargeUnit());
		writeOptionalElement("sourceOrganisation", piHeader.getSourceOrganisation());
		writeOptionalElement("sourceSystem", piHeader.getSourceSystem());
		writeOptionalElement("fileDescription", piHeader.getFileDescription());

		// Long.MIN_VALUE means no creation time; cache slot 3 holds its strings.
		if (header.getCreationTime() != Long.MIN_VALUE) {
			updateDateTimeStringCache(header.getCreationTime(), 3);
			writeElement("creationDate", cachedDateStrings[3]);
			writeElement("creationTime", cachedTimeStrings[3]);
		}
		writeOptionalElement("region", piHeader.getRegion());

		writer.writeEndElement();
	}

	private void writeTable() throws Exception {
		writer.writeStartElement("table");

		writeElement("interpolationMethod", content.getRatingCurveTableInterpolationMethod().getName());
		writeElement("minStage", format(content.getRatingCurveTableMinStage()));
		writeElement("maxStage", format(content.getRatingCurveTableMaxStage()));

		int rowCount = content.getRatingCurveTableRowCount();
		float[] stages = new float[rowCount];
		float[] discharges = new float[rowCount];
		float[] stageOffsets = new float[rowCount];
		content.readRatingCurveTableStageValues(stages);
		content.readRatingCurveTableDischargeValues(discharges);
		content.readRatingCurveTableLogScaleStageOffsetValues(stageOffsets);

		// Starts at 0, so zero offsets are never written, and a written value is one the parser
		// carries to later rows. For example, offsets 0, 0, -1, -1 give the attribute only on row
		// 3.
		float stageOffset = 0;
		for (int i = 0; i < rowCount; i++) {
			writer.writeEmptyElement("row");
			writer.writeAttribute("stage", format(stages[i]));
			writer.writeAttribute("discharge", format(discharges[i]));
			float newStageOffset = stageOffsets[i];
			if (newStageOffset != stageOffset) {
				writer.writeAttribute("logScaleStageOffset", format(stageOffsets[i]));
				stageOffset = newStageOffset;
			}
		}
		writer.writeEndElement();
	}

	private void writePeriod() throws XMLStreamException {
		long time = content.getTime();
		writeTime("startDate", time, 0);
		if (ratingCurveEndTime != Long.MAX_VALUE)
			writeTime("endDate", ratingCurveEndTime, 1);
	}

	private void writeTime(String name, long time, int cacheIndex) throws XMLStreamException {
		// Long.MIN_VALUE means no time, so no element is written.
		if (time == Long.MIN_VALUE) return;
		writer.writeEmptyElement(name);
		updateDateTimeStringCache(time, cacheIndex);
		writer.writeAttribute("date", cachedDateStrings[cacheIndex]);
		writer.writeAttribute("time", cachedTimeStrings[cacheIndex]);
	}

	private void updateDateTimeStringCache(long time, int cacheIndex) {
		// Skips reformatting when the slot already holds this time.
		if (cachedTimes[cacheIndex] == time) return;
		cachedTimes[cacheIndex] = time;
		cachedDateStrings[cacheIndex] = dateFormat.format(time);
		cachedTimeStrings[cacheIndex] = timeFormat.format(time);
	}

	private void writeOptionalElement(String elementName, String s) throws XMLStreamException {
		if (s == null) return;
		// Blank strings are dropped just like null.
		if (s.trim().length() == 0) return;
		writeElement(elementName, s);
	}

	private void writeElement(String name, String value) throws XMLStreamException {
		writer.writeStartElement(name);
		writer.writeCharacters(value);
		writer.writeEndElement();
	}

	private String format(float value) {
		// Infinities are written as INF and -INF; the parser turns "INF" into positive infinity
		// for maxStage.
		if (value == Float.NEGATIVE_INFINITY)
			return "-INF";
		if (value == Float.POSITIVE_INFINITY)
			return "INF";
		return TextUtils.format(value, '.', 0, 6, charBuffer);
	}

}

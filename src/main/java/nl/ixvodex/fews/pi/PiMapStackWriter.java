/*
 * Collects map stack entries in a MapStacksComplexType and marshals them as a MapStacks XML
 * document on close; nothing is written before then. It either opens its own file stream or writes
 * to a given XMLStreamWriter, and only the file constructors own a stream that close must close.
 * addMap turns a header, a period and times into an entry and completes the file name pattern.
 * setGeoDatum and setTimeZone fix document-wide values, and close applies them at write time.
 * close must follow all addMap calls.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.fews.castor.pi.Ascii;
import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.FileComplexType;
import nl.ixvodex.fews.castor.pi.MapStackComplexType;
import nl.ixvodex.fews.castor.pi.MapStacksComplexType;
import nl.ixvodex.fews.castor.pi.Pcrgrid;
import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.Usgs;
import nl.ixvodex.fews.castor.pi.types.TimeStepUnitEnumStringType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class PiMapStackWriter implements Closeable
{
  private MapStacksComplexType mapStacksComplexType;
  private final XMLStreamWriter writer;
  private final String virtualFileName;
  private final BufferedOutputStream outputStream;
  /**
   * Fallback datum written when no geodatum was set.
   */
  private GeoDatum refGeoDatum = GeoDatum.ORDINANCE_SURVEY_GREAT_BRITAIN_1936;
  private GeoDatum geoDatum;
  private TimeZone timeZone = DateUtils.GMT; // default is GMT

  public PiMapStackWriter(String path) throws FileNotFoundException
  {
    this(new File(path));
  }

  public PiMapStackWriter(File file) throws FileNotFoundException
  {
    outputStream = new BufferedOutputStream(new FileOutputStream(file));
    virtualFileName = file.getPath();
    try {
      writer = XmlUtils.createStreamWriter(outputStream, virtualFileName);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    mapStacksComplexType = new MapStacksComplexType();
    geoDatum = null;
  }

  public PiMapStackWriter(XMLStreamWriter writer, String virtualFileName) throws FileNotFoundException
  {
    this.virtualFileName = virtualFileName;
    this.writer = writer;
    this.outputStream = null;
    mapStacksComplexType = new MapStacksComplexType();
    geoDatum = null;
  }

  public void setGeoDatum(GeoDatum geoDatum) throws IOException
  {
    if (geoDatum == null)
      return;
    // The first non-null datum is kept; an equal one later is accepted and a different one throws.
    // A null argument is ignored, so callers without geometry never clear it.
    if (this.geoDatum == null) {
      this.geoDatum = geoDatum;
    }
    else if (!this.geoDatum.equals(geoDatum)) {
      throw new IOException("Cannot change the GoeDatumType in PiMaptStackWrite; existing type is " + this.geoDatum.getName());
    }
  }

  public void setTimeZone(TimeZone timeZone)
  {
    // null is ignored; only set a valid timezone
    if (timeZone != null)
      this.timeZone = timeZone;
  }
  
  /**
   * Adds a map to the {@code MapStacks} document.
   *
   * @param mapFile         the file name of the map.
   * @param fileType        the type of the map file.
   * @param timeSeriesHeader the time series header
   * @param period          period of the map stack.
   * @param times           the times of the map file.
   */
  public void addMap(String mapFile, PiMapStackType fileType, TimeSeriesHeader timeSeriesHeader,
    Period period, long[] times) throws IOException
  {
    if (mapFile == null)
      throw new NullPointerException("Argument 'mapFile' missing");

    // This suffixing matches the serializer's. Names that already contain '?' or have an extension
    // pass through unchanged.
    if (fileType == PiMapStackType.ASCII && mapFile.indexOf('?') == -1)
      mapFile += "????.???";

    if (fileType == PiMapStackType.PCRGRID && mapFile.indexOf('?') == -1)
      mapFile += ".???";

    if (fileType == PiMapStackType.USGS && FileUtils.getFileExt(mapFile) == null)
      mapFile += ".bil";

    MapStackComplexType castorMapStack = new MapStackComplexType();
    // A missing location or parameter id is written as "unknown" instead of failing.
    castorMapStack.setLocationId(timeSeriesHeader.getLocationId() == null ? "unknown" : timeSeriesHeader.getLocationId());
    castorMapStack.setParameterId(timeSeriesHeader.getParameterId() == null ? "unknown" : timeSeriesHeader.getParameterId());
    TimeStepComplexType castorPiTimeStep = PiCastorUtils.getPiTimeStepCastorObject(timeSeriesHeader.getTimeStep());

    // Equidistant steps without a multiplier get 1, so the entry always states one.
    if (castorPiTimeStep.getUnit() != TimeStepUnitEnumStringType.NONEQUIDISTANT && !castorPiTimeStep.hasMultiplier())
      castorPiTimeStep.setMultiplier(1);

    castorMapStack.setTimeStep(castorPiTimeStep);
    // The dates use the time zone current at this call. A later setTimeZone changes only later
    // entries and the zone close writes for the whole document.
    castorMapStack.setStartDate(PiCastorUtils.createPiDateTime(period.getStartTime(), timeZone));
    castorMapStack.setEndDate(PiCastorUtils.createPiDateTime(period.getEndTime(), timeZone));
    castorMapStack.setFile(getFileComplexType(fileType, mapFile));

    // Explicit events are written only for non-equidistant steps, one per given time. Otherwise
    // the times array is not read.
    if (castorPiTimeStep.getUnit() == TimeStepUnitEnumStringType.NONEQUIDISTANT) {
      DateTimeComplexType[] dateTimeComplexTypes = new DateTimeComplexType[times.length];
      for (int i = 0; i < dateTimeComplexTypes.length; i++)
          dateTimeComplexTypes[i] = PiCastorUtils.createPiDateTime(times[i], timeZone);

      castorMapStack.setEvent(dateTimeComplexTypes);
    }
    mapStacksComplexType.addMapStack(castorMapStack);
  }

  /**
   * Returns the file complex type for castor to create the xml file.
   *
   * @param fileType the type of the file.
   * @param fileName the file name.
   * @return the created file complex type for castor.
   */
  private static FileComplexType getFileComplexType(PiMapStackType fileType, String fileName)
  {
    FileComplexType fileComplexType = new FileComplexType();

    if (fileType == PiMapStackType.ASCII) {
      File file = new File(fileName);
      Ascii ascii = new Ascii();
      // Only the last name element is kept, so directories in the path are dropped from the entry.
      ascii.setFile(file.getName());
      fileComplexType.setAscii(ascii);
    }
    else if (fileType == PiMapStackType.PCRGRID) {
      File file = new File(fileName);
      Pcrgrid pcrgrid = new Pcrgrid();
      pcrgrid.setFile(file.getName());
      fileComplexType.setPcrgrid(pcrgrid);
    }
    else if (fileType == PiMapStackType.USGS) {
      Usgs usgs = new Usgs();
      usgs.setFile(new File(fileName).getName());
      // The header name is built from the same path with extension hdr, again without directories.
      usgs.setHeader(new File(FileUtils.getPathWithOtherExtension(fileName, "hdr")).getName());
      fileComplexType.setUsgs(usgs);
    }

    return fileComplexType;
  }

  public void close() throws IOException
  {
    try {
      // The datum and time zone are set here so that any setGeoDatum or setTimeZone call before
      // close takes effect.
      mapStacksComplexType.setGeoDatum(getGeoDatum().getName());
      mapStacksComplexType.setTimeZone(TimeZoneUtils.getTimeZoneAsDouble(timeZone));

      // An empty document is refused; the finally block still closes an owned stream.
      if (mapStacksComplexType.getMapStackCount() == 0)
        throw new IOException("At least one map stack should be added " + virtualFileName);

      // write mapStacks document to the xml writer using castor.
      try {
        PiCastorUtils.marshal(writer, virtualFileName, mapStacksComplexType, "MapStacks", "pi_mapstacks.xsd");
        // The XML writer is closed only after marshalling succeeds, while an owned output stream
        // is closed in all cases.
        writer.close();
      }
      catch (XMLStreamException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
    finally {
    if (outputStream != null)
      outputStream.close();
    }
  }

  @Override
  public String toString()
  {
    return mapStacksComplexType.toString();
  }

  /**
   * Returns the set datum, or the fallback when none was set.
   */
  private GeoDatum getGeoDatum()
  {
    if (geoDatum != null)
      return geoDatum;
    else
      return refGeoDatum;
  }
}

/*
 * Writes time series content as a map stack: an XML index document written through
 * PiMapStackWriter, plus grid files in the ASCII, PCRaster or BIL format chosen at construction.
 * serialize first requires at least one content time. It then finds the single geodatum of all
 * geometries and the ordered set of location ids. For each location it resolves a grid file name,
 * adds a map entry and writes the grid files. The content object acts as a shared cursor: the
 * helpers move its time series and content time indexes, so each step sets the indexes it reads
 * just before reading them.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

public class PiMapStackSerializer implements XmlSerializer<TimeSeriesContent>, VirtualOutputDirConsumer
{
  private static final Logger log = Logger.getLogger(PiMapStackSerializer.class);

  /**
   * Optional map from location id to grid base name. When it is null, the location id itself is
   * the base name. When it is set, a location missing from it is skipped with a warning.
   */
  private Map<String, String> locationGridFileNames = null;
  /**
   * Insertion order and duplicate removal give one map entry per location, in the order the series
   * first name it. detectLocationsId refills it on every serialize call.
   */
  private Set<String> locationsIds = new LinkedHashSet<String>();
  private VirtualOutputDir virtualOutputDir = null;
  private PiMapStackType gridFormatType = null;
  private TimeSeriesContent content = null;
  /**
   * Decimal places and bit count are passed only to the BIL serializer.
   */
  private int nrOfDecimals = 0;
  private int nrOfBits = 0;
  private PiMapStackWriter mapStackWriter = null;
  private GeoDatum geoDatum = null;
  /**
   * Only the ASCII writer reads this flag.
   */
  private boolean useCornerCoordinate = false;

  public PiMapStackSerializer(PiMapStackType gridFormatType)
  {
    this.gridFormatType = gridFormatType;
  }

  @Override
  public void serialize(TimeSeriesContent content, XMLStreamWriter writer, String virtualFileName) throws Exception
  {
    this.content = content;
    // The count is read at whatever time series index the content currently has.
    if (content.getContentTimeCount() == 0)
      throw new Exception("At least one grid is required to write a map stack");

    detectGeodatum();
    detectLocationsId();
    // The writer is created per call. If no geometry was found, geoDatum stays null and
    // setGeoDatum ignores it.
    mapStackWriter = new PiMapStackWriter(writer, virtualFileName);
    mapStackWriter.setGeoDatum(geoDatum);
    mapStackWriter.setTimeZone(content.getDefaultTimeZone());

    try {
      for (String locationId : locationsIds)
        writeGrid(locationId);
    }
    finally {
      // Closing writes the XML document. It throws when no map was added, for example when every
      // location was skipped.
      mapStackWriter.close();
    }
  }

  private void writeGrid(String locationId) throws Exception
  {
    String gridName = locationGridFileNames == null ? locationId : locationGridFileNames.get(locationId);
    if (gridName == null) {
      log.warn("Could not find grid name for location: " + locationId);
      return;
    }

    // A location may hold several series only when they are ensemble members of one parameter,
    // qualifier and time step; otherwise the whole location is skipped.
    if (!onlyEnsembleMemberIndexDiffers(locationId)) {
      log.error("Only multiple ensemble members are allowed per location, not multiple parameters, qualifiers or time step: " + locationId);
      return;
    }

    // When the name has no '?', a wildcard pattern is appended; "rain" becomes "rain????.???",
    // which replacePattern fills per time index. Since the name now contains '?' or an extension,
    // addMap leaves it unchanged.
    if (gridFormatType == PiMapStackType.ASCII && gridName.indexOf('?') == -1)
      gridName += "????.???";

    if (gridFormatType == PiMapStackType.PCRGRID && gridName.indexOf('?') == -1)
      gridName += ".???";

    if (gridFormatType == PiMapStackType.USGS && FileUtils.getFileExt(gridName) == null)
      gridName += ".bil";

    // A match always exists because locationsIds was collected from this same content. The index
    // is that of the first series with the location.
    int timeSeriesIndex = getTimeSeriesIndex(locationId);

    // The header must be read at this series before getPeriod and getTimes move the indexes while
    // addMap's arguments are evaluated.
    content.setTimeSeriesIndex(timeSeriesIndex);
    TimeSeriesHeader firstHeader = content.getTimeSeriesHeader();
    mapStackWriter.setTimeZone(content.getDefaultTimeZone());
    mapStackWriter.addMap(gridName, gridFormatType, firstHeader, getPeriod(locationId), getTimes(locationId));

    switch (gridFormatType) {
      case ASCII:
        writeAsciiFile(gridName, timeSeriesIndex);
        break;
      case PCRGRID:
        writePcRasterFile(gridName, timeSeriesIndex);
        break;
      case USGS:
        // BIL output gets the location id rather than a series index and writes all times to one
        // stream.
        writeBilFile(gridName, locationId);
        break;
    }
  }

  private void writeAsciiFile(String gridName, int timeSeriesIndex) throws Exception
  {
    EsriAsciiGridSerializer asciiSerializer = new EsriAsciiGridSerializer();

    if (useCornerCoordinate)
      asciiSerializer.setFirstCellCoordinateType(EsriAsciiGridSerializer.FirstCellCoordinate.CORNER);

    asciiSerializer.setTimeSeriesIndex(timeSeriesIndex);
    content.setTimeSeriesIndex(timeSeriesIndex);
    int n = content.getContentTimeCount();
    // Every content time is visited, but times without data produce no file. Since i counts over
    // the full range, the file numbers keep the gaps.
    for (int i = 0; i < n; i++) {
      content.setContentTimeIndex(i);

      if (content.isTimeAvailable()) {
        String fileName = PiMapStackUtils.replacePattern(gridName, i, content.getContentTimeCount());
        LineWriter asciiWriter = virtualOutputDir.getWriter(fileName);
        try {
          asciiSerializer.setContentTimeIndex(i);
          asciiSerializer.serialize(content, asciiWriter, fileName);
        }
        finally {
          asciiWriter.close();
        }
      }
    }
  }

  private void writePcRasterFile(String gridName, int timeSeriesIndex) throws Exception
  {
    PcRasterSerializer pcrSerializer = new PcRasterSerializer();

    pcrSerializer.setTimeSeriesIndex(timeSeriesIndex);
    content.setTimeSeriesIndex(timeSeriesIndex);
    int n = content.getContentTimeCount();
    for (int i = 0; i < n; i++) {
      content.setContentTimeIndex(i);

      if (content.isTimeAvailable()) {
        String fileName = PiMapStackUtils.replacePattern(gridName, i, content.getContentTimeCount());
        // PCRaster files are written as a File under the output directory's name, not through the
        // virtual directory's writers.
        File file = new File(virtualOutputDir.getName(), fileName);

        pcrSerializer.setContentTimeIndex(i);
        pcrSerializer.serialize(content, file);
      }
    }
  }

  private void writeBilFile(String gridName, String locationId) throws Exception
  {
    PiBilSerializer bilSerializer = new PiBilSerializer();
    bilSerializer.setDecimalPlaces(nrOfDecimals);
    bilSerializer.setNrOfBits(nrOfBits);
    bilSerializer.setLocationId(locationId);
    bilSerializer.setVirtualOutputDir(virtualOutputDir);

    BufferedOutputStream outputStream = virtualOutputDir.getOutputStream(gridName);
    try {
      bilSerializer.serialize(content, outputStream, gridName);
    }
    finally {
      outputStream.close();
    }
  }

  /**
   * Linear search. It leaves the content at the matching series, or at the last series when there
   * is none.
   */
  private int getTimeSeriesIndex(String locationId)
  {
    int n = content.getTimeSeriesCount();
    for (int i = 0; i < n; i++) {

      content.setTimeSeriesIndex(i);
      if (TextUtils.equals(locationId, content.getTimeSeriesHeader().getLocationId()))
        return i;
    }

    return -1;
  }

  private Period getPeriod(String locationId)
  {
    // These start at the opposite extremes so the first real period replaces both. If endTime is
    // still Long.MIN_VALUE after the loop, no period was found.
    long endTime = Long.MIN_VALUE;
    long startTime = +Long.MAX_VALUE;
    int n = content.getContentTimeCount();
    for (int i = 0; i < n; i++) {
      content.setContentTimeIndex(i);

      if (TextUtils.equals(locationId, content.getTimeSeriesHeader().getLocationId())) {

        Period period = content.getTimeSeriesPeriod();

        // Periods equal to NEVER are skipped. For example, [10,20] and [15,30] give [10,30].
        if (period != Period.NEVER) {
          if (period.getStartTime() < startTime)
            startTime = period.getStartTime();

          if (period.getEndTime() > endTime)
            endTime = period.getEndTime();
        }
      }
    }

    if (endTime == Long.MIN_VALUE)
      return Period.NEVER;
    else
      return new Period(startTime, endTime);
  }

  private long[] getTimes(String locationId)
  {
    // The array is sized for all content times and trimmed to j at the end; with five times and
    // data only at 0, 2 and 3 it returns three values.
    long[] res = new long[content.getContentTimeCount()];
    int j = 0;
    int n = content.getContentTimeCount();
    for (int i = 0; i < n; i++) {
      content.setContentTimeIndex(i);
      if (isTimeAvailable(locationId))
        res[j++] = content.getTime();
    }
    return LongArrayUtils.resize(res, j);
  }


  /**
   * True when any series of the location has data at the current content time. It leaves the time
   * series index on the last series checked.
   */
  private boolean isTimeAvailable(String locationId)
  {
    int n = content.getTimeSeriesCount();
    for (int i = 0; i < n; i++) {
      content.setTimeSeriesIndex(i);
      if (TextUtils.equals(locationId, content.getTimeSeriesHeader().getLocationId()) && content.isTimeAvailable())
        return true;
    }
    return false;
  }

  private boolean onlyEnsembleMemberIndexDiffers(String locationId)
  {
    DefaultTimeSeriesHeader firstHeader = null;
    int m = content.getTimeSeriesCount();

    for (int i = 0; i < m; i++) {
      content.setTimeSeriesIndex(i);
      TimeSeriesHeader header = content.getTimeSeriesHeader();

      if (TextUtils.equals(locationId, header.getLocationId())) {
        if (firstHeader == null) {
          // The first matching header is kept in a new DefaultTimeSeriesHeader so its ensemble
          // member index can be overwritten below.
          firstHeader = new DefaultTimeSeriesHeader(header);
        }
        else {
          // Setting the member index to this header's own value makes equals ignore that field, so
          // only a difference in any other field fails.
          firstHeader.setEnsembleMemberIndex(header.getEnsembleMemberIndex());
          if (!firstHeader.equals(header))
            return false;
        }
      }
    }
    return true;
  }

  /**
   * Null geometries are skipped. The first non-null one fixes the datum, and any later different
   * datum throws. geoDatum stays null when no geometry exists.
   */
  private void detectGeodatum() throws Exception
  {
    geoDatum = null;
    int n = content.getTimeSeriesCount();
    for (int i = 0; i < n; i++) {
      content.setTimeSeriesIndex(i);
      int m = content.getContentTimeCount();
      for (int j = 0; j < m; j++) {
        content.setContentTimeIndex(j);
        Geometry geometry = content.getGeometry();

        if (geometry != null) {
          if (geoDatum == null)
            geoDatum = geometry.getGeoDatum();
          else if (!geoDatum.equals(geometry.getGeoDatum()))
            throw new Exception("All coverages shoud have the same geodatum");
        }
      }
    }
  }

  private void detectLocationsId() throws Exception
  {
    locationsIds.clear();
    int n = content.getTimeSeriesCount();
    for (int i = 0; i < n; i++) {
      content.setTimeSeriesIndex(i);
      String locationId = content.getTimeSeriesHeader().getLocationId();
      // Every series must carry a location id, because names and map entries are keyed by it.
      if (locationId == null)
        throw new IllegalArgumentException("Location id is required for map stack");
      locationsIds.add(locationId);
    }
  }

  @Override
  public void setVirtualOutputDir(VirtualOutputDir virtualOutputDir)
  {
    this.virtualOutputDir = virtualOutputDir;
  }

  public void setLocationGridFileNames(Map<String, String> locationGridFileNames)
  {
    this.locationGridFileNames = locationGridFileNames;
  }

  public void setNrOfDecimals(int nrOfDecimals)
  {
    this.nrOfDecimals = nrOfDecimals;
  }

  public void setNrOfBits(int nrOfBits)
  {
    this.nrOfBits = nrOfBits;
  }

  public void setUseCornerCoordinate(boolean useCornerCoordinate)
  {
    this.useCornerCoordinate = useCornerCoordinate;
  }
}

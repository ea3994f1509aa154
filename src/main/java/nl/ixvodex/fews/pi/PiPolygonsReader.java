/*
 * Parses a polygons XML document completely in the constructor, then read turns each Polygon
 * element into a coverage TimeSeriesArray. read resolves the time zone once, taking the file's
 * zone or else the default (GMT unless setDefaultTimeZone was called first). For each polygon,
 * readPolygonArray builds a period from the start and end dates, a time step anchored at the start
 * time, and a header holding the location and parameter ids. It then converts every event into a
 * Coverage through readCoverage and stores it at its event time. An event whose time fits neither
 * the time step nor the period fails the whole read with an IOException.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.PolygonCentroidComplexType;
import nl.ixvodex.fews.castor.pi.PolygonComplexType;
import nl.ixvodex.fews.castor.pi.PolygonEventComplexType;
import nl.ixvodex.fews.castor.pi.PolygonShapeComplexType;
import nl.ixvodex.fews.castor.pi.PolygonsComplexType;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.xml.ValidationException;

/**
 * Reads from a polygons.xml file. The file contains multiple Polygon time series of coverages where every times step
 * has multiple geographical areas represented by Coverage's PolygonGeometry and match (same index) value.
 */

public class PiPolygonsReader {
    /**
     * Holds the whole unmarshalled document; every getter and read work from it, so there is
     * nothing left to read from disk.
     */
    private PolygonsComplexType polygonsComplexType;
    /**
     * Applies only when the file itself declares no time zone.
     */
    private TimeZone defaultTimeZone = DateUtils.GMT;

    public PiPolygonsReader(String path) throws IOException {
        this(new File(path));
    }

    public PiPolygonsReader(File polygonsFile) throws IOException {
        if (polygonsFile == null) throw new NullPointerException("Argument configFile == null");
        if (!polygonsFile.exists()) throw new IllegalArgumentException("Config file does not exist: " + polygonsFile.getPath());
        // Parse errors are raised here, before any getter is called.
        polygonsComplexType =  PiCastorUtils.unmarshal(polygonsFile, PolygonsComplexType.class);

    }

    public GeoDatum getGeoDatum() {
        // The assert only runs when assertions are enabled; otherwise an unknown datum name comes
        // back as null.
        GeoDatum res = GeoDatum.get(polygonsComplexType.getGeoDatum());
        assert res != null;
        return res;
    }

    public int getPolygonCount() {
        return polygonsComplexType.getPolygonCount();
    }

    public TimeZone getTimeZone() {
        if (!polygonsComplexType.hasTimeZone()) {
            return defaultTimeZone;
        } else {
            // The zone is rebuilt from the file value on every call, so repeated calls return
            // separate TimeZone objects.
            return  TimeZoneUtils.createTimeZoneFromDouble(polygonsComplexType.getTimeZone());
        }
    }

    public void setDefaultTimeZone(TimeZone defaultTimeZone) {
        if (defaultTimeZone == null) throw new IllegalArgumentException("defaultTimeZone == null");
        this.defaultTimeZone = defaultTimeZone;
    }

    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    /**
     * @return a new TimeSeriesArrays object with all its arrays of type coverage.
     */
    public TimeSeriesArrays read() throws IOException {
        PolygonComplexType[] castor = polygonsComplexType.getPolygon();
        // Sized to the number of Polygon elements, with PiTimeSeriesHeader as the header class.
        TimeSeriesArrays polygonArrays = new TimeSeriesArrays(PiTimeSeriesHeader.class, castor.length);
        // Resolved once, so all polygons and their events share the same zone.
        TimeZone timeZone = getTimeZone();
        for (int i = 0; i < castor.length; i++) {
            TimeSeriesArray polygonArray = readPolygonArray(castor[i], timeZone);
            polygonArrays.add(polygonArray);
        }
        return polygonArrays;
    }

    /**
     * @return one polygonArray with the ValueType coverage
     */
    private TimeSeriesArray readPolygonArray(final PolygonComplexType polygonComplexType, final TimeZone timeZone)
            throws IOException {
        final DateTimeComplexType startDate = polygonComplexType.getStartDate();
        final DateTimeComplexType endDate = polygonComplexType.getEndDate();
        long start = PiCastorUtils.getDateTime(startDate, timeZone);
        long end = PiCastorUtils.getDateTime(endDate, timeZone);
        Period period = new Period(start, end);

        final TimeStep timeStep;
        try {
            // The time step is anchored at the polygon's start time; a ValidationException is
            // wrapped so callers only handle IOException.
            timeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(polygonComplexType.getTimeStep(),start);
        } catch (ValidationException e) {
            throw new IOException(e.getMessage(), e);
        }
        final PiTimeSeriesHeader header = new PiTimeSeriesHeader();

        header.setLocationId(polygonComplexType.getLocationId());
        header.setParameterId(polygonComplexType.getParameterId());
        header.setTimeStep(timeStep);

        final PolygonEventComplexType[] events = polygonComplexType.getEvent();
        int initialCapacity=100;
        // A regular step presizes the array to the number of step times in the period; an
        // irregular step falls back to 100.
        if(timeStep.isRegular())initialCapacity=timeStep.getNrOfTimesInPeriod(period);
        final TimeSeriesArray polygonArray = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, header, header.getTimeStep(),initialCapacity);
        for (int i = 0; i < events.length; i++) {
            Coverage coverage = readCoverage(events[i]);
            final long eventTime = PiCastorUtils.getDateTime(events[i].getDate(), events[i].getTime(), timeZone);
            // Events are checked against both the time step and the header period, and the first
            // bad event aborts the read.
            if (!timeStep.isValidTime(eventTime))
                throw new IOException("Corrupt file:Event time is not valid according to time step:" + new Date(eventTime) + ':' + timeStep);
            if (!period.contains(eventTime))
                throw new IOException("Corrupt file:Event time is outside the specified period in the header" + new Date(eventTime) + ':' + period);
            // Events are stored in file order at their parsed times.
            polygonArray.putOriginal(eventTime, coverage);
        }
        return polygonArray;
    }

    /**
     * Builds arrays that run in parallel by shape index: the i-th value belongs to the i-th shape
     * and, when present, the i-th centroid.
     */
    private Coverage readCoverage(PolygonEventComplexType data) {
        final GeoMultiPoint[] shapes = new GeoMultiPoint[data.getShapeCount()];
        final float[] values = new float[data.getShapeCount()];
        final float[] areas = new float[data.getShapeCount()];
        GeoPoint[] centroids = new GeoPoint[data.getShapeCount()];
        // The datum is looked up again for each event and turns the shape and centroid coordinates
        // into points.
        GeoDatum geoDatum=GeoDatum.get(polygonsComplexType.getGeoDatum());
        if(geoDatum==null) throw new RuntimeException("unknown geodatum in polygonsComplexType, should never happen with valid xml and xsd:"+polygonsComplexType.getGeoDatum());
        for (int ishape = 0; ishape < data.getShapeCount(); ishape++) {
            final PolygonShapeComplexType complexType = data.getShape(ishape);
            shapes[ishape] =  PiCastorUtils.createFromCastor(complexType,geoDatum);
            // The value and area are narrowed from double to float.
            values[ishape] = (float) complexType.getValue();
            areas[ishape] = (float) complexType.getArea();
            final PolygonCentroidComplexType centroid = complexType.getCentroid();
            // centroids are only used when every shape has one
            if(centroid==null)centroids=null;
            // Once a shape has no centroid, the array is dropped and stays null for the rest of
            // the loop, so PolygonsGeometry then receives null centroids.
            if(centroids!=null)centroids[ishape]=geoDatum.createXYZ(centroid.getX(),centroid.getY(),centroid.getZ());
        }
        final PolygonsGeometry polygonsGeometry = new PolygonsGeometry(shapes,centroids);
        // The coverage pairs the geometry with values that are index-aligned to its shapes.
        return new Coverage(polygonsGeometry, values);
    }


}

/*
 * Converts between a period-condition castor object and a value that holds either a fixed time
 * Period or a yearly Season, together with a time zone. createFromCastor first resolves the time
 * zone, falling back to GMT, and then tests the castor choice branches in a fixed order to build
 * the value. One-sided periods are stored with Long.MIN_VALUE or Long.MAX_VALUE as the open bound,
 * and getCastorObject recognises these bounds to write the valid-before or valid-after form back.
 * contains, getEndTimePeriod and isOverlap each act on whichever of period or season is set.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexType;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoiceSequence2;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * The PeriodCondition defines a period in time or a seasonal period that can be used to validate a time. A
 * PiPeriodCondition can be created from and converted to a PeriodConditionComplexType castor object. In case the time
 * zone is not specified then GMT will be used.
 */
public class PiPeriodCondition {
    
	// Static: ---------------------------------------------------------------

    /** The periodCondition that includes any time */
    public static final PiPeriodCondition ANY_PERIOD = new PiPeriodCondition();

    // Static methods: -------------------------------------------------------

    public static PiPeriodCondition createFromCastor(final PeriodConditionComplexType castor) throws IOException {
        if (castor == null) throw new IllegalArgumentException("castor == null");

        // determine the time zone
        
        final TimeZone timeZone;
        // The castor stores the zone as a number, which TimeZoneUtils turns into a TimeZone; every
        // date read below is interpreted in this same zone.
        if (castor.hasTimeZone()) {
            timeZone = TimeZoneUtils.createTimeZoneFromDouble(castor.getTimeZone());
        } else {
            // if no timezone is specified use GMT
            timeZone = DateUtils.GMT;
        }

        PeriodConditionComplexTypeChoice periodChoice = castor.getPeriodConditionComplexTypeChoice();

        // The branches are tested in this order and the first non-null one decides the result; a
        // start and end date pair gives a closed Period.
        if (periodChoice.getPeriodConditionComplexTypeChoiceSequence() != null) {
            final DateTimeComplexType startDate = periodChoice.getPeriodConditionComplexTypeChoiceSequence().getStartDate();
            final DateTimeComplexType endDate = periodChoice.getPeriodConditionComplexTypeChoiceSequence().getEndDate();
            long startTime = PiCastorUtils.getDateTime(startDate, timeZone);
            long endTime = PiCastorUtils.getDateTime(endDate, timeZone);
            return new PiPeriodCondition(new Period(startTime, endTime), timeZone);
        }
        
        // With only a start date, the period is open-ended with Long.MAX_VALUE as its end;
        // getCastorObject maps this back to validAfterDate.
        if (periodChoice.getValidAfterDate() != null) {
            long startTime = PiCastorUtils.getDateTime(periodChoice.getValidAfterDate(), timeZone);
            return new PiPeriodCondition(new Period(startTime, Long.MAX_VALUE), timeZone);
        }

        // With only an end date, Long.MIN_VALUE marks the open start; getCastorObject maps this
        // back to validBeforeDate.
        if (periodChoice.getValidBeforeDate() != null) {
            long endTime = PiCastorUtils.getDateTime(periodChoice.getValidBeforeDate(), timeZone);
            return new PiPeriodCondition(new Period(java.lang.Long.MIN_VALUE, endTime), timeZone);
        }

        // A month-day pair gives a Season that recurs every year in the resolved zone; each season
        // built here gets the same id, "id".
        if (periodChoice.getPeriodConditionComplexTypeChoiceSequence2() != null) {
            PeriodConditionComplexTypeChoiceSequence2 choiceSequence2 = periodChoice.getPeriodConditionComplexTypeChoiceSequence2();
            final int startDay= choiceSequence2.getStartMonthDay().getDay();
            final int startMonth=choiceSequence2.getStartMonthDay().getMonth();
            final int endDay=choiceSequence2.getEndMonthDay().getDay();
            final int endMonth=choiceSequence2.getEndMonthDay().getMonth();
            return new PiPeriodCondition(new Season("id",timeZone,startMonth,startDay,endMonth,endDay),timeZone);
        }
        // Reached when none of the four choice branches is set.
        throw new IOException("Cannot create PiPeriodCondition from  PeriodConditionComplexType, period type is unknown !  The supported types are:" +
                "  startDate-endDate, validBeforeDate, validAfterDate, startMonthDay-endMonthDay" );
    }

    
   /**
    * The constructors in this class set only PERIOD or SEASON; getCastorObject throws
    * UnsupportedOperationException for any other type.
    */
   public enum Type {
    	PERIOD,
    	SEASON,
    	MONTH_DAY,
    	MONTH,
    	DAY
    }

    /**
     * Written back into the castor object by getCastorObject, so a condition read from a file
     * keeps its original zone.
     */
    private final TimeZone timeZone;
    
    private final Type type;
    /**
     * period is set for PERIOD and season for SEASON, and the other one is null; getPeriod,
     * getSeason, contains and getEndTimePeriod rely on this to choose a branch.
     */
    private final Period period;
    private final Season season;

    // Constructor: ----------------------------------------------------------

    public PiPeriodCondition() {
        // This is the condition used for ANY_PERIOD: it accepts all times and uses GMT.
        period=Period.ANY_TIME;
        season=null;
        type= Type.PERIOD;
        timeZone= DateUtils.GMT;
    }

    /**
     * Uses GMT as the zone, like the no-argument constructor.
     */
    public PiPeriodCondition(Period period) {
        this.period=period;
        season=null;
        type= Type.PERIOD;
        timeZone= DateUtils.GMT;
    }

    public PiPeriodCondition(Period period, TimeZone timeZone) {
        if (period == null) throw new IllegalArgumentException("period == null");
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        this.period = period;
        season = null;
        type = Type.PERIOD;
        this.timeZone = timeZone;
    }

    public PiPeriodCondition(Season season,TimeZone timeZone) {
        if (season == null) throw new IllegalArgumentException("season == null");
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        this.period=null;
        this.season=season;
        this.type=Type.SEASON;
        this.timeZone = timeZone;
    }

    // Properties: -------------------------------------------------------------

    public Type getType() { return type; }
    
    /**
     * Uses period being null as the sign that this is not a PERIOD condition.
     */
    public Period getPeriod() {
    	if (period == null) throw new IllegalStateException("This PiPeriodCondition is not of Type.PERIOD !");
    	return period; 
    }
    
    public Season getSeason() {
    	if (season == null) throw new IllegalStateException("This PiPeriodCondition is not of Type.SEASON !");
    	return season;
    }
    
    /**
     * For a fixed period the argument is ignored; for a season it returns the end of the season in
     * the year that season.getYear gives for time.
     */
    public long getEndTimePeriod(long time){
         if(period!=null) return period.getEndTime();
         return season.getEndTime(season.getYear(time));
    }
    
    public boolean isPeriod() { return type == Type.PERIOD; }
    public boolean isSeason() { return type == Type.SEASON; }

    /**
     * The same type dispatch as getEndTimePeriod, either a plain range check or a yearly season
     * check.
     */
    public boolean contains(long time) {
        if(period!=null) return period.contains(time);
        return season.contains(time);
    }

    /**
     * All four combinations of PERIOD and SEASON are handled; any case that involves a season is
     * reduced to a season checked against a concrete Period through hasOverlap.
     */
    public final boolean isOverlap(final PiPeriodCondition periodCondition) {
        if(periodCondition==null)throw new IllegalArgumentException("periodCondition == null");
    	if (this.type == Type.PERIOD && periodCondition.type == Type.PERIOD)
    	{
            return getPeriod().isOverlap(periodCondition.getPeriod());
    	} else  if (this.type == Type.SEASON && periodCondition.type == Type.SEASON) {
            // The other season is placed in a fixed year, 2007, and this season's occurrences that
            // cross it are looked for, so a season over the new year meets both of its parts.
            Date otherStartDate = periodCondition.getSeason().getStartDate(2007);
            Date otherEndDate = periodCondition.getSeason().getEndDate(2007);

            Period otherPeriod = new Period(otherStartDate, otherEndDate);
            // This season is tested against the other season's concrete occurrence in that fixed
            // year.
            return hasOverlap(season, otherPeriod);
        }  else if (this.type == Type.SEASON && periodCondition.type == Type.PERIOD)
    	{
            // For mixed types the season is always the first argument of hasOverlap, so the two
            // mixed cases are symmetric.
            return hasOverlap(this.season, periodCondition.getPeriod());
    	} else if (this.type == Type.PERIOD && periodCondition.type == Type.SEASON) {
            return hasOverlap(periodCondition.getSeason(), this.period);
        } else {
            return false;
        }
    };

    // Methods: --------------------------------------------------------------

    public PeriodConditionComplexType getCastorObject() {
         PeriodConditionComplexType castor;
        if (this.type == Type.PERIOD) {
            // The start is tested before the end, so a period open at both ends, with a
            // Long.MIN_VALUE start and a Long.MAX_VALUE end, is written as validBefore with end
            // Long.MAX_VALUE.
            if (this.period.getStartTime() == java.lang.Long.MIN_VALUE) {
                castor = PiCastorUtils.createValidBeforePeriodConditionComplexType(this.period.getEndTime(), this.timeZone);
            } else if (this.period.getEndTime() == java.lang.Long.MAX_VALUE) {
                castor = PiCastorUtils.createValidAfterPeriodConditionComplexType(this.period.getStartTime(), this.timeZone);
            } else {
                castor = PiCastorUtils.createPeriodConditionComplexType(this.period.getStartTime(), this.period.getEndTime(), this.timeZone);
            }
        } else if(this.type== Type.SEASON) {
            // The season is written as month and day values together with this condition's time
            // zone field.
            castor = PiCastorUtils.createSeasonalPeriodConditionComplexType(this.timeZone, season.getStartMonth(),
                    season.getStartDayOfMonth(),season.getEndMonth(), season.getEndDayOfMonth());
        }
        else {
            throw new UnsupportedOperationException("Period type " + this.type + " not supported yet !");
        }

        return castor;
    }

    /**
     * There is an overlap when the season has at least one crossing period inside the given
     * period; a null result counts as no overlap.
     */
    private static boolean hasOverlap(Season season,Period period) {
        return season.getCrossingPeriods(period)!= null && season.getCrossingPeriods(period).length > 0;
    }

}

/*
 * Formats, parses and converts dates between fixed patterns, the device time zone and the
 * Europe/Paris zone, and turns a past date into a relative phrase built from string resources.
 * Most methods build their own SimpleDateFormat per call; a few reuse the shared static instances
 * declared at the top. Parse and format failures are mostly logged and answered with a fallback: 0
 * for times, an empty string, or the unchanged input, depending on the method.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
    public static final String DOB_EN_FORMAT = "yyyy-MM-dd";
    public static final String DATE_INPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
    public static final String DATE_INPUT_SHORT_FORMAT = "";
    public static final String DATE_INPUT_SHORT_TIME = "dd-MM-yyyy hh:mm a";
    public static final String DATE_NEW_FORMAT = "";
    public static final String DATE_OUT_FORMAT = "dd-MM-yyyy HH:mm";
    public static final String DATE_HUNT_OUT_FORMAT = "dd/MM/yyyy HH:mm";
    public static final String DATE_BIRTDAY_FORMAT = "dd/MM/yyyy";
    public static final String DATE_FRANCE_FORMAT = "EEEE d MMMM yyyy";
    public static final String DATE_WEATHER = "yyyy-MM-dd HH:mm:ss";

    public static final SimpleDateFormat sdf_short_output = new SimpleDateFormat(DATE_NEW_FORMAT, Locale.FRENCH);
    /**
     * The shared French-locale formatters have no zone set, so they work in the device's default
     * time zone.
     */
    public static final SimpleDateFormat sdf_input = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
    public static final SimpleDateFormat sdf_output = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);
    public static final SimpleDateFormat sdf_output_short_time = new SimpleDateFormat(DATE_INPUT_SHORT_TIME, Locale.FRENCH);

    public static final SimpleDateFormat sdf_output_hunt_time = new SimpleDateFormat(DATE_HUNT_OUT_FORMAT, Locale.FRENCH);
    public static final SimpleDateFormat sdf_output_birthday = new SimpleDateFormat(DATE_BIRTDAY_FORMAT, Locale.FRENCH);
    public static final SimpleDateFormat sdf_dob_input = new SimpleDateFormat(DOB_EN_FORMAT, Locale.FRENCH);

    /**
     * Takes the first matching bracket by elapsed time, so the order of the checks matters: under
     * 60 s, under 2 min, under an hour in whole minutes, under 2 h, under a day in whole hours,
     * then day, week and month wording; for example 3 h 20 min is 12000 s and gives the hour
     * string with 3.
     */
    public static String prettyDate( Date date , Context context )
    {

        Calendar postDate =  Calendar.getInstance();
        postDate.setTime(date);
        Calendar todayDate = Calendar.getInstance();
        long diff = todayDate.getTimeInMillis() - postDate.getTimeInMillis();// result in millis

        long diffSeconds = diff / 1000;

        // diffSeconds / 86400 is integer division, so 47 hours counts as 1 day.
        int diffInDays = (int) Math.floor( diffSeconds / (60 * 60 * 24) );

        // Number of days in the post date's month, e.g. 28 or 31; gaps shorter than that are told
        // in weeks.
        int maxPostDate = postDate.getActualMaximum( Calendar.DATE );
        // Calendar month difference that ignores the day: a post on the last day of one month seen
        // on the first day of the next gives 1.
        int diffInMonth = ( (todayDate.get( Calendar.YEAR ) - postDate.get( Calendar.YEAR )) * 12 + todayDate.get( Calendar.MONTH ) - postDate.get( Calendar.MONTH ) );

        String timeAfter = "";

        if ( diffSeconds < 60 ) {
            timeAfter = context.getString(R.string.time_just_now);
        } else if ( diffSeconds < 2 * 60 ) {
            timeAfter = context.getString(R.string.time_one_minute);
        } else if ( diffSeconds < 60 * 60 ) {
            timeAfter = context.getString(R.string.time_some_minute, String.valueOf((int) Math.floor(diffSeconds / 60)));
        } else if ( diffSeconds < 2 * 60 * 60 ) {
            timeAfter = context.getString(R.string.time_one_hour);
        } else if ( diffSeconds < 24 * 60 * 60 ) {
            timeAfter = context.getString(R.string.time_some_hour, String.valueOf((int) Math.floor(diffSeconds / 3600)));
        } else if ( diffInDays == 1 ) {
            timeAfter = context.getString(R.string.time_yesterday);
        } else if ( diffInDays < 7 ) {
            timeAfter = context.getString(R.string.time_some_day, String.valueOf(diffInDays));
        }else if ( diffInDays < maxPostDate ) {
            // diffInDays / 7 is integer division before ceil, so 10 days gives 1 and 14 gives 2.
            timeAfter = context.getString(R.string.time_some_week, String.valueOf((int)Math.ceil(diffInDays / 7)));
        } else if ( diffInMonth == 1 ) {
            timeAfter = context.getString(R.string.time_one_month);
        } else if ( diffInMonth < 12 ) {
            timeAfter = context.getString(R.string.time_some_month, String.valueOf(diffInMonth));
        } else {
            timeAfter = sdf_short_output.format(date);
        }
        return timeAfter;
    }

    /**
     * Parses with the given pattern in the device's default locale and zone; empty input, a parse
     * failure or a bad pattern all give 0, the failures after logging.
     */
    public static long dateTimeStringToLong( String inputFormat, String dateInput )
    {
        try
        {
            long time = 0;
            if (TextUtils.isEmpty( dateInput )) {
                return time;
            }
            Date creation_date = new SimpleDateFormat(inputFormat).parse( dateInput );
            return creation_date.getTime();
        }
        catch ( ParseException e )
        {
            Logger.e("DateUtils", "ParseException: " + e );
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            Logger.e("DateUtils", "Format date exception: " + e );
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Formats epoch milliseconds with the given pattern in the device zone; an invalid pattern
     * gives an empty string.
     */
    public static String longToStringDateTime( String inputFormat, long dateInput )
    {
        try
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis( dateInput );
            SimpleDateFormat dt = new SimpleDateFormat(inputFormat);

            return dt.format( cal.getTime() );
        }
        catch ( Exception e )
        {
            Logger.e("DateUtils", "Format date exception: " + e );
            e.printStackTrace();
        }
        return "";
    }

    public static String formatDateTime( String dateInput, String inputFormat, String outputFormat )
    {
        try
        {
            SimpleDateFormat sdf_input = new SimpleDateFormat(inputFormat);
            SimpleDateFormat sdf_output = new SimpleDateFormat(outputFormat);
            // If parsing fails, date stays null and formatting it throws, which the outer catch
            // turns into returning dateInput unchanged; an invalid pattern ends the same way.
            Date date = null;
            try
            {
                date = sdf_input.parse( dateInput );
            }
            catch ( ParseException e )
            {
                e.printStackTrace();
            }
            return sdf_output.format( date );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return dateInput;
    }

    /**
     * Parses DATE_OUT_FORMAT in the device zone and returns whole epoch seconds, e.g. 1500 ms
     * becomes 1; an unparsable string gives 0.
     */
    public static long toFrenchDateTime(String inputString) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_OUT_FORMAT);
        try {
            Date date = sdf.parse(inputString);
            sdf.setTimeZone( TimeZone.getTimeZone( "Europe/Paris" ) );
            return date.getTime()/1000;
        } catch ( ParseException e ) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Function format date to string with the French locale
     */
    public static final String formatToFrenchDate(Date date)
    {
        //	 Output format
        String result;
        // Uses the full input pattern, including its zone part, in the device zone.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);

        try
        {
            result = sdf.format( date );
        }
        catch ( Exception e )
        {
            Logger.e("DateUtils", "Format date exception: " + e );
            e.printStackTrace();
            result = "";
        }
        return result;
    }
    /**
     * Function returns current Local date time
     */
    public static String getCurrentLocalDateTime()
    {
        // Get current date
        Date todayDate = new Date();
        // Parse to string type
        String strLocalDateTime = sdf_input.format( todayDate );
        System.out.println( "local time: " + strLocalDateTime );
        return strLocalDateTime;
    }

    public static String getCurrentLocalDateTimeShort()
    {
        // Get current date
        Date todayDate = new Date();
        // Parse to string type
        String strLocalDateTime = sdf_output_short_time.format( todayDate );
        System.out.println( "local time: " + strLocalDateTime );
        return strLocalDateTime;
    }

    public static String getCurrentFrDateTime()
    {
        // Same pattern as sdf_input, but the zone is Paris, so the zone part shows Paris's offset
        // whatever the device zone.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
        // set time zone France
        sdf.setTimeZone( TimeZone.getTimeZone( "Europe/Paris" ) );
        // get current date
        Date frDate = new Date();
        // parse to string
        String strGmtTime = sdf.format( frDate );
        System.out.println( "GMT time: " + strGmtTime );
        return strGmtTime;
    }
    /**
     * Builds a wall-clock time in Paris from separate fields; month is zero-based as in Calendar
     * (0 is January), seconds are fixed at 1, and inSecond returns whole epoch seconds instead of
     * milliseconds.
     */
    public static long getFranceTimeMillis( int day, int month, int year, int hour, int min, boolean inSecond )
    {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone( "Europe/Paris" );
        cal.setTimeZone( tz );
        cal.set( Calendar.YEAR, year );
        cal.set( Calendar.MONTH, month );
        cal.set( Calendar.DAY_OF_MONTH, day );
        cal.set( Calendar.HOUR_OF_DAY, hour );
        cal.set( Calendar.MINUTE, min );
        cal.set( Calendar.SECOND, 1 );
        if ( inSecond )
        {
            return ( cal.getTimeInMillis() / 1000 );
        }
        else
        {
            return cal.getTimeInMillis();
        }
    }
    /**
     * Same as getFranceTimeMillis but in the device's default zone, so the same fields give a
     * different instant whenever the device is not on Paris time.
     */
    public static long getLocalTimeMillis( int day, int month, int year, int hour, int min, boolean inSecond )
    {
        Calendar cal = Calendar.getInstance();
        cal.set( Calendar.YEAR, year );
        cal.set( Calendar.MONTH, month );
        cal.set( Calendar.DAY_OF_MONTH, day );
        cal.set( Calendar.HOUR_OF_DAY, hour );
        cal.set( Calendar.MINUTE, min );
        cal.set( Calendar.SECOND, 1 );
        if ( inSecond )
        {
            return ( cal.getTimeInMillis() / 1000 );
        }
        else
        {
            return cal.getTimeInMillis();
        }
    }
    /**
     * Keeps the milliseconds past midnight UTC and prints them as zero-padded HH:mm with minutes
     * rounded; e.g. 3,723,000 ms gives 1 h and a 123,000 ms remainder, 2.05 minutes, so "01:02".
     * Zero or negative input gives an empty string.
     */
    public static String getHour( long fullTimeInMilis )
    {
        String strHour = "";
        if ( fullTimeInMilis > 0 )
        {
            long timeMinisHours = fullTimeInMilis % 86400000;
            int hours = (int) ( timeMinisHours / ( 1000 * 60 * 60 ) );
            int minutes = (int) Math.round( (double) ( timeMinisHours % ( 1000 * 60 * 60 ) ) / ( 1000 * 60 ) );
            String strhour = "", strminute = "";
            if ( hours < 10 )
            {
                strhour = "0" + hours;
            }
            else
            {
                strhour = hours + "";
            }
            if ( minutes < 10 )
            {
                strminute = "0" + minutes;
            }
            else
            {
                strminute = minutes + "";
            }
            strHour = strhour + ":" + strminute;
        }
        return strHour;
    }
    public static long getHourInMillis( String hour )
    {
        SimpleDateFormat sdf = new SimpleDateFormat("");
        sdf.setTimeZone( TimeZone.getTimeZone( "Europe/Paris" ) );
        try
        {

            // Parsing a string
            if ( TextUtils.isEmpty( hour ) )
            {
                // Empty or null input returns 0 before any parsing.
                return 0;
            }
            Date date = sdf.parse( hour );
            return date.getTime();
        }
        catch ( ParseException e )
        {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Function convert local to french date time
     */
    public static String convertLocalToFranceTime(String dateTime)
    {
        // Reads the string as device-local time, then writes the same instant in Paris time; with
        // a UTC device zone, 10:00 becomes 11:00 in winter. Any failure returns the input
        // unchanged.
        SimpleDateFormat sdfLocal = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);
        DateFormat sdfFr = new SimpleDateFormat(DATE_OUT_FORMAT, Locale.FRENCH);
        try
        {
            Date date = sdfLocal.parse( dateTime );
            sdfFr.setTimeZone( TimeZone.getTimeZone( "Europe/Paris" ) );
            dateTime = sdfFr.format( date );
            System.out.println( "Europe/Paris time: " + dateTime );
            return dateTime;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return dateTime;
    }
    // now, convert to local time
    public static String convertFranceToLocalTime(String strGMTTime)
    {
        // SimpleDateFormat to handle France time
        SimpleDateFormat sdfGMT = new SimpleDateFormat(DATE_INPUT_FORMAT, Locale.FRENCH);
        // Parsing honours the zone written in the string when it has one; the result is written
        // with the shared sdf_output in the device zone, and any failure returns the input.
        sdfGMT.setTimeZone( TimeZone.getTimeZone( "Europe/Paris" ) );
        // parse to string to date
        try
        {
            Date date = sdfGMT.parse( strGMTTime );
            return sdf_output.format( date );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return strGMTTime;
    }

    /**
     * Format date to french full date
     */
    public static String formatFrenchFullDate(Date date) {
        //	 Output format
        String result;
        // Full French day and month names with Paris as the zone, so near midnight the day can
        // differ from the device's own date.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FRANCE_FORMAT, Locale.FRENCH);
        sdf.setTimeZone( TimeZone.getTimeZone( "Europe/Paris" ) );
        try
        {
            result = sdf.format( date );
        }
        catch ( Exception e )
        {
            Logger.e("DateUtils", "Format date exception: " + e );
            e.printStackTrace();
            result = "";
        }
        return result;
    }
}

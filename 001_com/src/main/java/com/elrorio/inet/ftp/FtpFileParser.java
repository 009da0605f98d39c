package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This interface is used to parse a file listing.
 */
public interface FtpFileParser
{
	/** 
	 * Parses the input stream for a specific file listing entry type and returns
	 * the files of the listing.
	 * 
	 * @param in the file listing input stream.
	 * 
	 * @return an enumeration of the {@link FtpFile}s in the listing.
	 */
	public Enumeration parse( BufferedReader in ) throws IOException;
	
	/**
	 * Tries "MMM d", then "MMM dd", both with English month names. A failure of the second pattern
	 * propagates as ParseException.
	 */
	default Date getFileDate( final String date ) throws ParseException
	{
		SimpleDateFormat format;
		Date fileDate = null;

		try
		{
			format = new SimpleDateFormat( "MMM d" , Locale.US );
			fileDate = format.parse( date );

			final Calendar fileCalendar = Calendar.getInstance();
			fileCalendar.setTime( fileDate );

			final Calendar calendar = Calendar.getInstance();
			final int year = calendar.get( Calendar.YEAR );
			// The parsed value has no year of its own, so the current year is set before the
			// future check.
			fileCalendar.set( Calendar.YEAR , year ); // set year to current
														// trial

			fileDate = adjustYear( fileCalendar.getTime() , fileCalendar , year );
		}
		catch ( ParseException e )
		{
			format = new SimpleDateFormat( "MMM dd" , Locale.US );
			fileDate = format.parse( date );

			final Calendar fileCalendar = Calendar.getInstance();
			fileCalendar.setTime( fileDate );

			final Calendar calendar = Calendar.getInstance();
			final int year = calendar.get( Calendar.YEAR );
			fileCalendar.set( Calendar.YEAR , year ); // set year to current
														// trial

			fileDate = adjustYear( fileCalendar.getTime() , fileCalendar , year );
		}

		return fileDate;
	}
	
	/**
	 * Convenience method to parse and adjust dates parsed from timestamp strings.  If the parsed date
	 * appears to be future due to the year rolling over, then the year is adjusted to the last
	 * year, otherwise the date remains set to the current year.
	 * 
	 * @param file
	 * @param zone
	 * @param locale
	 * 
	 * @return a parsed date with the year properly adjusted if necessary.
	 * @throws ParseException
	 */
	default Date getDateTime( final FtpFile file , final TimeZone zone , final Locale locale ) throws ParseException
	{
		// Null locale means US English and null zone means the formatter's default zone. The time
		// is read together with the current year, and the year is adjusted only then.
		Date d = null;
		SimpleDateFormat df = null;
		
		try 
		{
			if( locale != null )
			{
				df = new SimpleDateFormat( "yyyy MMM d HH:mm" , locale );
			}
			else
			{
				df = new SimpleDateFormat( "yyyy MMM d HH:mm" , Locale.US );
			}
			
			if( zone != null )
			{
				df.setTimeZone( zone );
			}
						
			d = df.parse( new GregorianCalendar().get( Calendar.YEAR ) + " " + file.getDate() + " " + file.getTime() );

			// The year is taken and set in the JVM default zone, not in the zone argument.
			final Calendar cal = new GregorianCalendar();
			final int currentYear = cal.get( Calendar.YEAR );
			
			cal.setTime( d );
			cal.set( Calendar.YEAR , currentYear ); // set year to current
													// trial
			
			d = adjustYear( cal.getTime() , cal , currentYear );
		} 
		catch ( final ParseException e ) // must be a past month and year
		{
			// This fallback expects an explicit year before the time, and its result gets no year
			// adjustment.
			if( locale != null )
			{
				df = new SimpleDateFormat( "MMM d yyyy HH:mm" , locale );
				if( zone != null ) df.setTimeZone( zone );
				d = df.parse( file.getDate() + " " + file.getTime() );
			}
			else
			{
				df = new SimpleDateFormat( "MMM d yyyy HH:mm" , Locale.US );
				if( zone != null ) df.setTimeZone( zone );
				d = df.parse( file.getDate() + " " + file.getTime() );
			}
		}
		
		return d;
	}

	/**
	 * Convenience method to parse and adjust dates parsed from timestamp strings.  If the parsed date
	 * appears to be future due to the year rolling over, then the year is adjusted to the last
	 * year, otherwise the date remains set to the current year.
	 * 
	 * @param file
	 * 
	 * @return a parsed date with the year properly adjusted if necessary.
	 * @throws ParseException
	 */
	default Date getDateTime( final FtpFile file ) throws ParseException 
	{
		return getDateTime( file,  null , null );
	}
	
	/**
	 * The calendar must already hold the date. If it is in March, a parsed "Dec 20" of this year
	 * lies ahead, so it becomes December 20 of last year.
	 */
	private Date adjustYear( Date date , final Calendar calendar , final int currentYear )
	{
		final Calendar currentCal = Calendar.getInstance();
		currentCal.setTime( new Date() ); // set to now
		
		if( date.after( new Date() ) )
		{
			// a date in the future must be a month and day of a previous year,
			// therefore, roll back the year
			calendar.set( Calendar.YEAR , currentYear - 1 );
			date = calendar.getTime();
		}
		
		return date;
	}
}

package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <p>This class parses directory listings in the ConnectEnterprise format.
 *
 */
public class ConnectEnterpriseParser implements FtpFileParser
{
	
	/**
	 * Lines with fewer than eight tokens are skipped.
	 */
	public Enumeration parse(BufferedReader stream) throws IOException
	{
		Vector files = new Vector();
		String line = "";
		
		while ((line = stream.readLine()) != null)
		{
			FtpFile file = parseLine(line);
			if (file != null)
			{
				files.add(file);
			}
		}
		return files.elements();
	}
	
	
    /**
     * <p>This method gets the file date and time from an FtpFile. Dates
     * without a year are given the current year; otherwise the date is
     * parsed including its year.
     */
    public Date getDateTime(FtpFile file, TimeZone zone, Locale locale)
    throws ParseException
    {
    	Date d = null;
    	SimpleDateFormat df = null;    	
    	
    	try
    	{
    		// A null locale falls back to US so that English month abbreviations parse.
    		if (locale != null)
    		{
    			df = new SimpleDateFormat("MMM dd HH:mm", locale);
    		}
    		else
    		{
    			df = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
    		}
    		
    		if (zone != null)
    	    {
    			df.setTimeZone(zone);
    	    }
    		
    		// The pattern has no year, so the current year is set below. For example, "Mar 05
    		// 14:30" becomes 5 March of this year at 14:30.
    		d = df.parse(file.getDate() + " " + file.getTime());
   			Calendar cal = new GregorianCalendar();
    		int currentYear = cal.get(Calendar.YEAR);
    		cal.setTime(d);

	    	cal.set(Calendar.YEAR, currentYear);
	    	d = cal.getTime(); 
    	}
    	catch (ParseException e)
    	{	    		
			// Used for text carrying a year between the day and the time, such as "Mar 05 2020
			// 14:30".
			if (locale != null)
			{
				df = new SimpleDateFormat("MMM dd yyyy HH:mm", locale);
				d = df.parse(file.getDate() + " " + file.getTime());
			}
			else
			{
				df = new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.US);
				d = df.parse(file.getDate() + " " + file.getTime());
			}
    	}
	        
        return d;
    }
    
    /**
     * <p>Gets the file date and time using the default time zone and the US locale.
     */
    public Date getDateTime(FtpFile file) throws ParseException
    {
        return getDateTime(file, null, null);
    }
    

	/**
	 * Layout is permissions, an ignored field, owner, group, size, month and day, a time or other
	 * token, then the name.
	 */
	private FtpFile parseLine(String line)
	{
		StringTokenizer tokens = new StringTokenizer(line);
		int tokenCount = tokens.countTokens();
		
		if (tokenCount < 8)
		{
			return null;
		}
		
		FtpFile file = new FtpFile("", line, this);
		file.setPermission(tokens.nextToken());
		tokens.nextToken();
		file.setOwner(tokens.nextToken());
		file.setGroup(tokens.nextToken());
		file.setFilesize(tokens.nextToken());
		// Month and day are kept as two tokens joined by a space, e.g. "Mar 05", to fit "MMM dd"
		// in getDateTime.
		file.setDate(tokens.nextToken() + " " + tokens.nextToken());
		
		String isTime = tokens.nextToken();
		// A token without a colon is not a time but a year. The year is appended to the date and
		// the time becomes 00:00.
		if (isTime.indexOf(":") == -1)
		{
			file.setDate(file.getDate() + " " + isTime);
    		file.setTime("00:00");
		}
		else
		{
			file.setTime(isTime);	
		}
		
		// Name tokens are rejoined with single spaces.
		StringBuffer filename = new StringBuffer();
		while (tokens.hasMoreTokens())
		{
			filename.append(tokens.nextToken());
			if (tokens.hasMoreTokens())
			{
				filename.append(" "); // re-insert spaces removed by parsing
			}
		}
		file.setFilename(filename.toString());
		
		return file;
	}
	
    /**
     * <p>This method parses the date string and returns the Date object
     * that it represents. The calling method is responsible for combining 
     * date and time together to create the full date time for a given FtpFile.
     * This is due to the fact that the date and time may need to be in different formats.
     */
    public Date getFileDate(String date)
    throws ParseException
    {
        Date fileDate = null;

        try
        {
			// A parse failure returns null without an exception. For example, "Jan 7" gives 7
			// January of the current year at midnight.
			SimpleDateFormat format = new SimpleDateFormat("MMM d", Locale.US);
			fileDate = format.parse(date);
			
			Calendar fileCalendar = Calendar.getInstance();
			fileCalendar.setTime(fileDate);			
	        Calendar calendar = Calendar.getInstance();
	        
	        int year = calendar.get(Calendar.YEAR);	        
	        fileCalendar.set(Calendar.YEAR, year);
	        
	        fileDate = fileCalendar.getTime();
       }
        catch (ParseException e)
        {
        }

        return fileDate;
    }
}

package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Listing parser for LiaisonVAN FTP server.
 */
public class LiaisonVANParser implements FtpFileParser {
    /**
     * Indexed by month number minus one. toUnixDate turns "0305" into "Mar 05", the form
     * getDateTime parses with "MMM d".
     */
    private static final String [] MONTHS =
        new String [] {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", 
            "Nov", "Dec"
        };
    
    private Locale currentLocale = Locale.US;
    
    /**
     * Parses all files from a directory list.
     * @param in the directory listing stream, to parse.
     * @return An Enumertion of all found as FtpFile objects.
     */
	public Enumeration parse(BufferedReader in) throws IOException {
		// Lines that parseLine cannot read come back as null and are dropped, so a bad line
		// shortens the result instead of failing it.
		Vector files = new Vector();
		String line = "";
		while ((line = in.readLine()) != null) {
			FtpFile file = parseLine(line);		
			if (file != null) {
				files.addElement(file); 
			}
		}
		return files.elements();
	}
	/**
	 * Tries "MMM d HH:mm" in the current year first. Only on
	 * ParseException does it try "MMM d yyyy HH:mm". A null locale means Locale.US, and a null
	 * zone means the default zone.
	 */
	public Date getDateTime(FtpFile file, TimeZone zone, 
									Locale locale) throws ParseException {
		Date d = null;
		SimpleDateFormat df = null;
		try {
			// assume file time is from the current year
			if(locale != null){
				df = new SimpleDateFormat("yyyy MMM d HH:mm",locale);
			}
			else{
				df = new SimpleDateFormat("yyyy MMM d HH:mm",Locale.US);
			}
		
			if (zone != null){
				df.setTimeZone(zone);
			}
			d = df.parse(new GregorianCalendar().get(Calendar.YEAR) + " " + file.getDate() + " " + file.getTime());
		
			// The date is read in the current year, so February 29 of a leap year stays whole.
			Calendar cal = new GregorianCalendar();
			int currentYear = cal.get(Calendar.YEAR);
			cal.setTime(d);
			cal.set(Calendar.YEAR,currentYear);
			d = adjustYear(cal.getTime(), cal, currentYear);

		} catch (ParseException e) {
			// the date carries an explicit year
			if(locale != null){
				df = new SimpleDateFormat("MMM d yyyy HH:mm",locale);
				d = df.parse(file.getDate() + " " + file.getTime());
			}
			else{
				df = new SimpleDateFormat("MMM d yyyy HH:mm",Locale.US);
				d = df.parse(file.getDate() + " " + file.getTime());
			}
		}
		return d;	
	}
	
    private Date adjustYear(Date date, int currentYear) {        
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(new Date());
		
        Calendar calendar = Calendar.getInstance();        
		calendar.setTime(date);
		
		// if calculated file time is later than the current month,
		// assume it's the last year file.
		if (calendar.get(Calendar.MONTH) > currentCal.get(Calendar.MONTH)) {
			calendar.set(Calendar.YEAR,currentYear - 1);
			date = calendar.getTime();
		}
		return date;
    }

    // a date in the future is taken to belong to the previous year
    private Date adjustYear(Date date, Calendar calendar, int currentYear){
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(new Date());

        // calendar must already hold date, so setting YEAR alone moves it back exactly one year.
        // For example, "Dec 30" parsed early in the year lies in the future and becomes last
        // year's.
        if (date.after(new Date())) {
            calendar.set(Calendar.YEAR,currentYear - 1);
            date = calendar.getTime();
        }
        return date;
    }

	/**
	 * Returns the last modification date of the file. 
	 * @param file may be ignored by parsers that return the same information in the 
	 *  "date" and "time" FtpFile fields.
	 * @return the date last modified.
	 */
	public Date getDateTime(FtpFile file) throws ParseException {
		return getDateTime(file, null, null);		
	}

	/**
	 * Parses single line from a directory list.
	*/
	public FtpFile parseLine(String line) {
  		// Expected fields: type, group, an ignored field, owner, size, MMDD/HHMM, name. "TXT G1 X
  		// O1 1234 0305/1407 report" gives "report.TXT", 1234 bytes, "Mar 05", "14:07". Permissions
  		// and link stay empty, and the entry is never a directory.
  		try {
  			StringReader reader = new StringReader(line);

  			String link = "";
  			String permissions = "";
  			  			
  			String type = readField(reader);
  			String group = readField(reader);
            
  			readField(reader);
            
  			String owner = readField(reader);           
  			// readSize needs whitespace after the size, so a line that ends at the size is
  			// rejected.
  			long size = readSize(reader);
            
  			// A date field without "/" fails on dateSlashTime[1], and the line is dropped.
  			String [] dateSlashTime = readField(reader).split("/");           
  			String name = readField(reader) + "." + type;
      		
  			return new FtpFile(name,size,owner,group,permissions,toUnixDate(dateSlashTime[0]),toUnixTime(dateSlashTime[1]),false,false,link,0,line,false);            
  		}
  		catch(Exception e) {
  			// Any failure is printed and turned into null; no exception leaves this method.
  			e.printStackTrace();
  		}
  		
  		return null;
	}
    
    private char skipWhiteSpace(StringReader reader) throws Exception {
        int ch;
        
        while ((ch = reader.read()) != -1) {
            if (!Character.isWhitespace((char)ch)) {
                break;
            }
        }
        
        return (char)ch;
    }
    
    private String readField(StringReader reader) throws Exception {
        StringBuffer buf = new StringBuffer();
        
        // The character that skipWhiteSpace consumed starts the field and must be kept.
        buf.append(skipWhiteSpace(reader));  
        
        int ch;
        
        while ((ch = reader.read()) != -1) {
            if (Character.isWhitespace((char)ch)) {
                break;
            }
            
            buf.append((char)ch);
        }
        
        return buf.toString();
    }
    
    private long readSize(StringReader reader) throws Exception {
        StringBuffer buf = new StringBuffer();
        
        buf.append(skipWhiteSpace(reader));  
        
        int ch;
        
        while ((ch = reader.read()) != -1) {
            if (Character.isWhitespace((char)ch)) {
                break;
            }
            
            buf.append((char)ch);
        }
        
        if (ch == -1) {
            throw new Exception("Unexpected EOF.");
        }
        
        String num = buf.toString();
        
        return Long.parseLong(num);
    }
	
	/**
	 * Needs two month digits 01-12 first. Other values throw, and parseLine drops the line.
	 */
	private String toUnixDate(String mmdd) {
		int monthIndex = Integer.valueOf(mmdd.substring(0, 2));
		return MONTHS[monthIndex - 1] + " " + mmdd.substring(2);
	}
	
	private String toUnixTime(String hhmm) {
		return hhmm.substring(0, 2) + ":" + hhmm.substring(2);
	}
	
	/**
	 * Parses a file date in Unix format, such as JAN 03 or DEC 05
	 * @param date the file date.
	 * @return Date the date parsed
	 * @exception ParseException if the date is invalid.
	 */
	public Date getFileDate(String date) throws ParseException {
		// Tries "MMM d", then "MMM dd". Either way the date is placed in the current year and
		// moved back a year if that lies in the future.
		Date  fileDate = null;
		try{
			SimpleDateFormat format = new SimpleDateFormat("MMM d", Locale.US);
			fileDate = format.parse(date);
		
			Calendar fileCalendar = Calendar.getInstance();
			fileCalendar.setTime(fileDate);
		
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			fileCalendar.set(Calendar.YEAR, year);
			fileDate = adjustYear(fileCalendar.getTime(), fileCalendar, year);
		}
		catch(ParseException e) {
			SimpleDateFormat format = new SimpleDateFormat("MMM dd", Locale.US);
			fileDate = format.parse(date);
		
			Calendar fileCalendar = Calendar.getInstance();
			fileCalendar.setTime(fileDate);
		
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			fileCalendar.set(Calendar.YEAR, year);
			fileDate = adjustYear(fileCalendar.getTime(), fileCalendar, year);
		}
		return fileDate;
	}

	/**
	 * Sets the locale.
	 * @param locale the desired locale.
	 */
    public void setLocale(Locale locale) {
        currentLocale = locale;
    }
}

/*
 * Turns Unix ls -l style listing lines into FtpFile objects and turns their date and time text
 * back into Date values. parse reads the listing line by line. If the first line is the LiaisonVAN
 * header, it hands the rest to LiaisonVANParser; otherwise it calls parseLine on each line.
 * parseLine splits off permissions, owner, an optional group, size, a three-token date and the
 * name with any link target; lines that fail give null and are dropped. getDateTime and
 * getFileDate fill a missing year with the current one and move it back a year when the result
 * would lie after now.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.IOTools;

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
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class UnixParser implements FtpFileParser {
	/**
	 * Index matches Calendar.MONTH, so position 0 is January; getMonthNo compares upper-cased
	 * names against this table.
	 */
	private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

	private static final int MONTHS_YEAR = 12;
	/**
	 * verifyNumberOfTokens asks for one more than this, eight tokens. That is the count of a line
	 * without a group column: permissions, links, owner, size, month, day, year or time, and name.
	 */
	private static final int MINIMUM_TOKEN_COUNT = 7;

	/**
	 * Used only by isValidMonth to build localized short month names. It is Locale.US unless
	 * setLocale changes it.
	 */
	private Locale currentLocale;

	public UnixParser() {
		currentLocale = Locale.US;
	}

	/**
	 * Empty input gives an empty enumeration. The LiaisonVAN header line itself is consumed and
	 * not passed on.
	 */
	public Enumeration parse(BufferedReader in) throws IOException {
		Vector files = new Vector();

		String line = in.readLine();

		if (null == line) {
			return files.elements();
		}

		// If the first line looks like a LiaisonVAN listing header,
		// parse the rest with the LiaisonVAN parser.
		if (line.matches(".*Type Doc.*Control.*Sender ID.*Size Date/Time Message ID.*")) {
			LiaisonVANParser liaisonParser = new LiaisonVANParser();
			return liaisonParser.parse(in);
		}

		// A do-while loop, so the first line, already read for the header check, is parsed as
		// well.
		do {
			FtpFile file = parseLine(line);

			if (null != file) {
				files.addElement(file);
			}
		} while (null != (line = in.readLine()));

		return files.elements();

	}

	/**
	 * Rebuilds a Date from the FtpFile date and HH:mm time strings. Month names follow the given
	 * locale, or US when it is null, and the given zone is applied when one is passed.
	 */
	public Date getDateTime(FtpFile file, TimeZone zone, Locale locale) throws ParseException {
		Date d = null;
		SimpleDateFormat df = null;
		try {
			if (locale != null) {
				df = new SimpleDateFormat("yyyy MMM d HH:mm", locale);
			} else {
				df = new SimpleDateFormat("yyyy MMM d HH:mm", Locale.US);
			}

			if (zone != null) {
				df.setTimeZone(zone);
			}

			// First assumes a listing without a year: date 'Dec 09' and time '10:30' are parsed as
			// the current year followed by 'Dec 09 10:30'. A date string that already holds a year
			// fails this pattern and goes to the catch branch.
			d = df.parse(new GregorianCalendar().get(Calendar.YEAR) + " " + file.getDate() + " " + file.getTime());
			Calendar cal = new GregorianCalendar();
			int currentYear = cal.get(Calendar.YEAR);
			cal.setTime(d);
			cal.set(Calendar.YEAR, currentYear);
			// Check if date from the ftp server lies into the future
			d = adjustYear(cal.getTime(), cal, currentYear);
		} catch (ParseException e) {
			// Handles dates that carry a year, such as 'Jan 05' followed by a four-digit year,
			// with the time appended. A ParseException here goes to the caller.
			if (locale != null) {
				df = new SimpleDateFormat("MMM d yyyy HH:mm", locale);
				d = df.parse(file.getDate() + " " + file.getTime());
			} else {
				df = new SimpleDateFormat("MMM d yyyy HH:mm", Locale.US);
				d = df.parse(file.getDate() + " " + file.getTime());
			}
		}
		return d;
	}

	// Checks to see if the month of the passed in date lies after the current month and, if so, adjusts the year by -1.
	private Date adjustYear(Date date, int currentYear) {
		// Compares months only, ignoring day and time.
		Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(new Date());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		if (calendar.get(Calendar.MONTH) > currentCal.get(Calendar.MONTH)) {
			calendar.set(Calendar.YEAR, currentYear - 1);
			date = calendar.getTime();
		}

		return date;
	}

	// Checks to see if the passed in date lies into the future of the current date and, if so, adjusts the year by -1.
	private Date adjustYear(Date date, Calendar calendar, int currentYear) {
		Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(new Date());

		// A date later than now is taken to belong to the previous year. The year is set on the
		// passed calendar, which changes it in place, and that calendar's time is returned.
		if (date.after(new Date())) {
			calendar.set(Calendar.YEAR, currentYear - 1);
			date = calendar.getTime();
		}

		return date;
	}

	/**
	 * Uses the default time zone and US month names.
	 */
	public Date getDateTime(FtpFile file) throws ParseException {
		return getDateTime(file, null, null);
	}

	// Return true if the group is displayed
	// otherwise, return false.
	private boolean isGroupDisplayed(String line) {
		// The sixth token is a month only when a group column is present: permissions, links,
		// owner, group, size, month. Too few tokens end in the catch and return false.
		try {
			StringTokenizer groupCheck = new StringTokenizer(line);

			for (int i=0; i<5; i++) {
				groupCheck.nextToken();
			}

			String month = groupCheck.nextToken().toLowerCase();

			return month.length() == 3 && isValidMonth(month);
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isValidMonth(String month) {
		Calendar calendar = Calendar.getInstance();
		String pattern = "MMM";
		// Day 1 is set first so that stepping through the months from, say, the 31st does not roll
		// into the next month and repeat a name.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, currentLocale);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		for (int i = 0; i < MONTHS_YEAR; i++) {
			calendar.set(Calendar.MONTH, i);

			String monthName = formatter.format(calendar.getTime());

			if (month.equalsIgnoreCase(monthName)) {
				return true;
			}
		}

		return false;
	}

	private boolean verifyNumberOfTokens(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, " ", false);
		return tokenizer.countTokens() >= MINIMUM_TOKEN_COUNT + 1;
	}

	/**
	 * Returns null for lines with fewer than eight tokens, such as a 'total 12' line, and for any
	 * line that throws while parsing.
	 */
	public FtpFile parseLine(String line) {
		try {
			if (!verifyNumberOfTokens(line)) {
				return null;
			}

			StringReader reader = new StringReader(line);
			String permissions = readField(reader);
			// Skips the link count.
			readField(reader);

			String owner = readField(reader);
			String groupOrSize = readField(reader);
			String sizeOrDate = readField(reader);

			// Getting size and group if group display is disabled
			Long possibleSize = parseSize(sizeOrDate);
			// If the fifth field is numeric, the line has a group column. For '-rw-r--r-- 1 user
			// staff 1234 Jan 5 12:00 a.txt', group is 'staff' and size is 1234. In '-rw-r--r-- 1
			// user 1234 Jan 5 12:00 a.txt' the fifth field is the month, so group is empty and the
			// fourth field is the size.
			String group = possibleSize != null ? groupOrSize :  "";
			Long size = possibleSize != null ? possibleSize :  parseSize(groupOrSize);
			// Without a group, the month token has already been consumed. A new reader therefore
			// starts with that token followed by the rest of the line, so readDate reads month,
			// day and year or time in order.
			reader = possibleSize != null ? reader: new StringReader(sizeOrDate + " " + IOTools.readFile(reader));
			UnixParserDate unixDate = readDate(reader);
			// readField stops after the single whitespace that ends the year or time, so the name
			// starts right after it. For 'lrwxrwxrwx 1 user grp 7 Jan 5 12:00 bin -> usr/bin' the
			// name stops before ' -> ' and the next call reads 'usr/bin' as the link. For other
			// entries the name takes the rest of the line and the link is empty.
			String name = readName(reader, isLink(permissions));

			String link = readName(reader, false);

			// The date string is 'MMM dd' or 'MMM dd yyyy', as readDate chose, and the time string
			// is always HH:mm. The last argument tells whether the listing showed a year.
			return new FtpFile(
					name,
					size != null ? size.longValue() : 0,
					owner,
					group,
					permissions,
					unixDate.getFormattedDateAsString(),
					unixDate.getFormattedDateAsString("HH:mm"),
					isDirectory(permissions),
					isLink(permissions),
					link, 0,
					line,
					unixDate.isYearSet()
			);
		} catch (Exception ex) {
			// An exception here, such as an unknown month or a non-numeric day, is printed, and
			// the line is dropped by returning null.
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null instead of throwing, so parseLine can test whether a field is numeric.
	 */
	private Long parseSize(String data) {
		try {
			return Long.valueOf(data);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the first non-whitespace character, which has already been consumed, so the caller
	 * must keep it.
	 */
	private char skipWhiteSpace(StringReader reader) throws Exception {
		int ch;
		while ((ch = reader.read()) != -1 && Character.isWhitespace((char)ch));
		return (char)ch;
	}

	/**
	 * Reads one whitespace-delimited token and also consumes the single whitespace character that
	 * ends it.
	 */
	private String readField(StringReader reader) throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append(skipWhiteSpace(reader));

		int ch;
		while ((ch = reader.read()) != -1 && ! Character.isWhitespace((char)ch)) {
			buf.append((char)ch);
		}

		return buf.toString();
	}

	private long readSize(StringReader reader) throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append(skipWhiteSpace(reader));

		int ch;
		while ((ch = reader.read()) != -1 && ! Character.isWhitespace((char)ch)) {
			buf.append((char)ch);
		}

		if (ch == -1) {
			throw new Exception("Unexpected EOF.");
		}

		String num = buf.toString();
		return Long.parseLong(num);
	}

	/**
	 * Reads to the end of input. For a link it reads only up to ' -> ', which is consumed and left
	 * out of the result.
	 */
	private String readName(StringReader reader, boolean isLink) throws Exception {
		StringBuffer buf = new StringBuffer();

		int ch;
		while ((ch = reader.read()) != -1) {
			buf.append((char)ch);

			if (isLink) {
				String data = buf.toString();
				if (data.endsWith(" -> ")) {
					return data.substring(0, data.length() - 4);
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Holds the Date that readDate built and the pattern matching what the listing showed, so the
	 * FtpFile date string includes a year only when the listing had one.
	 */
	private class UnixParserDate {
		private Date date;
		private String format;
		private boolean yearSet;

		private UnixParserDate(Date date, String format, boolean yearSet) {
			this.date = date;
			this.format = format;
			this.yearSet = yearSet;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public String getFormat() {
			return format;
		}

		public void setFormat(String format) {
			this.format = format;
		}

		public boolean isYearSet() {
			return yearSet;
		}

		public String getFormattedDateAsString() {
			return new SimpleDateFormat(getFormat(), Locale.ENGLISH).format(getDate());
		}

		public String getFormattedDateAsString(String format) {
			return new SimpleDateFormat(format, Locale.ENGLISH).format(getDate());
		}
	}

	/**
	 * The third token is taken as a year when it has no colon. Otherwise it is hour:minute, so
	 * '12:05' gives hour 12 and minute 5. Fields that are not set keep the values of the current
	 * moment, so the time form keeps the current year.
	 */
	private UnixParserDate readDate(StringReader reader) throws Exception {
		String month = readField(reader);
		String day = readField(reader);
		String yearOrTime = readField(reader);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MONTH, getMonthNo(month));
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));

		int index = yearOrTime.indexOf(':');
		String format = null;
		boolean yearSet = true;
		
		if (index == -1) {
			calendar.set(Calendar.YEAR, Integer.parseInt(yearOrTime));
			format = "MMM dd yyyy";
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(yearOrTime.substring(0, index)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(yearOrTime.substring(index + 1)));
			format = "MMM dd";
			yearSet = false;
		}

		return new UnixParserDate(calendar.getTime(), format, yearSet);
	}

	/**
	 * Throws for any name not in MONTHS, which makes parseLine drop the line.
	 */
	private int getMonthNo(String month) throws Exception {
		month = month.toUpperCase();

		for (int i=0; i<MONTHS.length; i++) {
			if (MONTHS[i].equals(month)) {
				return i;
			}
		}

		throw new Exception("Unsupported month: " + month);
	}

	/**
	 * Entries starting with 'l' count as directories as well as links.
	 */
	private boolean isDirectory(String permissions) {
		return permissions.startsWith("d") || permissions.startsWith("l");
	}

	private boolean isLink(String permissions) {
		return permissions.startsWith("l");
	}

	/**
	 * Gets a Date object for the given fileDate string provided.
	 * The string has a special format (MMM d)
	 * 
	 * @param date  A string that contains the date in the format - MMM d e.g. Dec 9 
	 * @throws ParseException
	 */
	public Date getFileDate(String date) throws ParseException {
		// Tries 'MMM d' and then 'MMM dd', both with US month names. The parsed date gets the
		// current year and is moved back a year if that puts it after now, so 'Dec 9' read in
		// January gives the previous December.
		Date fileDate = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat("MMM d", Locale.US);
			fileDate = format.parse(date);
			Calendar fileCalendar = Calendar.getInstance();
			fileCalendar.setTime(fileDate);
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			fileCalendar.set(Calendar.YEAR, year);
			fileDate = adjustYear(fileCalendar.getTime(), fileCalendar, year);
		} catch (ParseException e) {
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
	 * Affects only isValidMonth; readDate and getMonthNo use the fixed MONTHS table whatever the
	 * locale.
	 */
	public void setLocale(Locale locale) {
		currentLocale = locale;
	}
}

package com.pelvonia.asteria.schedule;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.jdom2.Element;

/**
 * Class for setting holidays.
 * 
 */
public class Holiday {

	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/**
	 * Invariant: kept in ascending order without duplicates. isHoliday, resetSpecificHoliday,
	 * normalize and getYearList all depend on that order.
	 */
	private List<LocalDate> _specificHoliday = new ArrayList<>();
	/**
	 * Used only for getNowYear and for stepping weeks in setWeekHoliday. Plain date lookups ignore
	 * it.
	 */
	private TimeZone _timezone = TimeZone.getDefault();

	/**
	 * Class constructor.
	 */
	public Holiday() {
		super();
	}

	/**
	 * Class constructor.
	 * 
	 * @param locale
	 *            Locale holiday
	 * @param start
	 *            start of period of the locale holiday
	 * @param end
	 *            end of perid of the locale holiday
	 */
	public Holiday(final Locale locale, final LocalDate start, final LocalDate end) {
		super();

		// Null arguments fall back to the defaults described in setLocaleHoliday.
		setLocaleHoliday(locale, start, end);
	}

	/**
	 * Returns whether the date is holiday or not.
	 * 
	 * @param date
	 *            specific date
	 * @param timezone
	 *            time zone
	 * @return whether the date is holiday or not.
	 */
	public synchronized boolean isHoliday(final Date date, final TimeZone timezone) {
		// The timezone decides which calendar day the instant falls on. The same Date can be a
		// holiday in one zone and not in another.
		final Calendar cal = Calendar.getInstance(timezone);
		cal.setTime(date);

		// Calendar months are zero-based, so 1 is added to get 1 to 12.
		return isHoliday(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Returns whether the date is holiday or not.
	 * 
	 * @param localdate
	 * @return if localdate is an holiday return true,otherwise false.
	 */
	public synchronized boolean isHoliday(final LocalDate localdate) {
		// A binary search is only correct while the list is sorted.
		return Collections.binarySearch(_specificHoliday, localdate) >= 0;
	}

	/**
	 * Returns whether the date is holiday or not.
	 * 
	 * @param year
	 *            year of specific date
	 * @param month
	 *            month of specific date
	 * @param day
	 *            day of specific date
	 * @return whether the date is holiday or not.
	 */
	public synchronized boolean isHoliday(final int year, final int month, final int day) {
		// An invalid date, such as month 13, throws DateTimeException.
		final LocalDate localdate = LocalDate.of(year, month, day);
		return isHoliday(localdate);
	}

	/**
	 * Returns whether the date is holiday or not.
	 * 
	 * @param cal
	 *            calendar
	 * @return whether the date is holiday or not.
	 */
	public synchronized boolean isHoliday(Calendar cal) {
		return isHoliday(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Merges the information of the given Holiday.
	 * 
	 * @param holiday
	 *            holiday
	 */
	public synchronized void merge(Holiday holiday) {
		// Dates are appended unsorted and sorted once at the end, rather than re-sorted for each
		// date.
		for (LocalDate specific : holiday._specificHoliday) {
			setSpecificHolidayNoSort(specific);
		}
		Collections.sort(_specificHoliday);
	}

	/**
	 * Removes the holidays before the current year.
	 */
	public synchronized void normalize() {
		int year = getNowYear();

		// The list is sorted, so all earlier years sit at the front. The loop stops at the first
		// date in the current year or later.
		while (_specificHoliday.size() > 0) {
			LocalDate localdate = _specificHoliday.get(0);
			if (localdate.getYear() < year) {
				_specificHoliday.remove(0);
			} else {
				break;
			}
		}
	}

	/**
	 * Register holiday information of the country or the area.
	 * 
	 * @param locale
	 *            local to register
	 * @param start
	 *            date of set start
	 * @param end
	 *            date of set end
	 */
	public synchronized void setLocaleHoliday(final Locale locale, final LocalDate start, final LocalDate end) {

		/*
		 * check locale
		 */
		Locale locale_ = locale;
		// Null arguments get defaults: the default locale, January 1 of this year, and December 31
		// of next year, using the system clock.
		if (locale_ == null) {
			locale_ = java.util.Locale.getDefault();
		}
		LocalDate start_ = start;
		/*
		 * check start
		 */
		if (start_ == null) {
			/*
			 * January 1 this year
			 */
			start_ = LocalDate.of(LocalDate.now().getYear(), 1, 1);
		}
		LocalDate end_ = end;
		/*
		 * check end
		 */
		if (end_ == null) {
			/*
			 * December 31 next year
			 */
			end_ = LocalDate.of(LocalDate.now().getYear() + 1, 12, 31);
		}
		/*
		 * make table of holiday
		 */
		ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.asteria.schedule.resources.HolidayData", locale_);
		// Each row of "specific" is {year, month, day}. A missing key throws
		// MissingResourceException.
		int[][] specific = (int[][]) r.getObject("specific");
		if (specific != null) {
			long lstart = ScheduleItem.calcDiffLong(start_.getYear(), start_.getMonthValue(), start_.getDayOfMonth());
			long lend = ScheduleItem.calcDiffLong(end_.getYear(), end_.getMonthValue(), end_.getDayOfMonth());
			for (int i = 0; i < specific.length; i++) {
				int year = specific[i][0];
				int month = specific[i][1];
				int day = specific[i][2];
				long lnow = ScheduleItem.calcDiffLong(year, month, day);
				/*
				 * set specific holiday only if it is within the range
				 */
				if ((lnow >= lstart) && (lnow <= lend)) {
					setSpecificHoliday(LocalDate.of(year, month, day));
				}
			}
		}
	}

	/**
	 * Returns the holidays of the country or the area.
	 * 
	 * @param locale
	 *            local to look up
	 * @param start
	 *            date of period start
	 * @param end
	 *            date of period end
	 * @return the holidays within the period
	 */
	public static List<LocalDate> getLocaleHoliday(final Locale locale, final LocalDate start, final LocalDate end) {

		/*
		 * check locale
		 */
		Locale locale_ = locale;
		if (locale_ == null) {
			locale_ = java.util.Locale.getDefault();
		}
		/*
		 * check start
		 */
		LocalDate start_ = start;
		if (start_ == null) {
			/*
			 * January 1 this year
			 */
			start_ = LocalDate.now();
			start_ = start_.withMonth(1);
			start_ = start_.withDayOfMonth(1);
		}
		/*
		 * check end
		 */
		LocalDate end_ = end;
		if (end_ == null) {
			/*
			 * December 31 next year
			 */
			end_ = LocalDate.now();
			end_ = end_.withYear(end_.getYear() + 1);
			end_ = end_.withMonth(12);
			end_ = end_.withDayOfMonth(31);
		}
		/*
		 * make table of holiday
		 */
		ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.asteria.schedule.resources.HolidayData", locale_);
		int[][] specific = (int[][]) r.getObject("specific");
		List<LocalDate> localDateList = new ArrayList<LocalDate>();
		if (specific != null) {
			long lstart = calcDiffLong(start_.getYear(), start_.getMonth().getValue(), start_.getDayOfMonth());
			long lend = calcDiffLong(end_.getYear(), end_.getMonth().getValue(), end_.getDayOfMonth());
			for (int i = 0; i < specific.length; i++) {
				int year = specific[i][0];
				int month = specific[i][1];
				int day = specific[i][2];
				long lnow = calcDiffLong(year, month, day);
				/*
				 * set specific holiday only if it is within the range
				 */
				if ((lnow >= lstart) && (lnow <= lend)) {
					localDateList.add(LocalDate.of(year, month, day));
				}
			}
		}
		return localDateList;
	}

	/**
	 * Register holiday information by week.
	 * 
	 * @param week
	 *            registered holiday information
	 * @exception IllegalArgumentException
	 *                if the argument value is not valid
	 */
	public synchronized void setWeekHoliday(final int week) throws IllegalArgumentException {

		// Covers January 1 to December 31 of the current year in _timezone.
		int year = getNowYear();
		setWeekHoliday(week, LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31));
	}

	/**
	 * Register holiday information by week.
	 * 
	 * @param week
	 *            registered holiday information
	 * @param start
	 *            start time
	 * @param end
	 *            end time
	 * 
	 * @exception IllegalArgumentException
	 *                if the argument value is not valid
	 */
	public synchronized void setWeekHoliday(final int week, final LocalDate start, final LocalDate end)
			throws IllegalArgumentException {

		// week uses Calendar.DAY_OF_WEEK numbering, 1 to 7, with SUNDAY as 1.
		if (!isValidWeek(week)) {
			throw new IllegalArgumentException();
		}

		long nend = ScheduleItem.calcDiffLong(end.getYear(), end.getMonthValue(), end.getDayOfMonth());

		Calendar cal = Calendar.getInstance(_timezone);
		// Calendar months are zero-based
		cal.set(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());

		// Moves forward to the first matching weekday on or after start.
		while (cal.get(Calendar.DAY_OF_WEEK) != week) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		for (;;) {
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);

			long n = ScheduleItem.calcDiffLong(year, month, day);
			// The end date is inclusive. The list is sorted once here, after all dates are
			// appended.
			if (n > nend) {
				Collections.sort(_specificHoliday);
				return;
			}

			setSpecificHolidayNoSort(LocalDate.of(year, month, day));

			cal.add(Calendar.DAY_OF_MONTH, 7);
		}
	}

	/**
	 * Register a specific date.
	 * 
	 * @param localdate
	 *            specific date to register
	 * 
	 * @exception IllegalArgumentException
	 *                if the argument value is not valid
	 */
	public synchronized void setSpecificHoliday(final LocalDate localdate) throws IllegalArgumentException {

		if (localdate == null) {
			throw new IllegalArgumentException();
		}
		// Sorting happens only when a new date was actually added.
		if (setSpecificHolidayNoSort(localdate)) {
			Collections.sort(_specificHoliday);
		}
	}

	/**
	 * Register a specific date without sorting.
	 * 
	 * @param localdate
	 *            specific date to register
	 * @return if the date was added return true, if it is already registered false.
	 */
	private boolean setSpecificHolidayNoSort(LocalDate localdate) {

		// Returns false for a date that is already present, so duplicates are never added.
		if (_specificHoliday.contains(localdate)) {
			return false;
		}
		_specificHoliday.add(localdate);
		return true;
	}

	/**
	 * Removes holiday information by a specific date.
	 * 
	 * @param localdate
	 *            holiday information to remove
	 * 
	 * @exception IllegalArgumentException
	 *                if the argument value is not valid
	 */
	public synchronized void resetSpecificHoliday(final LocalDate localdate) throws IllegalArgumentException {

		if (localdate == null) {
			throw new IllegalArgumentException();
		}

		// A date that is not present is ignored. Removing an entry keeps the order intact.
		int index = Collections.binarySearch(_specificHoliday, localdate);
		if (index >= 0) {
			_specificHoliday.remove(index);
		}
	}

	/**
	 * Sets the time zone.
	 * 
	 * @param timezone
	 */
	public synchronized void setTimeZone(final TimeZone timezone) {

		_timezone = timezone;
	}

	/**
	 * Acquires the time zone.
	 */
	public synchronized TimeZone getTimeZone() {

		return _timezone;
	}

	/**
	 * Returns a set of year.
	 * 
	 * @return a set of year
	 */
	public synchronized int[] getYearList() {

		// Because the list is sorted, each year appears once, in ascending order. An empty list
		// gives an empty array.
		int[] list = new int[0];

		int lastyear = -1;
		for (LocalDate localdate : _specificHoliday) {
			int year = localdate.getYear();
			if (year != lastyear) {
				lastyear = year;

				int[] listtmp = new int[list.length + 1];
				if (list.length > 0) {
					System.arraycopy(list, 0, listtmp, 0, list.length);
				}
				listtmp[list.length] = year;
				list = listtmp;
			}
		}
		return list;
	}

	/**
	 * validates <code>week</code>.
	 * 
	 * @param week
	 *            week
	 * @return whether the week is valid or not.
	 */
	public static boolean isValidWeek(final int week) {

		return ((week == 1) || (week == 2) || (week == 3) || (week == 4) || (week == 5) || (week == 6) || (week == 7));
	}

	/**
	 * Acquire information on the Holiday object.
	 * 
	 * @return information on the Holiday object
	 */
	@Override
	public synchronized String toString() {

		StringBuilder buff = new StringBuilder(128);
		buff.append("Holiday[");

		boolean bfirst = true;
		for (LocalDate localdate : _specificHoliday) {
			if (bfirst) {
				bfirst = false;
			} else {
				buff.append(", ");
			}
			buff.append(localdate.toString());
		}
		buff.append("]");
		return buff.toString();
	}

	/**
	 * it returns the current year
	 * 
	 * @return the current year
	 */
	private int getNowYear() {

		Calendar cal = Calendar.getInstance(_timezone);
		cal.setTime(new Date());

		return cal.get(Calendar.YEAR);
	}

	/**
	 * Returns a set of holiday local dates.
	 * 
	 * @return a set of holiday local dates
	 */
	public LocalDate[] getSpecificHolidays() {
		// Returns a new array, so callers cannot change the internal list through it.
		LocalDate[] ret = new LocalDate[_specificHoliday.size()];
		int n = _specificHoliday.size();
		for (int i = 0; i < n; ++i) {
			LocalDate date = _specificHoliday.get(i);
			ret[i] = LocalDate.of(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
		}
		return ret;
	}

	/**
	 * Returns the live list. Changes made through it affect this object without locking.
	 */
	List<LocalDate> getSpecificHoliday() {
		return _specificHoliday;
	}

	/**
	 * The caller must pass a sorted list with no duplicates, because the list is used as is.
	 */
	void setSpecificHoliday(List<LocalDate> specificHoliday) {
		_specificHoliday = specificHoliday;
	}

	/**
	 * Serializes data to the document element.
	 * 
	 * @param root
	 *            root element
	 */
	void saveXML(Element root) {
		Element specificElem = new Element("specific");
		root.addContent(specificElem);

		Iterator<LocalDate> it = _specificHoliday.iterator();
		while (it.hasNext()) {
			LocalDate date = it.next();
			Element dateElem = new Element("date");
			specificElem.addContent(dateElem);
			dateElem.setText(date.toString());
		}
	}

	/**
	 * Deserializes data from the document.
	 * 
	 * @param root
	 *            root element
	 * @exception IllegalArgumentException
	 *                if an error occurs
	 */
	void loadXML(Element root) throws IllegalArgumentException {
		Element specificElem = root.getChild("specific");
		if (specificElem != null) {
			List<Element> l = specificElem.getChildren("date");
			if (l != null) {
				Iterator<Element> it = l.iterator();
				while (it.hasNext()) {
					Element e = it.next();
					// Expects yyyy-MM-dd, which matches what LocalDate.toString writes in saveXML
					// for four-digit years. Other text throws DateTimeParseException.
					LocalDate ld = LocalDate.parse(e.getText(), DATE_TIME_FORMATTER);

					setSpecificHoliday(ld);
				}
			}
		}
	}

	/**
	 * Builds an ordering key, not a day count. 372 is 12 × 31, so every year gets a larger block
	 * than any month and day combination. For example, 2024-03-05 gives 752928 + 93 + 5 = 753026.
	 */
	static long calcDiffLong(int year, int month, int day) {
		return (year * 372 + month * 31 + day);
	}
}

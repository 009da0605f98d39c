package com.pelvonia.asteria.schedule;

import com.pelvonia.asteria.util.DateTimeUtil;

import java.time.LocalTime;
import java.util.BitSet;
import java.util.Calendar;

/**
 * Define schedule repete to repeat running job.
 */
public class ScheduleRepeat {

	/** End of month value on "iterator" repeat. */
	public static final int END_OF_MONTH		= 0;

	/**
	 * Repeat define type
	 */
	public static final class RepeaterType {

		/** interval */
		public static final RepeaterType INTERVAL = new RepeaterType("Interval");

		/** iterator */
		public static final RepeaterType ITERATOR = new RepeaterType("Iterator");

		private String _name;

		private RepeaterType(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return new StringBuilder(64).append("RepeaterType(").append(_name).append(')').toString();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof RepeaterType other) {
				return _name.equals(other._name);
			} else {
				return false;
			}
		}

		/**
		 * Marshall.
		 */
		public String marshall() {
			return _name;
		}

		/**
		 * Unmarshall.
		 */
		public static RepeaterType unmarshall(String s) {
			if (s.equals(INTERVAL.marshall())) {
				return INTERVAL;
			} else if (s.equals(ITERATOR.marshall())) {
				return ITERATOR;
			} else {
				return null;
			}
		}

	};

	/**
	 * Repeat iterator type
	 */
	public static final class IteratorType {

		/** weekly */
		public static final IteratorType WEEKLY = new IteratorType("Weekly");

		/** monthly */
		public static final IteratorType MONTHLY = new IteratorType("Monthly");

		private String _name;

		private IteratorType(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return new StringBuilder(64).append("IteratorType(").append(_name).append(')').toString();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof IteratorType other) {
				return _name.equals(other._name);
			} else {
				return false;
			}
		}

		/**
		 * Marshall.
		 */
		public String marshall() {
			return _name;
		}

		/**
		 * Unmarshall.
		 */
		public static IteratorType unmarshall(String s) {
			if (s.equals(WEEKLY.marshall())) {
				return WEEKLY;
			} else if (s.equals(MONTHLY.marshall())) {
				return MONTHLY;
			} else {
				return null;
			}
		}

	};

	private RepeaterType _repeaterType = RepeaterType.INTERVAL;

	private long _interval = 0;

	private IteratorType _iteratorType = null;

	private BitSet _iterator = null;

	private LocalTime _kickTime = null;

	private LocalTime _validstart = null;

	private LocalTime _validend = null;

	/**
	 * <p>Define repeat settings in interval.</p>
	 *
	 * @param interval 	interval.
	 * @throws IllegalArgumentException in invalid parameter.
	 */
	public ScheduleRepeat(long interval) throws IllegalArgumentException {
		if (interval <= 0) {
			throw new IllegalArgumentException();
		}
		_repeaterType = RepeaterType.INTERVAL;
		_interval = interval;
	}

	/**
	 * <p>Define repeat settings in interation on weekly.</p>
	 *
	 * @param localtime 	time to kick job.
	 * @throws IllegalArgumentException in invalid parameter.
	 */
	public ScheduleRepeat(LocalTime localtime)
	throws IllegalArgumentException {
		if (localtime == null) {
			throw new IllegalArgumentException();
		}
		_repeaterType = RepeaterType.ITERATOR;
		_iteratorType = IteratorType.WEEKLY;
		_kickTime = localtime;
		_iterator = new BitSet(8);
		_iterator.set(Calendar.SUNDAY);
		_iterator.set(Calendar.MONDAY);
		_iterator.set(Calendar.TUESDAY);
		_iterator.set(Calendar.WEDNESDAY);
		_iterator.set(Calendar.THURSDAY);
		_iterator.set(Calendar.FRIDAY);
		_iterator.set(Calendar.SATURDAY);
	}

	/**
	 * <p>Same as {@link #ScheduleRepeat(LocalTime)} for a time given as
	 * {@link com.pelvonia.asteria.schedule.LocalTime}.</p>
	 */
	public ScheduleRepeat(com.pelvonia.asteria.schedule.LocalTime localtime)
	throws IllegalArgumentException {
		this(localtime == null ? null : localtime.toJavaTime());
	}

	/**
	 * <p>Define repeat settings in iteration.</p>
	 *
	 * @param type	iterator type.
	 * @param localtime	time to kick job.
	 * @throws IllegalArgumentException in invalid parameter.
	 */
	public ScheduleRepeat(IteratorType type, LocalTime localtime)
	throws IllegalArgumentException {
		if (type==null || localtime==null) {
			throw new IllegalArgumentException();
		}
		_repeaterType = RepeaterType.ITERATOR;
		_iteratorType = type;
		_kickTime = localtime;
		if (IteratorType.WEEKLY.equals(type)) {
			_iterator = new BitSet(8);
		} else if (IteratorType.MONTHLY.equals(type)) {
			_iterator = new BitSet(32);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * <p>Same as {@link #ScheduleRepeat(IteratorType, LocalTime)} for a time given as
	 * {@link com.pelvonia.asteria.schedule.LocalTime}.</p>
	 */
	public ScheduleRepeat(IteratorType type, com.pelvonia.asteria.schedule.LocalTime localtime)
	throws IllegalArgumentException {
		this(type, localtime == null ? null : localtime.toJavaTime());
	}

	/**
	 * <p>Set flag to kick job on specified day of the week.</p>
	 *
	 * @param week one of {@link Calendar#SUNDAY},  {@link Calendar#MONDAY},...
	 * @throws IllegalStateException on repeat type is not "iterator" and "weekly" type.
	 * @throws IllegalArgumentException in invalid parameter.
	 */
	public void setWeekly(int week)
	throws IllegalStateException, IllegalArgumentException {
		if (!RepeaterType.ITERATOR.equals(_repeaterType) || !IteratorType.WEEKLY.equals(_iteratorType)) {
			throw new IllegalStateException();
		}
		if (week!=Calendar.SUNDAY && week!=Calendar.MONDAY && week!=Calendar.TUESDAY && week!=Calendar.WEDNESDAY
		&& week!=Calendar.THURSDAY && week!=Calendar.FRIDAY && week!=Calendar.SATURDAY) {
			throw new IllegalArgumentException();
		}
		_iterator.set(week);
	}

	/**
	 * <p>Unset flag to kick job on specified day of the week.</p>
	 *
	 * @param week one of {@link Calendar#SUNDAY},  {@link Calendar#MONDAY},...
	 * @throws IllegalStateException on repeat type is not "iterator" and "weekly" type.
	 * @throws IllegalArgumentException in invalid parameter.
	 */
	public void clearWeekly(int week)
	throws IllegalStateException, IllegalArgumentException {
		if (!RepeaterType.ITERATOR.equals(_repeaterType) || !IteratorType.WEEKLY.equals(_iteratorType)) {
			throw new IllegalStateException();
		}
		if (week!=Calendar.SUNDAY && week!=Calendar.MONDAY && week!=Calendar.TUESDAY && week!=Calendar.WEDNESDAY
		&& week!=Calendar.THURSDAY && week!=Calendar.FRIDAY && week!=Calendar.SATURDAY) {
			throw new IllegalArgumentException();
		}
		_iterator.clear(week);
	}

	/**
	 * <p>Set flag to kick job on specified day of the month.</p>
	 * <p>Use {@link ScheduleRepeat#END_OF_MONTH} to define end of month.</p>
	 *
	 * @param day day of the month.
	 * @throws IllegalStateException on repeat type is not "iterator" and "monthly" type.
	 * @throws IllegalArgumentException in invalid parameter.
	 */
	public void setMonthly(int day)
	throws IllegalStateException, IllegalArgumentException {
		if (!RepeaterType.ITERATOR.equals(_repeaterType) || !IteratorType.MONTHLY.equals(_iteratorType)) {
			throw new IllegalStateException();
		}
		if ((day<1 || day>31) && day!=END_OF_MONTH) {
			throw new IllegalArgumentException();
		}
		_iterator.set(day);
	}

	/**
	 * <p>Clear flag to kick job on specified day of the month.</p>
	 * <p>Use {@link ScheduleRepeat#END_OF_MONTH} to define end of month.</p>
	 *
	 * @param day 		day of the month.
	 * @throws IllegalStateException on repeat type is not "iterator" and "monthly" type.
	 * @throws IllegalArgumentException in invalid parameter.
	 */
	public void clearMonthly(int day)
	throws IllegalStateException, IllegalArgumentException {
		if (!RepeaterType.ITERATOR.equals(_repeaterType) || !IteratorType.MONTHLY.equals(_iteratorType)) {
			throw new IllegalStateException();
		}
		if ((day<1 || day>31) && day!=END_OF_MONTH) {
			throw new IllegalArgumentException();
		}
		_iterator.clear(day);
	}

	/**
	 * <p>Return repeat type.</p>
	 *
	 * @return repeat type.
	 */
	public RepeaterType getRepeaterType() {
		return _repeaterType;
	}

	/**
	 * <p>Return interval.</p>
	 *
	 * @return interval.
	 */
	public long getInterval() {
		return _interval;
	}

	/**
	 * <p>Return iterator type.</p>
	 *
	 * @return iterator type.
	 */
	public IteratorType getIteratorType() {
		return _iteratorType;
	}

	/**
	 * <p>Return iterator binary format.</p>
	 *
	 * @return iterator of binary format.
	 */
	public BitSet getIterator() {
		return _iterator;
	}

	/**
	 * <p>Set iterator binary format.</p>
	 *
	 * @param iterator iterator of binary format.
	 */
	void setIterator(BitSet iterator) {
		_iterator = iterator;
	}

	/**
	 * <p>Return kick time.</p>
	 *
	 * @return kick time.
	 */
	public LocalTime getKickTime() {
		return _kickTime;
	}

	/**
	 * <p>Set valid time range to kick job.</p>
	 *
	 * @param start		start valid time.
	 * @param end		end valid time.
	 */
	public void setValidTime(LocalTime start, LocalTime end) {
		_validstart = start;
		_validend = end;
	}

	/**
	 * <p>Same as {@link #setValidTime(LocalTime, LocalTime)} for times given as
	 * {@link com.pelvonia.asteria.schedule.LocalTime}; null leaves that end open.</p>
	 */
	public void setValidTime(com.pelvonia.asteria.schedule.LocalTime start, com.pelvonia.asteria.schedule.LocalTime end) {
		setValidTime(start == null ? null : start.toJavaTime(), end == null ? null : end.toJavaTime());
	}

	/**
	 * <p>Return range start valid time.</p>
	 *
	 * @return start valid time.
	 */
	public LocalTime getValidTimeStart() {
		return _validstart;
	}

	/**
	 * <p>Return range end valid time.</p>
	 *
	 * @return end valid time.
	 */
	public LocalTime getValidTimeEnd() {
		return _validend;
	}


	/**
	 * <p>Return information of kickable time.</p>
	 *
	 * @return true on kickable, false otherwise.
	 */
	public boolean isValidIterator() {
		if (!RepeaterType.ITERATOR.equals(_repeaterType)) {
			return false;
		} else if (IteratorType.WEEKLY.equals(_iteratorType)) {
			if (_iterator.get(Calendar.SUNDAY) || _iterator.get(Calendar.MONDAY)
			|| _iterator.get(Calendar.TUESDAY) || _iterator.get(Calendar.WEDNESDAY)
			|| _iterator.get(Calendar.THURSDAY) || _iterator.get(Calendar.FRIDAY)
			|| _iterator.get(Calendar.SATURDAY)) {
				return true;
			} else {
				return false;
			}
		} else {
			for (int i = 0; i <= 31; ++i) {
				if (_iterator.get(i)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder(128);
		buff.append("ScheduleRepeat[").append(_repeaterType.toString());
		if (RepeaterType.INTERVAL.equals(_repeaterType)) {
			buff.append(", ").append(_interval);
		} else if (RepeaterType.ITERATOR.equals(_repeaterType)) {
			buff.append(", ").append(_iteratorType).append(", ").append(_iterator.toString())
				.append(", ").append(DateTimeUtil.formatLocalTime(_kickTime));
		}
		buff.append(']');
		return buff.toString();
	}

}

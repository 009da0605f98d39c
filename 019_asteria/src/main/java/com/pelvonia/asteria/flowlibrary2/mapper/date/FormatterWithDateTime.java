/*
 * Parses a date string into a java.util.Date with a java.time DateTimeFormatter built from a
 * pattern, locale, zone, resolver style and an optional Japanese chronology. The parsed fields are
 * first resolved as a zoned date-time, then as a local date-time placed in the default zone. Only
 * if both fail is the string parsed again by a formatter that fills in defaults for missing
 * fields. Which defaults are used depends on the week fields the first parse produced:
 * Monday-start weeks, Sunday-start weeks, ISO weeks, a bare day of week, or plain year, month and
 * day; time defaults follow in every case. The week helpers return an error text that replaces the
 * library message if the final resolution still fails.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.util.StringUtil;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.JapaneseChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.WeekFields;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the parse contract of StrToDateStandard, so it can share one format list with the
 * SimpleDateFormat-based formatter.
 */
public class FormatterWithDateTime implements StrToDateStandard.Formatter {
	private DateTimeFormatter _dateTimeFormat = null;
	/**
	 * Zone used when the parsed fields give a local date-time but no zone; it is the same zone the
	 * formatter uses as its override.
	 */
	private ZoneId _defZoneId;

	protected FormatterWithDateTime(String formatString, Locale locale, TimeZone timezone, boolean lenient, boolean useJapaneseCalendar) {
		// ofPattern throws IllegalArgumentException for an invalid pattern, so a bad format fails
		// when the format list is built, not when a value is parsed.
		_dateTimeFormat = DateTimeFormatter.ofPattern(formatString, locale);
		if (lenient) {
			// Without this the formatter keeps the SMART style of ofPattern; LENIENT lets
			// out-of-range values roll over, for example month 13 resolves into January of the
			// next year.
			_dateTimeFormat = _dateTimeFormat.withResolverStyle(ResolverStyle.LENIENT);
		}
		// The override zone is used when the text carries no zone, so ZonedDateTime.from can
		// succeed for a plain date and time.
		_dateTimeFormat = _dateTimeFormat.withZone(timezone.toZoneId());
		if (useJapaneseCalendar) {
			// Year and era fields are then read as Japanese calendar years and eras.
			_dateTimeFormat = _dateTimeFormat.withChronology(JapaneseChronology.INSTANCE);
		}
		_defZoneId = timezone.toZoneId();
	}

	@Override
	public Date parse(String dateString) throws ParseException {
		// java.time parse and resolve errors are unchecked and pass through here unchanged; they
		// are not turned into ParseException.
		return dateTimeFormatterParseToDate(dateString);
	}
	
	/**
	 * 日付文字列を DateTimeFormatter で解析し、java.util.Date に変換する
	 * 
	 * @param dateString 解析する日付文字列
	 */
	private Date dateTimeFormatterParseToDate(String dateString)
			throws DateTimeParseException {
		// parse does not require a complete date-time; fields the pattern lacks are simply
		// unsupported in the accessor, and the checks below rely on that.
		TemporalAccessor temp = _dateTimeFormat.parse(dateString);
		ZonedDateTime ret;
		try {
			// Succeeds when the accessor holds a date, a time and a zone, the zone coming from the
			// text or from the override.
			ret = ZonedDateTime.from(temp);
		} catch (Exception e1) {
			try {
				LocalDateTime localDateTime = LocalDateTime.from(temp);
				// Second attempt: a date and time without a zone are placed in the default zone.
				ret = ZonedDateTime.of(localDateTime, _defZoneId);
			} catch (Exception e2) {
				// Last resort: the accessor is used only to see which fields are present, and the
				// original string is parsed again with defaults added.
				ret = parseWithDefaults(_dateTimeFormat, temp, dateString);
			}
		}
		// Date.from keeps millisecond precision and throws IllegalArgumentException for an instant
		// outside the range of Date.
		return Date.from(Instant.from(ret));
	}

	/** 
	 * 与えられたformatterとTemporalAccessをもとに、不足するフィールドにデフォルト値を設定したフォーマッタを生成し、
	 * 日付文字列を再解析してZonedDateTimeを生成する。
	 */
	private static ZonedDateTime parseWithDefaults(DateTimeFormatter formatter,
			TemporalAccessor temp, String dateString)
			throws DateTimeException {
		// Appending the original formatter keeps its pattern; each parseDefaulting below takes
		// effect only when the text did not supply that field.
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().append(formatter);
		// Stays empty unless a week helper finds a field combination it cannot default; a
		// non-empty value replaces the exception message at the end.
		String error = "";
		/* 週関連のデフォルトフィールドを用意。与えられたパターンが適切でない場合はIllegalDateとなる */
		// テンポラルアクセサが     週基準年/月中の週from{MONDAY}(w/W)
		//						 または   年中の週from{MONDAY}(w/W)
		//						 または   週基準年中の週from{MONDAY}(w)
		//                           を満たすなら月曜始まり
		if (isWeekBasedMondayStart(temp)) {
			error = setWeekBasedDefaultFieldsMondayStart(builder, temp);
		// テンポラルアクセサが     週基準年/月中の週from{SUNDAY}(w/W)
		//						 または   年中の週from{SUNDAY}(w/W)
		//						 または   週基準年中の週from{SUNDAY}(w)
		//                           を満たすなら日曜始まり
		} else if (isWeekBasedSundayStart(temp)) {
			error = setWeekBasedDefaultFieldsSundayStart(builder, temp);
		// テンポラルアクセサが     ISO標準週(w)
		//						 を満たすなら
		} else if (isWeekBasedIso(temp)) {
			error = setWeekBasedDefaultFieldsIso(builder, temp);
		// テンポラルアクセサが     第何週から{DAY_OF_WEEK}(E/e/c)
		//						 のみを満たすなら
		} else if (isWeekBasedDay(temp)) {
			// A day of week alone uses the Monday-start defaults: week 1 of the month when a month
			// is known, otherwise week 1 of a week-based year, which is 1970 when no year is
			// present.
			error = setWeekBasedDefaultFieldsMondayStart(builder, temp);
		} else {
			/* 年関連のデフォルトフィールドを用意。 */
			if (!temp.isSupported(ChronoField.YEAR_OF_ERA)
					&& !temp.isSupported(ChronoField.YEAR)) {
				// A value of -1 means no week-based year was parsed, so a parsed week-based year
				// below zero is also handled as absent.
				int weekBasedYear = getWeekBasedYear(temp);
				if (weekBasedYear > -1) {
					// 週基準年が明かもしれのでデフォルトに利用 
					builder.parseDefaulting(ChronoField.YEAR, weekBasedYear);
				} else if (temp.isSupported(ChronoField.ERA)) {
					// 年情報がないが、時代の情報はある場合
					builder.parseDefaulting(ChronoField.YEAR_OF_ERA, 1);
				} else {
					// 年情報がない場合
					// ISO標準
					builder.parseDefaulting(ChronoField.YEAR, 1970);
				}
			}

			/* 月関連のデフォルトフィールドを用意 */
			if (!temp.isSupported(ChronoField.MONTH_OF_YEAR) && !temp.isSupported(ChronoField.DAY_OF_YEAR)) {
				// The quarter is mapped to its first month, for example quarter 3 gives (3 - 1) *
				// 3 = 6, so month 7.
				if (temp.isSupported(IsoFields.QUARTER_OF_YEAR)) {
					// 四半期の情報がある場合
					int quarterMonth = (int)(temp.getLong(IsoFields.QUARTER_OF_YEAR) - 1) * 3;
					builder.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1 + quarterMonth);
				} else {
					// 月情報がない場合
					builder.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1);
				}
			}
			

			/* 日関連のデフォルトフィールドを用意 */
			if (!temp.isSupported(ChronoField.DAY_OF_MONTH) && !temp.isSupported(ChronoField.DAY_OF_YEAR)) {
				// A week of the month without a weekday takes day-of-week 1, which is Monday; in
				// every other case the day of the month defaults to 1.
				if (temp.isSupported(ChronoField.ALIGNED_WEEK_OF_MONTH)
					&& !temp.isSupported(ChronoField.DAY_OF_WEEK)) {
					// 週情報はあるが、曜日の情報は無い場合
					builder.parseDefaulting(ChronoField.DAY_OF_WEEK, 1);
				} else {
					// 日情報がない場合
					builder.parseDefaulting(ChronoField.DAY_OF_MONTH, 1);
				}
			}
		}

		/* 時間関連のデフォルトフィールドを用意 */
		if (!temp.isSupported(ChronoField.HOUR_OF_DAY) 
				&& !temp.isSupported(ChronoField.CLOCK_HOUR_OF_DAY) 
				&& !temp.isSupported(ChronoField.HOUR_OF_AMPM) 
				&& !temp.isSupported(ChronoField.CLOCK_HOUR_OF_AMPM) 
				&& !temp.isSupported(ChronoField.MINUTE_OF_DAY) 
				&& !temp.isSupported(ChronoField.SECOND_OF_DAY)) {
			// 時間の情報が無い場合
			builder.parseDefaulting(ChronoField.HOUR_OF_DAY, 0);
		} else if (!temp.isSupported(ChronoField.HOUR_OF_DAY) 
				&& !temp.isSupported(ChronoField.CLOCK_HOUR_OF_DAY)
				&& !temp.isSupported(ChronoField.MINUTE_OF_DAY) 
				&& !temp.isSupported(ChronoField.SECOND_OF_DAY)
				&& !temp.isSupported(ChronoField.AMPM_OF_DAY)) {
			// 時間情報はあるが、AMPMの情報は無い場合
			builder.parseDefaulting(ChronoField.AMPM_OF_DAY, 0);
		}

		/* 分関連のデフォルトフィールドを用意 */
		if (!temp.isSupported(ChronoField.MINUTE_OF_DAY) 
				&& !temp.isSupported(ChronoField.MINUTE_OF_HOUR)
				&& !temp.isSupported(ChronoField.SECOND_OF_DAY)) {
			// The hour defaults above set hour 0 when no hour field exists, and AM (0) when a
			// 12-hour field is present without AM/PM; minutes default to 0 only when no
			// minute-bearing field exists.
			builder.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0);
		}

		/* 秒関連のデフォルトフィールドを用意 */
		if (!temp.isSupported(ChronoField.SECOND_OF_DAY) 
				&& !temp.isSupported(ChronoField.SECOND_OF_MINUTE)) {
			builder.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0);
		}

		// The built formatter has no chronology or zone override, so the next line copies both
		// from the original formatter.
		DateTimeFormatter formatterWithDefault = builder.toFormatter(formatter.getLocale());
		formatterWithDefault = formatterWithDefault.withChronology(formatter.getChronology()).withZone(formatter.getZone());
		// A DateTimeParseException from this second parse passes through unchanged; the error text
		// is used only when resolution fails below.
		temp = formatterWithDefault.parse(dateString);

		try {
			return ZonedDateTime.from(temp);
		} catch (DateTimeException e) {
			// The helper's message, for example "Day of week (E/e/c) required", tells the user
			// which pattern letter is missing instead of showing the generic resolution error.
			if(!StringUtil.isEmpty(error)) {
				throw new DateTimeException(error);
			}
			throw e;
		}
	}
	
	/**
	 * The first week-based year found wins: WeekFields.ISO, then SUNDAY_START, then IsoFields. The
	 * method returns -1 when none is present.
	 */
	private static int getWeekBasedYear(TemporalAccessor temp) {
		if (temp.isSupported(WeekFields.ISO.weekBasedYear())) {
			return temp.get(WeekFields.ISO.weekBasedYear());
		} else if (temp.isSupported(WeekFields.SUNDAY_START.weekBasedYear())) {
			return temp.get(WeekFields.SUNDAY_START.weekBasedYear());
		} else if (temp.isSupported(IsoFields.WEEK_BASED_YEAR)) {
			return temp.get(IsoFields.WEEK_BASED_YEAR);
		}
		return -1;
	}
	
	/** 
	 * テンポラルアクセサが     週基準年/月中の週from{MONDAY}(w/W)
	 *						 または   年中の週from{MONDAY}(w/W)
	 *						 または   週基準年中の週from{MONDAY}(w)
	 *                           を満たすなら月曜始まり
	 */
	private static boolean isWeekBasedMondayStart(TemporalAccessor temp) {
		// Tested before the Sunday-start check, so an accessor holding both kinds of week field
		// gets Monday-start defaults.
		if (temp.isSupported(WeekFields.ISO.weekOfMonth())
				|| temp.isSupported(WeekFields.ISO.weekOfWeekBasedYear())
				|| temp.isSupported(WeekFields.ISO.weekOfYear())) {
			return true;
		}
		return false;
	}
	
	/**
	 * デフォルトのフィールドをbuilderに設定する
	 * @param builder 設定するbuilder
	 * @param temp 足りないフィールドの判断に利用するテンポラルアクセサ
	 * @return エラーメッセージ（エラーが無い場合は空文字列）
	 */
	private static String setWeekBasedDefaultFieldsMondayStart(
			DateTimeFormatterBuilder builder, TemporalAccessor temp) {
		String error = "";
		// 週基準年の確認を行うかどうかのフラグ
		boolean checkWeekBasedYear = true;
		// Runs only when there is neither a week of the week-based year nor a week of the year, so
		// the week still has to be placed somewhere.
		if (!temp.isSupported(WeekFields.ISO.weekOfWeekBasedYear())
				&& !temp.isSupported(WeekFields.ISO.weekOfYear())) {
			if (temp.isSupported(WeekFields.ISO.weekOfMonth())) {
				checkWeekBasedYear = false;
				// 月情報が無い場合
				if (!temp.isSupported(ChronoField.MONTH_OF_YEAR)) {
					builder.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1);
				}

				// A week of the month can only be placed with a proleptic year; any other year
				// field gives an error instead of a guess, and no year at all gives 1970.
				if (!temp.isSupported(ChronoField.YEAR)) {
					if (temp.isSupported(WeekFields.ISO.weekOfWeekBasedYear())
						|| temp.isSupported(WeekFields.ISO.weekBasedYear())
						|| temp.isSupported(ChronoField.YEAR_OF_ERA)) {
						// 何かしらの年情報があるが、通常年情報はない場合
						error = "Year (u) required";
					} else {
						builder.parseDefaulting(ChronoField.YEAR, 1970);
					}
				}
			// 週情報は無いが、月情報がある場合
			} else if (temp.isSupported(ChronoField.MONTH_OF_YEAR)) {
				// A month without a week takes week 1 of that month, and the week-based year is
				// then not needed.
				builder.parseDefaulting(WeekFields.ISO.weekOfMonth(), 1);
				checkWeekBasedYear = false;
			// 週情報も月情報も無い場合
			} else {
				// With neither week nor month, week 1 of the week-based year is used, and the
				// check below supplies that year.
				builder.parseDefaulting(WeekFields.ISO.weekOfWeekBasedYear(), 1);
			}
		}
		if (checkWeekBasedYear) {
			if (!temp.isSupported(WeekFields.ISO.weekBasedYear()) 
					|| temp.isSupported(WeekFields.ISO.weekOfWeekBasedYear())) {
				// 週基準年が無い、または週基準年中の週がある場合
				if (!temp.isSupported(ChronoField.YEAR) && !temp.isSupported(ChronoField.YEAR_OF_ERA)) {
					// The week-based year defaults to 1970 only when no calendar year is present;
					// a calendar year cannot stand in for it, so that case sets an error.
					builder.parseDefaulting(WeekFields.ISO.weekBasedYear(), 1970);
				} else {
					if (temp.isSupported(ChronoField.YEAR_OF_ERA) 
							|| temp.isSupported(ChronoField.YEAR)) {
						error = "Week based year (Y) required";
					}
				}
			}
		}
		// The weekday defaults to 1, the first day of an ISO week. A day of the month without a
		// weekday cannot be resolved through week fields, so it sets an error.
		if (!temp.isSupported(WeekFields.ISO.dayOfWeek())
				&& !temp.isSupported(ChronoField.DAY_OF_WEEK)) {
			// 曜日情報が無い場合
			if (temp.isSupported(ChronoField.DAY_OF_MONTH)) {
				// 日情報はあるが、曜日情報は無い場合
				error = "Day of week (E/e/c) required";
			} else {
				builder.parseDefaulting(WeekFields.ISO.dayOfWeek(), 1);
			}
		}
		return error;
	}

	/** 
	 * テンポラルアクセサが     週基準年/月中の週from{SUNDAY}(w/W)
	 *						 または   年中の週from{SUNDAY}(w/W)
	 *						 または   週基準年中の週from{SUNDAY}(w)
	 *                           を満たすなら日曜始まり
	 */
	private static boolean isWeekBasedSundayStart(TemporalAccessor temp) {
		if (temp.isSupported(WeekFields.SUNDAY_START.weekOfMonth())
				|| temp.isSupported(WeekFields.SUNDAY_START.weekOfWeekBasedYear())
				|| temp.isSupported(WeekFields.SUNDAY_START.weekOfYear())) {
			return true;
		}
		return false;
	}

	/**
	 * デフォルトのフィールドをbuilderに設定する
	 * @param builder 設定するbuilder
	 * @param temp 足りないフィールドの判断に利用するテンポラルアクセサ
	 * @return エラーメッセージ（エラーが無い場合は空文字列）
	 */
	private static String setWeekBasedDefaultFieldsSundayStart(
			DateTimeFormatterBuilder builder, TemporalAccessor temp) {
		// Mirrors the Monday-start helper using WeekFields.SUNDAY_START, where day-of-week 1 is
		// Sunday.
		String error = "";
		// 週基準年の確認を行うかどうかのフラグ
		boolean checkWeekBasedYear = true;
		if (!temp.isSupported(WeekFields.SUNDAY_START.weekOfWeekBasedYear())
				&& !temp.isSupported(WeekFields.SUNDAY_START.weekOfYear())) {
			if (temp.isSupported(WeekFields.SUNDAY_START.weekOfMonth())) {
				checkWeekBasedYear = false;
				// 月情報が無い場合
				if (!temp.isSupported(ChronoField.MONTH_OF_YEAR)) {
					builder.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1);
				}

				if (!temp.isSupported(ChronoField.YEAR)) {
					if (temp.isSupported(WeekFields.SUNDAY_START.weekOfWeekBasedYear())
						|| temp.isSupported(WeekFields.SUNDAY_START.weekBasedYear())
						|| temp.isSupported(ChronoField.YEAR_OF_ERA)) {
						// 何かしらの年情報があるが、通常年情報はない場合
						error = "Year (u) required";
					} else {
						builder.parseDefaulting(ChronoField.YEAR, 1970);
					}
				}
			// 週情報は無いが、月情報がある場合
			} else if (temp.isSupported(ChronoField.MONTH_OF_YEAR)) {
				builder.parseDefaulting(WeekFields.SUNDAY_START.weekOfMonth(), 1);
				checkWeekBasedYear = false;
			// 週情報も月情報も無い場合
			} else {
				builder.parseDefaulting(WeekFields.SUNDAY_START.weekOfWeekBasedYear(), 1);
			}
		}
		if (checkWeekBasedYear) {
			if (!temp.isSupported(WeekFields.SUNDAY_START.weekBasedYear()) 
					|| temp.isSupported(WeekFields.SUNDAY_START.weekOfWeekBasedYear())) {
				// 週基準年が無い、または週基準年中の週がある場合
				if (!temp.isSupported(ChronoField.YEAR) && !temp.isSupported(ChronoField.YEAR_OF_ERA)) {
					builder.parseDefaulting(WeekFields.SUNDAY_START.weekBasedYear(), 1970);
				} else {
					if (temp.isSupported(ChronoField.YEAR_OF_ERA) 
							|| temp.isSupported(ChronoField.YEAR)) {
						error = "Week based year (Y) required";
					}
				}
			}
		}
		if (!temp.isSupported(WeekFields.SUNDAY_START.dayOfWeek())
				&& !temp.isSupported(ChronoField.DAY_OF_WEEK)) {
			// 曜日情報が無い場合
			if (temp.isSupported(ChronoField.DAY_OF_MONTH)) {
				// 日情報はあるが、曜日情報は無い場合
				error = "Day of week (E/e/c) required";
			} else {
				builder.parseDefaulting(WeekFields.SUNDAY_START.dayOfWeek(), 1);
			}
		}
		return error;
	}

	/**
	 * テンポラルアクセサが     ISO標準週(w)
	 *						 を満たすなら
	 */
	private static boolean isWeekBasedIso(TemporalAccessor temp) {
		if (!temp.isSupported(IsoFields.WEEK_OF_WEEK_BASED_YEAR)) {
			return false;
		}
		return true;
	}

	/**
	 * デフォルトのフィールドをbuilderに設定する
	 * @param builder 設定するbuilder
	 * @param temp 足りないフィールドの判断に利用するテンポラルアクセサ
	 * @return エラーメッセージ（エラーが無い場合は空文字列）
	 */
	private static String setWeekBasedDefaultFieldsIso(DateTimeFormatterBuilder builder, TemporalAccessor temp) {
		// A calendar year is copied as the ISO week-based year, for example year 2020 gives
		// week-based year 2020; a year of era gives an error, and no year gives 1970.
		String error = "";
		// ISO標準週の場合は、曜日、年週、ISO基準年の設定のみを行う
		if (!temp.isSupported(IsoFields.WEEK_BASED_YEAR)) {
			if (temp.isSupported(ChronoField.YEAR_OF_ERA)) {
				// 紀元年の情報はあるが、ISO基準年の情報がない場合
				error = "Week based year (Y) required";
			} else if (temp.isSupported(ChronoField.YEAR)) {
				// 年の情報はあるが、ISO基準年の情報がない場合
				builder.parseDefaulting(IsoFields.WEEK_BASED_YEAR, temp.get(ChronoField.YEAR));
			} else {
				builder.parseDefaulting(IsoFields.WEEK_BASED_YEAR, 1970);
			}
		}
		if (!temp.isSupported(IsoFields.WEEK_OF_WEEK_BASED_YEAR)) {
			// Week 1 is used only when no ISO week is present.
			builder.parseDefaulting(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 1);
		}
		// 曜日情報が無い場合
		if (!temp.isSupported(ChronoField.DAY_OF_WEEK)
				&& !temp.isSupported(ChronoField.DAY_OF_WEEK)) {
			if (temp.isSupported(ChronoField.DAY_OF_MONTH)) {
				// 日情報はあるが、曜日情報は無い場合
				error = "Day of week (E/e/c) required";
			} else {
				// With no weekday and no day of month, the ISO weekday defaults to 1, which is
				// Monday.
				builder.parseDefaulting(ChronoField.DAY_OF_WEEK, 1);
			}
		}
		return error;
	}
	
	/**
	 * テンポラルアクセサが     第何週から{DAY_OF_WEEK}(E/e/c)
	 *						 のみを満たすなら
	 */
	private static boolean isWeekBasedDay(TemporalAccessor temp) {
		// Reached only when no week-of field matched; the method is true for a weekday that has no
		// aligned week of the month.
		if ((temp.isSupported(ChronoField.DAY_OF_WEEK)
				|| temp.isSupported(WeekFields.ISO.dayOfWeek())
				|| temp.isSupported(WeekFields.SUNDAY_START.dayOfWeek())) 
			&& !temp.isSupported(ChronoField.ALIGNED_WEEK_OF_MONTH)) {
			return true;
		}
		return false;
	}

}

/*
 * Extends the pattern parser with four conversion characters: h prints the host name of the
 * event's address, H adds its IP address, s prints the service name and d prints the time stamp.
 * finalizeConverter picks a converter for each of these characters, clears the literal buffer and
 * adds the converter; every other character goes to the base parser. The host and service
 * converters read an ALoggingEvent and yield null for any other event.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.log.helpers.AbsoluteTimeDateFormat;
import com.pelvonia.log.helpers.DateTimeDateFormat;
import com.pelvonia.log.helpers.FormattingInfo;
import com.pelvonia.log.helpers.ISO8601DateFormat;
import com.pelvonia.log.helpers.PatternConverter;
import com.pelvonia.log.helpers.PatternParser;
import com.pelvonia.log.spi.LoggingEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 패턴 포맷 확장. Host name (h, H), service name (s), date (d).
 */
public class APatternParser extends PatternParser {

	/**
	 * Base for converters that need the extra fields of ALoggingEvent: the LoggingEvent entry
	 * point casts and forwards, and returns null when the event is of another type.
	 */
	private static abstract class APatternConverter extends PatternConverter {
		APatternConverter(FormattingInfo f) {
			super(f);
		}

		public abstract String convert(ALoggingEvent event);


		public String convert(LoggingEvent event) {
			if (event instanceof ALoggingEvent) {
				return convert((ALoggingEvent)event);
			}
			return null;
		}

	}

	/**
	 * Formats an event's time with the DateFormat chosen by the parser. It takes the time from
	 * getTimeStamp on an ALoggingEvent and from the timeStamp field otherwise.
	 */
	private static class DatePatternConverter extends PatternConverter {
		private DateFormat _df;
		private Date _date = new Date();

		DatePatternConverter(FormattingInfo f, DateFormat df) {
			super(f);
			_df = df;
		}

		public String convert(LoggingEvent event) {
			//Reusing the "_date" instance field avoids creating a Date per event
			if (event instanceof ALoggingEvent) {
				_date.setTime(((ALoggingEvent)event).getTimeStamp());
			} else {
				_date.setTime(event.timeStamp);
			}
			String converted = null;
			// Any exception from the format leaves converted null, and that null is returned.
			try {
				converted = _df.format(_date);
			} catch (Exception ex) {
			}
			return converted;
		}
	}

	/**
	 * Appends a slash and the textual IP address to the host name built by the parent. For
	 * example, precision 1 on host web1.example.com gives web1/10.0.0.5.
	 */
	private static class HostnameWithIPPatternConverter
			extends HostnamePatternConverter {

		HostnameWithIPPatternConverter(FormattingInfo f, int precision) {
			super(f, precision);
		}

		public String convert(ALoggingEvent event) {
			return super.convert(event) + "/" + event.getAddress().getHostAddress();
		}

	}


	private static class HostnamePatternConverter extends APatternConverter {

		/**
		 * Number of leading dot-separated labels to keep; zero or less keeps the whole name.
		 */
		private int _precision;

		HostnamePatternConverter(FormattingInfo f, int precision) {
			super(f);
			_precision = precision;
		}

		public String convert(ALoggingEvent event) {
			String hostname = event.getAddress().getHostName();
			if (_precision <= 0) {
				return hostname;

			} else {
				// Each pass moves end to the next dot after the previous one. For precision 2 and
				// web1.example.com, the dots at 4 and 12 are found and web1.example is returned. A
				// name with fewer dots than the precision is returned whole.
				int end = -1;
				for (int i = _precision; i > 0; i--) {
					end = hostname.indexOf('.', end + 1);
					if (end < 0) {
						return hostname;
					}
				}
				return hostname.substring(0, end);
			}
		}
	}

	private static class ServicenamePatternConverter extends APatternConverter {

		ServicenamePatternConverter(FormattingInfo f) {
			super(f);
		}

		public String convert(ALoggingEvent event) {
			return event.getServiceName();
		}
	}


	public APatternParser(String pattern) {
		super(pattern);
	}

	/**
	 * Handles the character that ends a conversion specifier. h and H read a numeric precision
	 * option and d reads a string option; the base parser never sees d, because only the default
	 * branch calls super.
	 */
	public void finalizeConverter(char c) {
		PatternConverter pc = null;
		switch (c) {
		case 'h':
			pc = new HostnamePatternConverter(formattingInfo, extractPrecisionOption());
			// Clears the buffered literal text before the converter is added; every branch here
			// does the same.
			currentLiteral.setLength(0);
			addConverter(pc);
			break;
		case 's':
			pc = new ServicenamePatternConverter(formattingInfo);
			currentLiteral.setLength(0);
			addConverter(pc);
			break;
		case 'd':
			// The d option selects the format. No option or ISO8601 gives ISO8601DateFormat,
			// ABSOLUTE and DATE pick their helper formats, all matched without regard to case, and
			// any other text is used as a SimpleDateFormat pattern.
			String dateFormatStr = "ISO8601";
			String dOpt = extractOption();
			if (dOpt != null) {
				dateFormatStr = dOpt;
			}

			DateFormat df;
			if (dateFormatStr.equalsIgnoreCase("ISO8601")) {
				df = new ISO8601DateFormat();
			} else if (dateFormatStr.equalsIgnoreCase("ABSOLUTE")) {
				df = new AbsoluteTimeDateFormat();
			} else if (dateFormatStr.equalsIgnoreCase("DATE")) {
				df = new DateTimeDateFormat();
			} else {
				try {
					df = new SimpleDateFormat(dateFormatStr);
				} catch (IllegalArgumentException e) {
					df = new ISO8601DateFormat();
				}
			}
			pc = new APatternParser.DatePatternConverter(formattingInfo, df);
			currentLiteral.setLength(0);
			addConverter(pc);
			break;
		case 'H':
			pc = new HostnameWithIPPatternConverter(formattingInfo, extractPrecisionOption());
			currentLiteral.setLength(0);
			addConverter(pc);
			break;
		default:
			super.finalizeConverter(c);
			break;
		}
	}
}

/*
 * Converts flow Values into plain objects for writing to cells, and cell objects back into typed
 * Values. When the Excel library lacks native boolean or date support, booleans become numbers and
 * dates become day serials. dateToDouble and doubleToDate translate between Date and those
 * serials, and both depend on the Calendar passed in.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.excel.ExcelUtil;
import com.pelvonia.asteria.value.FlowDateFormat;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class CellUtil {
	public static Object valueToObject(Value value, boolean bExportNullAsZero, Calendar c,

			ExcelUtil library) {
		// An absent Value becomes an empty string, as does a null Value unless nulls are exported
		// as zero.
		if (value == null || value.isNull() && !bExportNullAsZero)
			return "";

		Value.Type type = value.getType();

		if (type == Value.TYPE_STRING || type == Value.TYPE_BINARY)
			return value.toString();

		double dVal = Double.NaN;
		// Whole numbers are returned as Long, so 3.0 gives 3L, while 2.5 stays a double.
		if (type == Value.TYPE_INTEGER || type == Value.TYPE_DECIMAL) {
			double d = value.doubleValue();
			long l = value.longValue();
			if (d == l)
				return l;
			dVal = d;
		}
		else
			if (type == Value.TYPE_BOOLEAN) {
				if (library.booleanSupported())
					return value.booleanValue() ? Boolean.TRUE : Boolean.FALSE;
				return value.longValue();
			}
			else
				if (type == Value.TYPE_DATETIME) {
					if (library.dateSupported()) {
						return value.dateValue();
					}
					dVal = dateToDouble(value.dateValue(), c);
				}
				else if (type == Value.TYPE_DOUBLE) {
					dVal = value.doubleValue();
				}

		// Types not handled above leave dVal as NaN and therefore yield an empty string.
		return Double.isNaN(dVal) ? "" : dVal;
	}

	public static Value cellToValue(Object oValue, Value.Type type, Calendar c)
			throws ValueConvertException {
		// A missing cell is treated as empty text, so every branch below sees a non-null object.
		if (oValue == null)
			oValue = "";

		if (type == Value.TYPE_DATETIME) {
			if (oValue instanceof Date)
				return new Value((Date) oValue);

			double d = 0;
			if (oValue instanceof Number)
				d = ((Number) oValue).doubleValue();
			else
				if (oValue instanceof String) {
					try {
						d = Double.valueOf((String) oValue).doubleValue();
					}
					catch (NumberFormatException e) {
						// Non-numeric text returns new Value(type) instead of throwing, which is
						// the same result an unsupported object type gets.
						return new Value(type);
					}
				}
				else
					return new Value(type);

			return new Value(doubleToDate(d, c));
		}

		if (type == Value.TYPE_INTEGER) {
			if (oValue instanceof Long)
				return new Value(((Long) oValue).longValue());

			if (oValue instanceof Number)
				return new Value(((Number) oValue).longValue());

			if (oValue instanceof String) {
				try {
					return new Value(type, (String) oValue);
				}
				catch (ValueConvertException e) {
					// Text that is not an integer is retried as a double and truncated, so "2.7"
					// gives 2. If that retry also fails, a conversion error is thrown.
					try {
						return new Value(Double.valueOf((String) oValue).longValue());
					}
					catch (NumberFormatException e2) {
						throw new ValueConvertException(e2, type, oValue);
					}
				}
			}

			if (oValue instanceof Boolean)
				return new Value(((Boolean) oValue).booleanValue() ? 1 : 0);

			if (oValue instanceof Date)
				return new Value((long) dateToDouble((Date) oValue, c));
		}
		else
			if (type == Value.TYPE_BOOLEAN) {
				if (oValue instanceof Boolean)
					return new Value((Boolean) oValue);

				if (oValue instanceof Number)
					return new Value(((Number) oValue).longValue() != 0);

				if (oValue instanceof String)
					return new Value(type, (String) oValue);

				if (oValue instanceof Date)
					return new Value(false);
			}
			else
				if (type == Value.TYPE_DECIMAL) {
					// Numbers pass through toString, so a Double keeps its printed digits in the
					// BigDecimal.
					if (oValue instanceof Number)
						return new Value(new BigDecimal(oValue.toString()));

					if (oValue instanceof String)
						return new Value(type, (String) oValue);

					if (oValue instanceof Boolean)
						return new Value(new BigDecimal(((Boolean) oValue).booleanValue() ? 1 : 0));

					if (oValue instanceof Date)
						return new Value(new BigDecimal(String.valueOf(dateToDouble(
								(Date) oValue, c))));
				}
				else
					if (type == Value.TYPE_DOUBLE) {
						if (oValue instanceof Number)
							return new Value(((Number) oValue).doubleValue());

						if (oValue instanceof String)
							return new Value(type, (String) oValue);

						if (oValue instanceof Boolean)
							return new Value(new BigDecimal(((Boolean) oValue).booleanValue() ? 1.0
									: 0.0));

						if (oValue instanceof Date)
							return new Value(dateToDouble((Date) oValue, c));
					}
					else
						if (type == Value.TYPE_STRING || type == Value.TYPE_BINARY) {
							String str;
							if (oValue instanceof String)
								str = (String) oValue;
							else
								if (oValue instanceof Date) {

									str = FlowDateFormat.getThreadInstance().format((Date) oValue);
								}
								else
									str = oValue.toString();

							if (type == Value.TYPE_BINARY)
								return new Value(str.getBytes());
							else
								return new Value(str);
						}

		// Any object type not matched in the chosen branch falls through to new Value(type).
		return new Value(type);
	}

	public static double dateToDouble(Date date, Calendar c) {
		// Uses the zone's raw offset, so daylight saving is not applied. With an offset of 0, time
		// 0 gives 0 / 86400000 + 25569 = 25569.0.
		double d = date.getTime() + c.getTimeZone().getRawOffset();

		d /= 24 * 60 * 60 * 1000;
		d += 25569.0;
		return d;
	}

	public static Date doubleToDate(double d, Calendar cal) {
		// The caller's Calendar is cleared and reset to 31 December 1899 (month 11), so its
		// earlier state is lost.
		cal.clear();
		cal.set(1899, 11, 31);

		int day = (int) Math.floor(d);
		if (day != 0)
			cal.add(Calendar.DAY_OF_MONTH, (day < 61) ? day : day - 1);
		if (d != day) {
			d -= day;
			// The fraction of a day becomes rounded milliseconds, so 0.5 adds 43200000 ms, which
			// is noon.
			cal.add(Calendar.MILLISECOND, (int) Math.floor((24 * 60 * 60 * 1000) * d + 0.5));
		}

		return cal.getTime();
	}
}

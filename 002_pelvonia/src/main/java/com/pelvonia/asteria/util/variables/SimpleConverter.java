/*
 * Converts values among String, Long, Double, BigDecimal, Date and byte arrays, falling back to a
 * fixed default when the input is null, of an unhandled type, or fails to parse. Byte arrays and
 * strings convert through the configured encoding, or the platform default when it is null, and
 * the number and date conversions from bytes decode to text and recurse into the string path.
 * Dates print with one pattern and parse by trying a fixed sequence of patterns. toType picks the
 * method for a Variant type constant, and the getters expose the defaults.
 */
package com.pelvonia.asteria.util.variables;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SimpleConverter implements Converter {

	/**
	 * Charset name for text and byte conversions; null means the platform default, and an unknown
	 * name makes those conversions return the default.
	 */
	private String _strEncoding = null;
	/**
	 * Formats every Date in toString and is the first pattern tried by toDate; the pattern given
	 * to the constructor, or one with milliseconds and a zone name when null. SimpleDateFormat
	 * keeps parse state, so one converter should not be used by several threads at once.
	 */
	private SimpleDateFormat _format = null;
	private SimpleDateFormat _format2 = null;
	private SimpleDateFormat _format3 = null;
	private SimpleDateFormat _format4 = null;
	private SimpleDateFormat _format5 = null;
	private SimpleDateFormat _format6 = null;
	
	private static final Long DEFAULT_INTEGER = 0L;
	private static final Double DEFAULT_DOUBLE = 0.0d;
	private static final BigDecimal DEFAULT_DECIMAL = new BigDecimal("0");
	private static final String DEFAULT_STRING = "";
	/**
	 * Epoch zero; Date is mutable, so toDate and getDefaultDatetime hand out clones instead of
	 * this object.
	 */
	private static final Date DEFAULT_DATETIME = new Date(0);
	/**
	 * This one empty array is returned to every caller.
	 */
	private static final byte[] DEFAULT_BINARY = new byte[0];
	
	public SimpleConverter(String strEncoding, String strDateFormat) {
		_strEncoding = strEncoding;
		_format = new SimpleDateFormat(
			(strDateFormat == null) ? "yyyy-MM-dd'T'HH:mm:ss'.'SSS z" : strDateFormat
		);
		_format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
		_format3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS");
		_format4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		_format5 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS");
		_format6 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
	}
	
	public String toString(Object item)
	{
		// Numbers use their own toString, so Double 1.0 gives "1.0"; bytes in an unknown encoding
		// give the empty string.
		if (item == null) return ("");
		
		if (item instanceof String) return ((String)item);
		if (item instanceof Long) return (item.toString());
		if (item instanceof byte[]) {
			if (_strEncoding == null) {				
				return (new String((byte[])item));
			} else {
				try {
					return (new String((byte[])item, _strEncoding));
				} catch (UnsupportedEncodingException ex) {
					return ("");
				}
			}
		}
		if (item instanceof Double) return (item.toString());
		if (item instanceof Date) return (_format.format((Date)item));
		if (item instanceof BigDecimal) return (item.toString());
		return ("");
	}

	public Long toInteger(Object item)
	{
		if (item == null) return (DEFAULT_INTEGER);

		if (item instanceof String) {
			try {
				// Surrounding blanks are trimmed, so " 42 " gives 42, but a decimal such as "4.5"
				// fails and gives 0.
				return (Long.valueOf(((String)item).trim()));
			} catch (NumberFormatException ex) {
				return (DEFAULT_INTEGER);
			}
		}
		if (item instanceof Long) return ((Long)item);
		if (item instanceof byte[]) {
			try {
				if (_strEncoding == null) return (toInteger(new String((byte[])item)));
				return (toInteger(new String((byte[])item, _strEncoding)));
			} catch (UnsupportedEncodingException ex) {
				return (DEFAULT_INTEGER);
			}
		}
		// Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; a Date gives its milliseconds
		// since the epoch.
		if (item instanceof Double) return (((Double)item).longValue());
		if (item instanceof Date) return (((Date)item).getTime());
		if (item instanceof BigDecimal) return (((BigDecimal)item).longValue());
		return (DEFAULT_INTEGER);
	}
	
	public byte[] toBinary(Object item)
	{
		if (item == null) return (DEFAULT_BINARY);
		
		if (item instanceof String) {
			byte[] bytes;
			if (_strEncoding == null) {
				bytes = ((String)item).getBytes();
			} else {
				try {
					bytes = ((String)item).getBytes(_strEncoding);
				} catch (UnsupportedEncodingException ex) {
					return (DEFAULT_BINARY);
				}
			}
			return (bytes);
		}
		// The caller's array is returned as the same object.
		if (item instanceof byte[] ) return ((byte[])item);
		if (item instanceof Long || item instanceof Double || item instanceof Date || item instanceof BigDecimal) {
			// Numbers and dates go through toString first, so Long 42 becomes the encoded bytes of
			// "42" and a Date the bytes of its formatted text.
			String strItem = toString(item);
			if (_strEncoding == null) {
				return (strItem.getBytes());
			} else {
				try {
					return (strItem.getBytes(_strEncoding));
				} catch (UnsupportedEncodingException ex) {
					return (DEFAULT_BINARY);
				}
			}
		}
		
		return (DEFAULT_BINARY);	
	}
	
	public Double toDouble(Object item)
	{
		if (item == null) return (DEFAULT_DOUBLE);
		
		if (item instanceof String) {
			try {
				return (Double.valueOf((String)item));
			} catch (NumberFormatException ex) {
				return (DEFAULT_DOUBLE);
			}
		}
		if (item instanceof Long) return (((Long)item).doubleValue());
		if (item instanceof byte[]) {
			try {
				if (_strEncoding == null) return (toDouble(new String((byte[])item)));
				return (toDouble(new String((byte[])item, _strEncoding)));
			} catch (UnsupportedEncodingException ex) {
				return (DEFAULT_DOUBLE);
			}
		}
		if (item instanceof Double) return ((Double)item);
		if (item instanceof Date) {
			Long lItem = ((Date)item).getTime();
			return (lItem.doubleValue());
		}
		if (item instanceof BigDecimal) return (((BigDecimal)item).doubleValue());
		return (DEFAULT_DOUBLE);
	}
	
	public Date toDate(Object item)
	{
		if (item == null) return ((Date)DEFAULT_DATETIME.clone());
		
		// Patterns are tried longest first because parse(String) accepts a prefix: trying the
		// seconds-only pattern first on "2002-04-05T12:34:56.987" would succeed and drop the 987
		// ms.
		if (item instanceof String) {
			String strItem = (String)item;
			Date dateItem = null;
			try {
				dateItem = _format.parse(strItem);
			} catch (ParseException ex) {
			}
			if (dateItem != null) return (dateItem);
			try {
				dateItem = _format2.parse(strItem);
			} catch (ParseException ex) {
			}
			if (dateItem != null) return (dateItem);
			try {
				dateItem = _format3.parse(strItem);
			} catch (ParseException ex) {
			}
			if (dateItem != null) return (dateItem);
			try {
				dateItem = _format4.parse(strItem);
			} catch (ParseException ex) {
			}
			if (dateItem != null) return (dateItem);
			// A trailing Z is read as GMT: "20020405T033456.987Z" becomes "20020405T033456.987
			// GMT"; without milliseconds the first try fails at the missing dot and the second
			// appends ".000".
			if (strItem.endsWith("Z")) {
				String strItem2 = strItem.substring(0, strItem.length() - 1) + " GMT";
				try {
					dateItem = _format6.parse(strItem2);
				} catch (ParseException ex) {
				}
				if (dateItem != null) return (dateItem);
				strItem2 = strItem.substring(0, strItem.length() - 1) + ".000 GMT";
				try {
					dateItem = _format6.parse(strItem2);
				} catch (ParseException ex) {
				}
				if (dateItem != null) return (dateItem);
			} else {		
				// Compact text without Z has no zone and is read in the default zone;
				// "20020405T123456" fails here and succeeds with ".000" appended.
				try {
					dateItem = _format5.parse(strItem);
				} catch (ParseException ex) {
				}
				if (dateItem != null) return (dateItem);
				String strItem2 = strItem + ".000";
				try {
					dateItem = _format5.parse(strItem2);
				} catch (ParseException ex) {
				}
				if (dateItem != null) return (dateItem);
			}
			return ((Date)DEFAULT_DATETIME.clone());
		}
		if (item instanceof Long) return (new Date(((Long)item).longValue()));
		if (item instanceof byte[]) {
			try {
				if (_strEncoding == null) return (toDate(new String((byte[])item)));
				return (toDate(new String((byte[])item, _strEncoding)));
			} catch (UnsupportedEncodingException ex) {
				return ((Date)DEFAULT_DATETIME.clone());
			}
		}
		if (item instanceof Double) return (new Date(((Double)item).longValue()));
		// The Date passed in is returned as the same object, not a copy.
		if (item instanceof Date) return ((Date)item);
		if (item instanceof BigDecimal) {
			long lItem = ((BigDecimal)item).longValue();
			return (new Date(lItem));
		}
		return ((Date)DEFAULT_DATETIME.clone());
	}
	
	public BigDecimal toDecimal(Object item)
	{
		if (item == null) return (DEFAULT_DECIMAL);
		
		if (item instanceof String) {
			try {
				String s = ((String)item).trim();
				// Blank text gives zero instead of an exception from the BigDecimal constructor.
				if (s.length() == 0) return (DEFAULT_DECIMAL);
				return (new BigDecimal(s));
			} catch (NumberFormatException ex) {
				return (DEFAULT_DECIMAL);
			}
		}
		if (item instanceof Long) return (new BigDecimal(((Long)item).doubleValue()));
		if (item instanceof byte[]) {
			try {
				if (_strEncoding == null) return toDecimal(new String((byte[])item));
				return toDecimal(new String((byte[])item, _strEncoding));
			} catch (UnsupportedEncodingException ex) {
				return (DEFAULT_DECIMAL);
			}
		}
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625.
		if (item instanceof Double) return (new BigDecimal(((Double)item).doubleValue()));
		if (item instanceof Date) {
			String strItem = Long.toString(((Date)item).getTime());
			try {
				return (new BigDecimal(strItem));
			} catch (NumberFormatException ex) {
				return (DEFAULT_DECIMAL);
			}
		}
		if (item instanceof BigDecimal) return ((BigDecimal)item);
		return (DEFAULT_DECIMAL);
	}

	public Object toType(Object item, Variant.Type type)
	{
		// Types are matched by identity with the Variant constants; the three decimal kinds all
		// use toDecimal, and any other type gives null.
		if (type == Variant.TYPE_STRING) return (toString(item));
		if (type == Variant.TYPE_INTEGER) return (toInteger(item));
		if (type == Variant.TYPE_BINARY) return (toBinary(item));
		if (type == Variant.TYPE_DOUBLE) return (toDouble(item));
		if (type == Variant.TYPE_DATETIME) return (toDate(item));
		if (type == Variant.TYPE_DECIMAL || 
			type == Variant.TYPE_ZONED_DECIMAL || 
			type == Variant.TYPE_PACKED_DECIMAL) return (toDecimal(item));
		return (null);
	}
	
	public Long getDefaultInteger()
	{
		return (DEFAULT_INTEGER);
	}
	
	public Double getDefaultDouble()
	{
		return (DEFAULT_DOUBLE);
	}
	
	public BigDecimal getDefaultDecimal()
	{
		return (DEFAULT_DECIMAL);
	}
	
	public String getDefaultString()
	{
		return (DEFAULT_STRING);
	}
	
	public Date getDefaultDatetime()
	{
		return ((Date)DEFAULT_DATETIME.clone());
	}
	
	public byte[] getDefaultBinary()
	{
		return (DEFAULT_BINARY);
	}
	
	private static boolean test()
	{
		System.out.println("*** SimpleConverter Test ***");
		
		SimpleConverter cvtr = new SimpleConverter(null, null);
		// Each case parses a string and compares the result as a default-zone Calendar against
		// 2002-04-05 12:34:56 local time, month 3 being April.
		String strInput = new String("2002-04-05T12:34:56.987");
		System.out.println("--- toDate(" + strInput + ")");
		Date dateOutput = cvtr.toDate(strInput);
		Calendar calen1 = Calendar.getInstance();
		calen1.setTime(dateOutput);
		Calendar calen2 = Calendar.getInstance();
		calen2.clear();
		calen2.set(2002, 3, 5, 12, 34, 56);
		calen2.set(Calendar.MILLISECOND, 987);
		if (calen2.equals(calen1)) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		
		// 03:34:56 GMT equals 12:34:56 local only in a zone nine hours ahead of GMT, so this case
		// reports OK only there.
		strInput = new String("2002-04-05T3:34:56.987 GMT");
		System.out.println("--- toDate(" + strInput + ")");
		dateOutput = cvtr.toDate(strInput);
		calen1 = Calendar.getInstance();
		calen1.setTime(dateOutput);
		calen2 = Calendar.getInstance();
		calen2.clear();
		calen2.set(2002, 3, 5, 12, 34, 56);
		calen2.set(Calendar.MILLISECOND, 987);
		if (calen2.equals(calen1)) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		
		strInput = new String("20020405T033456.987Z");
		System.out.println("--- toDate(" + strInput + ")");
		dateOutput = cvtr.toDate(strInput);
		calen1 = Calendar.getInstance();
		calen1.setTime(dateOutput);
		calen2 = Calendar.getInstance();
		calen2.clear();
		calen2.set(2002, 3, 5, 12, 34, 56);
		calen2.set(Calendar.MILLISECOND, 987);
		if (calen2.equals(calen1)) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		
		strInput = new String("20020405T123456.987");
		System.out.println("--- toDate(" + strInput + ")");
		dateOutput = cvtr.toDate(strInput);
		calen1 = Calendar.getInstance();
		calen1.setTime(dateOutput);
		calen2 = Calendar.getInstance();
		calen2.clear();
		calen2.set(2002, 3, 5, 12, 34, 56);
		calen2.set(Calendar.MILLISECOND, 987);
		if (calen2.equals(calen1)) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		
		strInput = new String("20020405T123456.987Z");
		System.out.println("--- toDate(" + strInput + ")");
		dateOutput = cvtr.toDate(strInput);
		calen1 = Calendar.getInstance();
		calen1.setTime(dateOutput);
		calen2 = Calendar.getInstance();
		calen2.clear();
		calen2.set(2002, 3, 5, 12, 34, 56);
		calen2.set(Calendar.MILLISECOND, 987);
		// Inverted check: the Z string means 12:34:56 GMT, which differs from 12:34:56 local in
		// any zone with a nonzero offset.
		if (calen2.equals(calen1) == false) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		
		strInput = new String("20020405T033456.987");
		System.out.println("--- toDate(" + strInput + ")");
		dateOutput = cvtr.toDate(strInput);
		calen1 = Calendar.getInstance();
		calen1.setTime(dateOutput);
		calen2 = Calendar.getInstance();
		calen2.clear();
		calen2.set(2002, 3, 5, 12, 34, 56);
		calen2.set(Calendar.MILLISECOND, 987);
		// Inverted check: read as 03:34:56 local, which never equals 12:34:56 local.
		if (calen2.equals(calen1) == false) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		
		strInput = new String("20020405T033456Z");
		System.out.println("--- toDate(" + strInput + ")");
		dateOutput = cvtr.toDate(strInput);
		calen1 = Calendar.getInstance();
		calen1.setTime(dateOutput);
		calen2 = Calendar.getInstance();
		calen2.clear();
		calen2.set(2002, 3, 5, 12, 34, 56);
		calen2.set(Calendar.MILLISECOND, 0);
		if (calen2.equals(calen1)) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		// Moving the expected time by 1 ms must break equality, showing the missing milliseconds
		// were read as exactly zero.
		calen2.set(Calendar.MILLISECOND, 1);
		if (calen2.equals(calen1) == false) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		
		strInput = new String("20020405T123456");
		System.out.println("--- toDate(" + strInput + ")");
		dateOutput = cvtr.toDate(strInput);
		calen1 = Calendar.getInstance();
		calen1.setTime(dateOutput);
		calen2 = Calendar.getInstance();
		calen2.clear();
		calen2.set(2002, 3, 5, 12, 34, 56);
		calen2.set(Calendar.MILLISECOND, 0);
		if (calen2.equals(calen1)) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		calen2.set(Calendar.MILLISECOND, 999);
		if (calen2.equals(calen1) == false) {
			System.out.println("1:((( OK )))");
		} else {
			System.out.println("1:XXX NG XXX");
		}
		
		// With a null encoding both directions use the platform default, so the bytes of "artemis"
		// round-trip to the same text.
		String strEncoded = cvtr.toString("artemis".getBytes());
		System.out.println("--- toBinary(artemis) = " + strEncoded);
		String strDecoded = new String(cvtr.toBinary(strEncoded));
		System.out.println("--- toString(" + strEncoded + ") = " + strDecoded);
		
		return (true);
	}
	
	public static void main(String[] args)
	{
		System.out.println("Test result=" + test());
	}
}

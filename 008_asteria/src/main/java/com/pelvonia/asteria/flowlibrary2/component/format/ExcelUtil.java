/*
 * Converts between spreadsheet cell contents and flow Value objects and picks a per-thread
 * spreadsheet backend. getInstance keeps one cached backend per thread for each library constant.
 * The static helpers translate cell objects to typed Values and dates to and from day-count
 * serials. The attribute helpers keep bitmask flags, suffix names and positional Value arrays in
 * one shared attribute order. Subclasses supply initialization, capability flags and workbook
 * opening.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.value.FlowDateFormat;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 엑셀파일을 읽고 쓰기 위한 라이브러리의 기능을 추상화한 클래스이다.
 */
public abstract class ExcelUtil {
	public static final int EXTEN_XLS = 0;	// ExtenXLS 라이브러리 사용
	public static final int JNI_WRAPPER = 1;	// JNIWrapper 라이브러리 사용
	public static final int JEXCEL_API = 2;	// JExcel API 라이브러리 사용
	
	/**
	 * Each of the three thread-locals starts as null for every thread, so the first getInstance
	 * call on a thread builds that thread's backend and later calls reuse it.
	 */
	private static ThreadLocal _extenXls = new ThreadLocal()
	{		 
		protected synchronized Object initialValue() {return null;}		
	};
	
	private static ThreadLocal _jniWrapper = new ThreadLocal()
	{		 
		protected synchronized Object initialValue() {return null;}		
	};
	
	private static ThreadLocal _jxl = new ThreadLocal()
	{		 
		protected synchronized Object initialValue() {return null;}		
	};

	
	/**
	 * 쓰레드 마다 별도의 인스턴스를 리턴한다
	 * @param lib 어떤 엑셀 라이브러리를 사용할 것인지 결정한다. EXTEN_XLS, JNI_WRAPPER, JEXCEL_API
	 */
	public static ExcelUtil getInstance(int lib) {
		ExcelUtil instance = null;
		// Any lib value other than JEXCEL_API or JNI_WRAPPER, including out-of-range ints, falls
		// through to the ExtenXLS backend.
		if(lib == JEXCEL_API) {
			if((instance = (ExcelUtil)_jxl.get()) == null) {
				instance = new ExcelUtilJExcelApi();
				_jxl.set(instance);
			}

		} else if(lib == JNI_WRAPPER) {
			if((instance = (ExcelUtil)_jniWrapper.get()) == null) {
				instance = new ExcelUtilJNIWrapper();				
				_jniWrapper.set(instance);
			}
		} else {
			if((instance = (ExcelUtil)_extenXls.get()) == null) {
				instance = new ExcelUtilExtenXLS();
				_extenXls.set(instance);
			}			
		} 
		return instance;
	}   	

	/**
	 * 외부 라이브러리가 반환하는 셀 객체의 값을 Value 객체로 변환하여 반환한다
	 */
	public static Value cellToValue(Object o, Value.Type type, Calendar cal)
			throws ValueConvertException
	{
		// A null cell is treated as an empty string, so for DATETIME it fails number parsing and
		// for STRING it yields an empty string value.
		if (o == null)o = "";
		
		if (type == Value.TYPE_DATETIME) {
			if (o instanceof java.util.Date) {
				return new Value((java.util.Date)o);
			}
			else {
				// A non-Date cell is read as a day-count serial, from a Number or a numeric
				// String, then turned into a Date by doubleToDate.
				double d = 0.0;
				
				if (o instanceof Number) {
					d = ((Number)o).doubleValue();
				}
				else if (o instanceof String) {
					try {
						d = Double.valueOf((String)o).doubleValue();
					}
					catch (NumberFormatException e) {
						return new Value(type);
					}
				}
				else {
					return new Value(type);
				}
				
				return new Value(doubleToDate(d, cal));
			}
		}
		else if (type == Value.TYPE_INTEGER) {
			if (o instanceof Long) {
				return new Value(((Long)o).longValue());
			}
			else if (o instanceof Number) {
				return new Value(((Number)o).longValue());
			}
			else if (o instanceof String) {
				// The String constructor is tried first; only if it throws does the text go
				// through Double and get truncated by longValue, so a rejected "3.7" would become
				// 3.
				try {
					return new Value(type, (String)o);
				}
				catch (ValueConvertException e) {
					try {
						return new Value(Double.valueOf((String)o).longValue());
					}
					catch (NumberFormatException e2) {
						throw new ValueConvertException(e2, type, o);
					}
				}
			}
			else if (o instanceof Boolean) {
				return new Value(((Boolean)o).booleanValue() ? 1 : 0);
			}
			else if (o instanceof java.util.Date) {
				// The date serial's fractional time of day is dropped by the long cast, leaving a
				// whole day count.
				return new Value((long)dateToDouble((java.util.Date)o, cal));
			}
		}
		else if (type == Value.TYPE_BOOLEAN) {
			if (o instanceof Boolean) {
				return new Value(((Boolean)o).booleanValue());
			}
			else if (o instanceof Number) {
				return new Value(((Number)o).longValue() != 0);
			}
			else if (o instanceof String) {
				return new Value(type, (String)o);
			}
			else if (o instanceof java.util.Date) {
				// A Date cell always maps to false for a boolean target.
				return new Value(false);
			}
		}
		else if (type == Value.TYPE_DECIMAL) {
			if (o instanceof Number) {
				// Going through toString keeps the digits exactly as the number prints, rather
				// than the binary expansion new BigDecimal(double) would give.
				return new Value(new BigDecimal(o.toString()));
			}
			else if (o instanceof String) {
				return new Value(type, (String)o);
			}
			else if (o instanceof Boolean) {
				return new Value(new BigDecimal(((Boolean)o).booleanValue() ? 1 : 0));
			}
			else if (o instanceof java.util.Date) {
				return new Value(new BigDecimal(String.valueOf(dateToDouble((java.util.Date)o, cal))));
			}
		}
		else if (type == Value.TYPE_DOUBLE) {
			if (o instanceof Number) {
				return new Value(((Number)o).doubleValue());
			}
			else if (o instanceof String) {
				return new Value(type, (String)o);
			}
			else if (o instanceof Boolean) {
				return new Value(new BigDecimal(((Boolean)o).booleanValue() ? 1.0 : 0));
			}
			else if (o instanceof java.util.Date) {
				return new Value(dateToDouble((java.util.Date)o, cal));
			}
		}
		else if (type == Value.TYPE_STRING) {
			if (o instanceof String) {
				return new Value((String)o);
			}
			else if (o instanceof java.util.Date) {
				return new Value(FlowDateFormat.getThreadInstance().format((java.util.Date)o));
			}
			return new Value(o.toString());
		}				
		// Reached by any type and cell class pairing not handled above, such as a Date cell for an
		// unlisted type.
		return new Value(type);
	}
	
	/**
	 * java.util.Date 객체를 엑셀의 날짜값으로 변환한다.
	 */
	public static double dateToDouble(java.util.Date date, Calendar cal)
	{
		// Only the raw zone offset is added, so daylight saving is not applied; with a zero
		// offset, epoch millisecond 0 gives 0 / 86400000.0 + 25569.0 = 25569.0, and a +9 hour raw
		// offset gives 25569.375.
		long offset = cal.getTimeZone().getRawOffset();
		return ((date.getTime() + offset) / 86400000.0 + 25569.0);
	}
	
	/**
	 * 엑셀의 날짜값을 java.util.Date 객체로 변환한다.
	 */
	public static java.util.Date doubleToDate(double d, Calendar cal)
	{
		// The calendar is cleared and set to 1899-12-31 in its own time zone, so the caller's
		// calendar is overwritten and its zone decides the result.
		cal.clear();
		cal.set(Calendar.YEAR, 1899);
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		cal.set(Calendar.DATE, 31);
		int d0 = (int)Math.floor(d);
		if (d0 != 0) {
			// Serials from 61 up are shifted back one day, so 60 and 61 both land on 1900-03-01,
			// while serial 1 gives 1900-01-01.
			cal.add(Calendar.DATE, d0 >= 61 ? d0 - 1 : d0);
		}
		if (d != d0) {
			// The fraction of a day becomes milliseconds rounded to nearest, for example 0.5 adds
			// 43200000 ms, which is noon.
			cal.add(Calendar.MILLISECOND, (int)Math.floor((d - d0) * 86400000.0d + 0.5d));
		}
		return cal.getTime();
	}
	
	
	/**
	 * 반올림하여 유효숫자가 15번째 자리에서 끝나는 double값을 반환한다.
	 */
	private static DecimalFormat format17 = new DecimalFormat("0.0000000000000000E0"); //17 ex. 2.1234567890123456E0
	/**
	 * Formats with 17 significant digits, rounds the mantissa to 15, and reattaches the exponent.
	 * For example, 0.1 formats as 1.0000000000000000E-1, the mantissa becomes 1.00000000000000,
	 * and E-1 is appended.
	 */
	public static Double round16(double d) 
	{
		// A leading minus sign shifts the mantissa end by one character, so the cut point is minus
		// + 18: sign, one digit, the point and 16 digits.
		int minus = d < 0 ? 1 : 0; // 0.~ 과 -0.~ 을 처리하기위해
		String s;
		// The shared static DecimalFormat is not safe for concurrent use, so calls are serialized
		// on it.
		synchronized (format17) {
			s = format17.format(d);
		}
		BigDecimal b = new BigDecimal(s.substring(0, minus+17+1));	//17
		return new Double(b.setScale(14, BigDecimal.ROUND_HALF_UP).toString() + s.substring(minus+17+1));
	}
	
	/**
	 * 속성들을 나타내는 비트마스크에서 값을 가져올 것을 나타내는 비트가 켜져있는 속성의 수를 반환한다.
	 */	
	public static int getCellAttrCount(int attrs)
	{
		// Only the low eight bits are counted, so higher bits are ignored; for example 0x25 gives
		// 3.
		int n = 0;
		if ((attrs & 0x01) != 0) ++n;
		if ((attrs & 0x02) != 0) ++n;
		if ((attrs & 0x04) != 0) ++n;
		if ((attrs & 0x08) != 0) ++n;
		if ((attrs & 0x10) != 0) ++n;
		if ((attrs & 0x20) != 0) ++n;
		if ((attrs & 0x40) != 0) ++n;
		if ((attrs & 0x80) != 0) ++n;
		return n;
	}

	/**
	 * 속성들을 나타내는 비트마스크에서 서픽스 이름들을 반환한다. 반환되는 배열의 길이는 getCellAttrCount 메서드로 구할 수 있다
	 * @param attrs 비트마스크 값
	 * @return 서픽스 배열	 
	 */	
	public static String[] getCellAttrSuffix(int attrs, String[] s)
	{
		// The caller's array must hold at least getCellAttrCount(attrs) slots. It is filled in
		// place and returned, in the same attribute sequence that getCellAttrValues and
		// getCellAttributes walk.
		int i = 0;
		if ((attrs & 0x01) != 0) s[i++] = "_Background";
		if ((attrs & 0x02) != 0) s[i++] = "_FontColor";
		if ((attrs & 0x04) != 0) s[i++] = "_FontName";
		if ((attrs & 0x08) != 0) s[i++] = "_FontSize";
		if ((attrs & 0x10) != 0) s[i++] = "_FontStyle";
		if ((attrs & 0x20) != 0) s[i++] = "_Format";
		if ((attrs & 0x40) != 0) s[i++] = "_Formula";
		if ((attrs & 0x80) != 0) s[i++] = "_Comment";
		return s;
	}
	
	/**
	 * ExcelCellAttributes 객체에서 set된 값들만 추출하여 배열에 넣어서 반환한다.
	 */	
	public static Value[] getCellAttrValues(ExcelCellAttributes attr, Value[] values, int offset)
	{
		// Writes only attributes that are set, starting at offset, and colors are stored by name.
		// The array must have room for offset plus the set count.
		int i = offset;
		if (attr.hasBackgroundColor()) {
			values[i++] = new Value(attr.getBackgroundColor().getName());
		}
		if (attr.hasForegroundColor()) {
			values[i++] = new Value(attr.getForegroundColor().getName());
		}
		if (attr.hasFontName()) {
			values[i++] = new Value(attr.getFontName());
		}
		if (attr.hasFontSize()) {
			values[i++] = new Value(attr.getFontSize());
		}
		if (attr.hasFontStyle()) {
			values[i++] = new Value(attr.getFontStyle());
		}
		if (attr.hasFormatPattern()) {
			values[i++] = new Value(attr.getFormatPattern());
		}
		if (attr.hasFormula()) {
			values[i++] = new Value(attr.getFormula());
		}
		if (attr.hasComment()) {
			values[i++] = new Value(attr.getComment());
		}
		return values;
	}
	
	/**
	 * Reads values positionally, using one slot per attribute flagged in attr and advancing i only
	 * for flagged ones. A null slot unsets that attribute.
	 */
	public ExcelCellAttributes getCellAttributes(int attr, Value[] values,
			List invalidColors)
	{
		ExcelCellAttributes a = new ExcelCellAttributes(attr);
		
		int i = 0;
		
		if (a.hasBackgroundColor()) {
			if (values[i].isNull()) {
				a.unsetBackgroundColor();
			}
			else {
				String s = values[i].strValue();
				ExcelColor color = ExcelColor.getColor(s);
				if (color == null) {
					// Unrecognized color names are collected in invalidColors, and the cell gets
					// white as a background or black as a font color, so processing continues.
					invalidColors.add(s);
					color = ExcelColor.getWhiteColor();
				}
				a.setBackgroundColor(color);
			}
			++i;
		}
		
		if (a.hasForegroundColor()) {
			if (values[i].isNull()) {
				a.unsetForegroundColor();
			}
			else {
				String s = values[i].strValue();
				ExcelColor color = ExcelColor.getColor(s);
				if (color == null) {
					invalidColors.add(s);
					color = ExcelColor.getBlackColor();
				}
				a.setForegroundColor(color);
			}
			++i;
		}
		
		if (a.hasFontName()) {
			if (values[i].isNull()) {
				a.unsetFontName();
			}
			else {
				a.setFontName(values[i].strValue());
			}
			++i;
		}
		
		if (a.hasFontSize()) {
			if (values[i].isNull()) {
				a.unsetFontSize();
			}
			else {
				a.setFontSize(values[i].intValue());
			}
			++i;
		}
		
		if (a.hasFontStyle()) {
			if (values[i].isNull()) {
				a.unsetFontStyle();
			}
			else {
				a.setFontStyle(values[i].intValue());
			}
			++i;
		}
		
		if (a.hasFormatPattern()) {
			if (values[i].isNull()) {
				a.unsetFormatPattern();
			}
			else {
				a.setFormatPattern(values[i].strValue());
			}
			++i;
		}		

		if (a.hasFormula()) {
			if (values[i].isNull()) {
				a.unsetFormula();
			}
			else {
				a.setFormula(values[i].strValue());
			}
			++i;
		}

		if (a.hasComment()) {
			if (values[i].isNull()) {
				a.unsetComment();
			}
			else {
				a.setComment(values[i].strValue());
			}
			++i;
		}		
		
		return a;
	}
	
	
	/**
	 * 엑셀 라이브러리 서브클래스의 초기화 메서드
	 * @return 엑셀 처리 라이브러리 사용이 준비되었으면 true, 아니면 false.
	 */
	public abstract boolean initialize() throws FlowException;

	/**
	 * 엑셀 라이브러리 서브클래스의 종료 메서드
	 */
	public abstract void terminate();

	/**
	 * Boolean값을 기록할 수 있는 엑셀 라이브러리인가
	 */
	public abstract boolean booleanSupported();
	
	/**
	 * java.util.Date를 Excel의 날짜값으로 저장할 수 있는 엑셀 라이브러리인가
	 */
	public abstract boolean dateSupported();
	
	/**
	 * 바이트 배열로부터 워크북을 연다.
	 */
	public abstract ExcelWorkbook openWorkbook(byte[] data, boolean readOnly) throws IOException;

	/**
	 * 파일 경로로부터 워크북을 연다.
	 */
	public abstract ExcelWorkbook openWorkbook(String path, boolean readOnly) throws IOException;

	
	public static class UnsupportedExcelFileException extends IOException {

		private static final long serialVersionUID = 1L;

		public UnsupportedExcelFileException() { super(); }
		public UnsupportedExcelFileException(String message) { super(message); }
	}
	
	/**
	 * Extends UnsupportedExcelFileException, so handlers for that exception also catch this one.
	 */
	public static class DualStreamException extends UnsupportedExcelFileException {

		private static final long serialVersionUID = 1L;

		public DualStreamException() { super(); }
		public DualStreamException(String message) { super(message); }
	}	
	
	/**
	 * Unchecked, unlike the two IOException subclasses above, so it can pass through methods that
	 * declare no exceptions.
	 */
	public static class WriteException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;

		public WriteException() {}
		public WriteException(String msg) { super(msg); }
	}
}

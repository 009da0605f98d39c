/*
 * A named and categorized value holder that turns many Java inputs into a few canonical forms:
 * Long for whole numbers, Double, BigDecimal, String, Date, byte[], and Variant[] for arrays, with
 * anything else kept as a plain object. init sorts the input into one of these forms and sets the
 * type tag to match. setValue then keeps that tag and asks the converter to turn new input into
 * it, unwrapping boxed types and arrays when the converter returns null. The to* readers pass the
 * stored value to the instance converter, or to a new SimpleConverter built for a given encoding;
 * on arrays the single-value readers read element zero. compare orders nulls first, then arrays
 * element by element, then by the left value's kind.
 */
package com.pelvonia.asteria.util.variables;

import com.pelvonia.asteria.util.value.ImmutableValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

public class Variant implements ImmutableValue {
	/**
	 * A closed set of type tags: the constructor is private, so only the constants below exist,
	 * and the code compares tags with == rather than equals.
	 */
	public static class Type {
		private String m_name;
		private Type(String name) {
			m_name = name;
		}
		/**
		 * Returns the exact name given to the constructor, which is the text getTypeFromString
		 * matches against.
		 */
		public final String toString() {
			return m_name;
		}
	}
	public static final Type TYPE_UNKNOWN = new Type("Unknown");
	public static final Type TYPE_INTEGER = new Type("Integer");
	public static final Type TYPE_DOUBLE = new Type("Double");
	public static final Type TYPE_DECIMAL = new Type("Decimal");
	public static final Type TYPE_ZONED_DECIMAL = new Type("ZonedDecimal");
	public static final Type TYPE_PACKED_DECIMAL = new Type("PackedDecimal");
	public static final Type TYPE_STRING = new Type("String");
	public static final Type TYPE_DATETIME = new Type("DateTime");
	public static final Type TYPE_BINARY = new Type("Binary");
	public static final Type TYPE_ARRAY = new Type("Array");
	public static final Type TYPE_OBJECT = new Type("Object");
	
	/**
	 * Matching is exact and case-sensitive against each constant's name, so "Decimal" gives
	 * TYPE_DECIMAL while "decimal" gives null, as does any other unknown name; a null argument
	 * throws NullPointerException from equals.
	 */
	public static Type getTypeFromString(String strType) {
		if (strType.equals(TYPE_UNKNOWN.toString())) return TYPE_UNKNOWN;
		if (strType.equals(TYPE_INTEGER.toString())) return TYPE_INTEGER;
		if (strType.equals(TYPE_DOUBLE.toString())) return TYPE_DOUBLE;
		if (strType.equals(TYPE_DECIMAL.toString())) return TYPE_DECIMAL;
		if (strType.equals(TYPE_ZONED_DECIMAL.toString())) return TYPE_ZONED_DECIMAL;
		if (strType.equals(TYPE_PACKED_DECIMAL.toString())) return TYPE_PACKED_DECIMAL;
		if (strType.equals(TYPE_STRING.toString())) return TYPE_STRING;
		if (strType.equals(TYPE_DATETIME.toString())) return TYPE_DATETIME;
		if (strType.equals(TYPE_BINARY.toString())) return TYPE_BINARY;
		if (strType.equals(TYPE_ARRAY.toString())) return TYPE_ARRAY;
		if (strType.equals(TYPE_OBJECT.toString())) return TYPE_OBJECT;
		return null;
	}
	/**
	 * Only canonical classes get a specific tag, so an Integer or Short falls through to
	 * TYPE_OBJECT here, as does null because instanceof is false for null; init then narrows
	 * TYPE_OBJECT further.
	 */
	public static Type getTypeFromObject(Object object) {
		if (object instanceof Long) return TYPE_INTEGER;
		if (object instanceof Double) return TYPE_DOUBLE;
		if (object instanceof BigDecimal) return TYPE_DECIMAL;
		if (object instanceof String) return TYPE_STRING;
		if (object instanceof Date) return TYPE_DATETIME;
		if (object instanceof byte[]) return TYPE_BINARY;
		if (object instanceof Variant[]) return TYPE_ARRAY;
		return TYPE_OBJECT;
	}
	
	private String m_symbol;
	/**
	 * Holds the canonical form chosen by init; for TYPE_ARRAY it is a Variant[] whose elements are
	 * themselves Variants.
	 */
	private Object m_value;
	/**
	 * Set only by init; setValue converts new input to this tag and never changes it.
	 */
	private Type m_type = TYPE_UNKNOWN;
	private String m_category;
	private static Converter s_converter = new SimpleConverter(
			null,		// default encoding for String to byte[] and byte[] to String
			null);
	/**
	 * Every instance starts with the shared default converter; setConverter swaps it for this
	 * instance alone.
	 */
	private Converter m_converter = s_converter;
	
	/**
	 * The only way to get TYPE_UNKNOWN, because init(null) leaves the value tagged TYPE_OBJECT
	 * instead.
	 */
	public Variant() {
		m_symbol = null;
		m_value = null;
		m_category = null;
		m_type = TYPE_UNKNOWN;
	}
	/**
	 * The typed constructors all box their argument and hand it to init: int, long and short
	 * become Long, float becomes Double, char becomes a one-character String.
	 */
	public Variant(String symbolname, int value, String category) {
		this(symbolname, Long.valueOf(value), category);
	}
	public Variant(String symbolname, long value, String category) {
		this(symbolname, Long.valueOf(value), category);
	}
	public Variant(String symbolname, short value, String category) {
		this(symbolname, Long.valueOf(value), category);
	}
	/**
	 * A boolean is kept as the Long 1 or 0, so true reads back as the integer 1.
	 */
	public Variant(String symbolname, boolean value, String category) {
		this(symbolname, Long.valueOf(value?1:0), category);
	}
	public Variant(String symbolname, float value, String category) {
		this(symbolname, Double.valueOf(value), category);
	}
	public Variant(String symbolname, double value, String category) {
		this(symbolname, Double.valueOf(value), category);
	}
	public Variant(String symbolname, char value, String category) {
		this(symbolname, String.valueOf(value), category);
	}
	/**
	 * A byte is boxed to Byte, which init turns into a one-byte byte[] tagged TYPE_BINARY.
	 */
	public Variant(String symbolname, byte value, String category) {
		this(symbolname, Byte.valueOf(value), category);
	}
	public Variant(String symbolname, Object value, String category) {
		init(symbolname, value, category);
	}

	public void init(String symbolname, int value, String category) {
		init(symbolname, Long.valueOf(value), category);
	}
	/**
	 * These single-argument forms set symbol and category to empty strings, while the no-argument
	 * constructor leaves them null.
	 */
	public void init(int value) {
		init("", value, "");
	}
	public void init(String symbolname, long value, String category) {
		init(symbolname, Long.valueOf(value), category);
	}
	public void init(long value) {
		init("", value, "");
	}
	public void init(String symbolname, short value, String category) {
		init(symbolname, Long.valueOf(value), category);
	}
	public void init(short value) {
		init("", value, "");
	}
	public void init(String symbolname, boolean value, String category) {
		init(symbolname, Long.valueOf(value?1:0), category);
	}
	public void init(boolean value) {
		init("", value, "");
	}
	public void init(String symbolname, float value, String category) {
		init(symbolname, Double.valueOf(value), category);
	}
	public void init(float value) {
		init("", value, "");
	}
	public void init(String symbolname, double value, String category) {
		init(symbolname, Double.valueOf(value), category);
	}
	public void init(double value) {
		init("", value, "");
	}
	public void init(String symbolname, char value, String category) {
		init(symbolname, String.valueOf(value), category);
	}
	public void init(char value) {
		init("", value, "");
	}
	public void init(String symbolname, byte value, String category) {
		init(symbolname, Byte.valueOf(value), category);
	}
	public void init(byte value) {
		init("", value, "");
	}
	public void init(Object value) {
		init("", value, "");
	}
	/**
	 * Symbol and category are stored as given; the value is then sorted into a canonical form and
	 * the tag is set to match, with the Object[] test placed last because Byte[], Boolean[] and
	 * Character[] are also Object[].
	 */
	public void init(String symbolname, Object value, String category) {
		m_symbol = symbolname;
		m_category = category;
		m_type = getTypeFromObject(value);
		// Input that is already canonical is kept as is, so a byte[] or Variant[] argument is
		// stored as the same array object, not a copy.
		if (m_type != TYPE_OBJECT) {
			m_value = value;
		} else if (value instanceof Short) {
			// Short and Integer are widened to Long, so both end up as TYPE_INTEGER alongside long
			// input.
			m_value = (long)((Short)value).shortValue();
			m_type = TYPE_INTEGER;
		} else if (value instanceof Integer) {
			m_value = (long)((Integer)value).intValue();
			m_type = TYPE_INTEGER;
		} else if (value instanceof Float) {
			m_value = (double)((Float)value).floatValue();
			m_type = TYPE_DOUBLE;
		} else if (value instanceof BigInteger) {
			// A BigInteger becomes a BigDecimal of scale zero, so 12 is stored as BigDecimal 12
			// tagged TYPE_DECIMAL.
			m_value = new BigDecimal((BigInteger)value);
			m_type = TYPE_DECIMAL;
		} else if (value instanceof Character) {
			m_value = value.toString();
			m_type = TYPE_STRING;
		} else if (value instanceof Calendar) {
			// A Calendar is reduced to its Date instant; its time zone and other settings are not
			// kept.
			m_value = ((Calendar)value).getTime();
			m_type = TYPE_DATETIME;
		} else if (value instanceof Byte) {
			byte bytes[] = { ((Byte)value).byteValue() };
			m_value = bytes;
			m_type = TYPE_BINARY;
		} else if (value instanceof Byte[]) {
			// Boxed bytes are unboxed one by one; a null element throws NullPointerException.
			Byte par[] = (Byte[])value;
			byte bytes[] = new byte[par.length];
			for (int jj=0; jj<bytes.length; jj++)
				bytes[jj] = par[jj].byteValue();
			m_value = bytes;
			m_type = TYPE_BINARY;
		} else if (value instanceof int[]) {
			// Each number becomes its own Variant carrying the parent's symbol and category, so
			// int[]{3, 4} becomes two TYPE_INTEGER elements holding 3L and 4L.
			int par[] = (int[])value;
			m_value = new Variant[par.length];
			for (int jj=0; jj<par.length; jj++)
				((Variant[])m_value)[jj] = new Variant(symbolname, par[jj], category);
			m_type = TYPE_ARRAY;						
		} else if (value instanceof long[]) {
			long par[] = (long[])value;
			m_value = new Variant[par.length];
			for (int jj=0; jj<par.length; jj++)
				((Variant[])m_value)[jj] = new Variant(symbolname, par[jj], category);
			m_type = TYPE_ARRAY;						
		} else if (value instanceof short[]) {
			short par[] = (short[])value;
			m_value = new Variant[par.length];
			for (int jj=0; jj<par.length; jj++)
				((Variant[])m_value)[jj] = new Variant(symbolname, par[jj], category);
			m_type = TYPE_ARRAY;						
		} else if (value instanceof boolean[]) {
			// Boolean elements go through the boolean constructor, so {true, false} becomes
			// elements holding 1L and 0L; in the boxed form a null element throws.
			boolean par[] = (boolean[])value;
			m_value = new Variant[par.length];
			for (int jj=0; jj<par.length; jj++)
				((Variant[])m_value)[jj] = new Variant(symbolname, par[jj], category);
			m_type = TYPE_ARRAY;						
		} else if (value instanceof Boolean[]) {
			Boolean par[] = (Boolean[])value;
			m_value = new Variant[par.length];
			for (int jj=0; jj<par.length; jj++)
				((Variant[])m_value)[jj] = new Variant(symbolname, par[jj].booleanValue(), category);
			m_type = TYPE_ARRAY;						
		} else if (value instanceof float[]) {
			float par[] = (float[])value;
			m_value = new Variant[par.length];
			for (int jj=0; jj<par.length; jj++)
				((Variant[])m_value)[jj] = new Variant(symbolname, par[jj], category);
			m_type = TYPE_ARRAY;						
		} else if (value instanceof double[]) {
			double par[] = (double[])value;
			m_value = new Variant[par.length];
			for (int jj=0; jj<par.length; jj++)
				((Variant[])m_value)[jj] = new Variant(symbolname, par[jj], category);
			m_type = TYPE_ARRAY;						
		} else if (value instanceof char[]) {
			// Character arrays are joined into one String rather than split into elements, so
			// {'a','b'} becomes "ab" tagged TYPE_STRING.
			char par[] = (char[])value;
			m_value = new String(par);
			m_type = TYPE_STRING;						
		} else if (value instanceof Character[]) {
			Character par[] = (Character[])value;
			char chars[] = new char[par.length];
			for (int jj=0; jj<chars.length; jj++)
				chars[jj] = par[jj].charValue();		
			m_value = new String(chars);
			m_type = TYPE_STRING;						
		} else if (value instanceof Object[]) {
			// Each element goes back through init, so nested arrays become nested Variant arrays
			// and mixed element types keep their own tags.
			Object par[] = (Object[])value;
			m_value = new Variant[par.length];
			for (int jj=0; jj<par.length; jj++)
				((Variant[])m_value)[jj] = new Variant(symbolname, par[jj], category);
			m_type = TYPE_ARRAY;						
		} else {
			// Anything not matched above, including null, is stored unchanged under TYPE_OBJECT.
			m_value = value;
			m_type = TYPE_OBJECT;						
		}
	}
	public String getSymbolName() {
		return m_symbol;
	}
	public Type getType() {
		return m_type;
	}
	public String getCategory() {
		return m_category;
	}
	/**
	 * The typed setters box their argument the same way the constructors do, then go through
	 * setValue(Object).
	 */
	public void setValue(int value) {
		setValue(Long.valueOf(value));
	}
	public void setValue(long value) {
		setValue(Long.valueOf(value));
	}
	public void setValue(short value) {
		setValue(Long.valueOf(value));
	}
	public void setValue(boolean value) {
		setValue(Long.valueOf(value?1:0));
	}
	public void setValue(float value) {
		setValue(Double.valueOf(value));
	}
	public void setValue(double value) {
		setValue(Double.valueOf(value));
	}
	public void setValue(char value) {
		setValue(String.valueOf(value));
	}
	/**
	 * Keeps the current type: new input is converted to the existing tag rather than re-sorted as
	 * init would do.
	 */
	public void setValue(Object value) {
		// For arrays, element zero must exist; an empty Variant[] makes array[0] throw
		// ArrayIndexOutOfBoundsException.
		if (m_value instanceof Variant[]) {
			Variant array[] = (Variant[])m_value;
			// Element zero's own converter and type are tried on the whole input; the dispatch
			// chain below then runs whatever this attempt returned.
			Object temp = array[0].m_converter.toType(value, array[0].m_type);
			if (temp != null)
				array[0].m_value = temp;
			else if (value instanceof Byte[]) {
				Byte par[] = (Byte[])value;
				byte bytes[] = new byte[par.length];
				for (int jj=0; jj<bytes.length; jj++)
					bytes[jj] = par[jj].byteValue();
				array[0].setValue(bytes);
			}
			if (value instanceof Character[]) {
				Character par[] = (Character[])value;
				char chars[] = new char[par.length];
				for (int jj=0; jj<chars.length; jj++)
					chars[jj] = par[jj].charValue();			
				array[0].setValue(new String(chars));
			} else if (value instanceof Object[]) {
				// Elements are assigned in pairs up to the shorter length, so with three elements
				// and input {7, 8} elements 0 and 1 change and element 2 keeps its old value.
				Object par[] = (Object[])value;
				for (int jj=0; jj<Math.min(array.length, par.length); jj++)
					array[jj].setValue(par[jj]);
			} else if (value instanceof int[]) {
				// Primitive arrays are boxed one element at a time in the same way, with booleans
				// becoming 1 or 0.
				int par[] = (int[])value;
				for (int jj=0; jj<Math.min(array.length, par.length); jj++)
					array[jj].setValue(Long.valueOf(par[jj]));
			} else if (value instanceof long[]) {
				long par[] = (long[])value;
				for (int jj=0; jj<Math.min(array.length, par.length); jj++)
					array[jj].setValue(Long.valueOf(par[jj]));
			} else if (value instanceof short[]) {
				short par[] = (short[])value;
				for (int jj=0; jj<Math.min(array.length, par.length); jj++)
					array[jj].setValue(Long.valueOf(par[jj]));
			} else if (value instanceof boolean[]) {
				boolean par[] = (boolean[])value;
				for (int jj=0; jj<Math.min(array.length, par.length); jj++)
					array[jj].setValue(Long.valueOf(par[jj]?1:0));
			} else if (value instanceof float[]) {
				float par[] = (float[])value;
				for (int jj=0; jj<Math.min(array.length, par.length); jj++)
					array[jj].setValue(Double.valueOf(par[jj]));
			} else if (value instanceof double[]) {
				double par[] = (double[])value;
				for (int jj=0; jj<Math.min(array.length, par.length); jj++)
					array[jj].setValue(Double.valueOf(par[jj]));
			} else if (value instanceof char[]) {
				array[0].setValue(new String((char[])value));							
			} else {
				// Any other input, a scalar included, is passed whole to element zero.
				array[0].setValue(value);
			}
		} else {
			// For a single value, the converter's result for the current tag replaces the value
			// whenever it is not null.
			Object temp = m_converter.toType(value, m_type);
			if (temp != null)
				m_value = temp;
			else if (value instanceof Integer) {
				setValue( Long.valueOf(((Integer)value).intValue()) );
			} else if (value instanceof Short) {
				setValue( Long.valueOf(((Short)value).shortValue()) );
			} else if (value instanceof Boolean) {
				setValue( Long.valueOf(((Boolean)value).booleanValue()?1:0) );
			} else if (value instanceof Float) {
				setValue( Double.valueOf(((Float)value).floatValue()) );
			} else if (value instanceof BigInteger) {
				setValue(new BigDecimal((BigInteger)value));
			} else if (value instanceof Calendar)
				setValue( ((Calendar)value).getTime() );
			else if (value instanceof int[])
				setValue( Long.valueOf(((int[])value)[0]) );
			else if (value instanceof long[])
				setValue( Long.valueOf(((long[])value)[0]) );
			else if (value instanceof short[])
				setValue( Long.valueOf(((short[])value)[0]) );
			else if (value instanceof boolean[])
				setValue( Long.valueOf(((boolean[])value)[0]?1:0) );
			else if (value instanceof float[])
				setValue( Double.valueOf(((float[])value)[0]) );
			else if (value instanceof double[])
				setValue( Double.valueOf(((double[])value)[0]) );
			else if (value instanceof char[])
				setValue( new String((char[])value) );
			else if (value instanceof Byte[]) {
				// Boxed bytes and characters are unboxed into byte[] or a String before the retry,
				// as init does.
				Byte par[] = (Byte[])value;
				byte bytes[] = new byte[par.length];
				for (int jj=0; jj<bytes.length; jj++)
					bytes[jj] = par[jj].byteValue();
				setValue(bytes);
			} else if (value instanceof Character[]) {
				Character par[] = (Character[])value;
				char chars[] = new char[par.length];
				for (int jj=0; jj<chars.length; jj++)
					chars[jj] = par[jj].charValue();			
				setValue(new String(chars));
			} else if (value instanceof Object[])
				setValue( ((Object[])value)[0] );
			else
				m_value = m_converter.toType(value, m_type);
		}
	}
	/**
	 * Returns the stored object itself, so a byte[] or Variant[] can be changed through the
	 * returned reference.
	 */
	public Object getValue() {
		return m_value;
	}
	/**
	 * Passing null restores the shared default; the previous converter is returned so a caller can
	 * put it back, and array elements keep their own converters.
	 */
	public Converter setConverter(Converter converter) {
		Converter temp = m_converter;
		m_converter = converter!=null?converter:s_converter;
		return temp;
	}
	
	/**
	 * Single-value readers on an array read element zero only, through this instance's converter
	 * rather than the element's.
	 */
	public Long toInteger() {
		if (m_value instanceof Variant[])
			return m_converter.toInteger(((Variant[])m_value)[0].getValue());
		return m_converter.toInteger(m_value);
	}
	/**
	 * Unlike the other array readers, each element is read through its own toInteger, so each
	 * element's converter applies and a nested array gives its first value; a single value yields
	 * a one-element array.
	 */
	public Long[] toIntegerArray() {
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			Long ret[] = new Long[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = val[ii].toInteger();
			return ret;
		} else {
			Long ret[] = new Long[1];
			ret[0] = toInteger();
			return ret;
		}
	}
	/**
	 * The encoding forms build a new SimpleConverter on each call and ignore the instance
	 * converter entirely.
	 */
	public Long toInteger(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[])
			return converter.toInteger(((Variant[])m_value)[0].getValue());
		return converter.toInteger(m_value);
	}
	public Long[] toIntegerArray(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			Long ret[] = new Long[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = converter.toInteger(val[ii].getValue());
			return ret;
		} else {
			Long ret[] = new Long[1];
			ret[0] = converter.toInteger(m_value);
			return ret;
		}
	}
	public Double toDouble() {
		if (m_value instanceof Variant[])
			return m_converter.toDouble(((Variant[])m_value)[0].getValue());
		return m_converter.toDouble(m_value);
	}
	/**
	 * Each element's raw value goes through this instance's converter, so element converters set
	 * with setConverter are not used here.
	 */
	public Double[] toDoubleArray() {
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			Double ret[] = new Double[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = m_converter.toDouble(val[ii].getValue());
			return ret;
		} else {
			Double ret[] = new Double[1];
			ret[0] = m_converter.toDouble(m_value);
			return ret;
		}
	}
	public Double toDouble(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[])
			return converter.toDouble(((Variant[])m_value)[0].getValue());
		return converter.toDouble(m_value);
	}
	public Double[] toDoubleArray(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			Double ret[] = new Double[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = converter.toDouble(val[ii].getValue());
			return ret;
		} else {
			Double ret[] = new Double[1];
			ret[0] = converter.toDouble(m_value);
			return ret;
		}
	}
	public BigDecimal toDecimal() {
		if (m_value instanceof Variant[])
			return m_converter.toDecimal(((Variant[])m_value)[0].getValue());
		return m_converter.toDecimal(m_value);
	}
	public BigDecimal[] toDecimalArray() {
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			BigDecimal ret[] = new BigDecimal[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = m_converter.toDecimal(val[ii].getValue());
			return ret;
		} else {
			BigDecimal ret[] = new BigDecimal[1];
			ret[0] = m_converter.toDecimal(m_value);
			return ret;
		}
	}
	public BigDecimal toDecimal(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[])
			return converter.toDecimal(((Variant[])m_value)[0].getValue());
		return converter.toDecimal(m_value);
	}
	public BigDecimal[] toDecimalArray(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			BigDecimal ret[] = new BigDecimal[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = converter.toDecimal(val[ii].getValue());
			return ret;
		} else {
			BigDecimal ret[] = new BigDecimal[1];
			ret[0] = converter.toDecimal(m_value);
			return ret;
		}
	}
	/**
	 * The text depends on the current converter, and for an array it shows only element zero.
	 */
	public String toString() {
		if (m_value instanceof Variant[])
			return m_converter.toString(((Variant[])m_value)[0].getValue());
		return m_converter.toString(m_value);
	}
	/**
	 * A single value gives a one-element array; an array gives one string per element, with nested
	 * arrays passed to the converter as raw Variant[] values.
	 */
	public String[] toStringArray() {
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			String ret[] = new String[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = m_converter.toString(val[ii].getValue());
			return ret;
		} else {
			String ret[] = new String[1];
			ret[0] = m_converter.toString(m_value);
			return ret;
		}
	}
	public String toString(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[])
			return converter.toString(((Variant[])m_value)[0].getValue());
		return converter.toString(m_value);
	}
	public String[] toStringArray(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			String ret[] = new String[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = converter.toString(val[ii].getValue());
			return ret;
		} else {
			String ret[] = new String[1];
			ret[0] = converter.toString(m_value);
			return ret;
		}
	}
	/**
	 * Same element-zero rule, yielding a Date through the instance converter.
	 */
	public Date toDate() {
		if (m_value instanceof Variant[])
			return m_converter.toDate(((Variant[])m_value)[0].getValue());
		return m_converter.toDate(m_value);
	}
	public Date[] toDateArray() {
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			Date ret[] = new Date[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = m_converter.toDate(val[ii].getValue());
			return ret;
		} else {
			Date ret[] = new Date[1];
			ret[0] = m_converter.toDate(m_value);
			return ret;
		}
	}
	public Date toDate(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[])
			return converter.toDate(((Variant[])m_value)[0].getValue());
		return converter.toDate(m_value);
	}
	public Date[] toDateArray(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			Date ret[] = new Date[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = converter.toDate(val[ii].getValue());
			return ret;
		} else {
			Date ret[] = new Date[1];
			ret[0] = converter.toDate(m_value);
			return ret;
		}
	}
	/**
	 * Same element-zero rule, yielding bytes; the shared default converter was built with a null
	 * encoding for String-to-byte conversions.
	 */
	public byte[] toBinary() {
		if (m_value instanceof Variant[])
			return m_converter.toBinary(((Variant[])m_value)[0].getValue());
		return m_converter.toBinary(m_value);
	}
	public byte[][] toBinaryArray() {
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			byte ret[][] = new byte[val.length][];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = m_converter.toBinary(val[ii].getValue());
			return ret;
		} else {
			byte ret[][] = new byte[1][];
			ret[0] = m_converter.toBinary(m_value);
			return ret;
		}
	}
	public byte[] toBinary(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[])
			return converter.toBinary(((Variant[])m_value)[0].getValue());
		return converter.toBinary(m_value);
	}
	public byte[][] toBinaryArray(String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			byte ret[][] = new byte[val.length][];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = converter.toBinary(val[ii].getValue());
			return ret;
		} else {
			byte ret[][] = new byte[1][];
			ret[0] = converter.toBinary(m_value);
			return ret;
		}
	}

	/**
	 * General form of the readers above: the target tag is chosen by the caller instead of fixed
	 * by the method name.
	 */
	public Object toType(Type type) {
		if (m_value instanceof Variant[])
			return m_converter.toType(((Variant[])m_value)[0].getValue(), type);
		return m_converter.toType(m_value, type);
	}
	public Object[] toTypeArray(Type type) {
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			Object ret[] = new Object[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = m_converter.toType(val[ii].getValue(), type);
			return ret;
		} else {
			Object ret[] = new Object[1];
			ret[0] = m_converter.toType(m_value, type);
			return ret;
		}
	}
	public Object toType(Type type, String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[])
			return converter.toType(((Variant[])m_value)[0].getValue(), type);
		return converter.toType(m_value, type);
	}
	public Object[] toTypeArray(Type type, String strEncoding) {
		Converter converter = new SimpleConverter(strEncoding, null);
		if (m_value instanceof Variant[]) {
			Variant val[] = (Variant[])m_value;
			Object ret[] = new Object[val.length];
			for (int ii=0; ii<val.length; ii++)
				ret[ii] = converter.toType(val[ii].getValue(), type);
			return ret;
		} else {
			Object ret[] = new Object[1];
			ret[0] = converter.toType(m_value, type);
			return ret;
		}
	}
	
	/**
	 * Arrays are indexed directly, so an index out of range throws; integer and string values act
	 * as one-element arrays and return themselves at index 0, while every other type returns null
	 * even at index 0.
	 */
	public Variant getVariant(int arrayIndex) {
		if (m_type == TYPE_ARRAY)
			return ((Variant[])m_value)[arrayIndex];
		if (m_type == TYPE_INTEGER) {
			if (arrayIndex == 0)
				return this;
			return null;
		}
		if (m_type == TYPE_STRING) {
			if (arrayIndex == 0)
				return this;
			return null;
		}
		return null;
	}
	/**
	 * Linear search where the first match wins; elements built by init share the parent's symbol,
	 * so the parent's own name finds element 0, and an element with a null name throws
	 * NullPointerException.
	 */
	public Variant getVariant(String symbolname) {
		if (m_value instanceof Variant[]) {
			for (int ii=0; ii<size(); ii++)
				if (((Variant[])m_value)[ii].getSymbolName().equals(symbolname))
					return ((Variant[])m_value)[ii];
		}
		return null;
	}
	/**
	 * Every value that is not an array counts as one, including a null value.
	 */
	public int size() {
		if (m_type == TYPE_ARRAY)
			return ((Variant[])m_value).length;
		return 1;
	}
	public boolean isNull() {
		return m_value == null;
	}
	/**
	 * The argument is cast to Variant, so any other type throws ClassCastException.
	 */
	public int compareTo(Object var) {
		return compare((Variant)var);
	}
	/**
	 * Two nulls are equal and a null sorts below any value.
	 */
	public int compare(Variant var) {
		if (m_value == null)
			return var.m_value==null?0:-1;
		if (var.m_value == null)
			return 1;
		// Two arrays compare element by element and then by length, so [1, 2] against [1, 2, 0]
		// gives -1.
		if (m_value instanceof Variant[]) {
			Variant v1arr[] = (Variant[])m_value;			
			if (var.m_value instanceof Variant[]) {
				Variant v2arr[] = (Variant[])var.m_value;
				for (int ii=0; ii<Math.min(v1arr.length, v2arr.length); ii++) {
					int result = v1arr[ii].compare(v2arr[ii]);
					if (result != 0) return result;
				}
				if (v1arr.length == v2arr.length) return 0;
				return v1arr.length>v2arr.length?1:-1;
			} else if (v1arr.length == 1)
				return v1arr[0].compare(var);
			else
				return 1;	
		} else if (var.m_value instanceof Variant[]) {
			Variant v2arr[] = (Variant[])var.m_value;			
			if (v2arr.length == 1)
				return this.compare(v2arr[0]);
			else
				return -1;			
		}
		
		// The left value's kind picks the comparison, and the right side is read through its own
		// converter into that kind, so swapping the operands can change which conversion is used.
		if (m_value instanceof Long) {
			Long v = var.toInteger();
			return ((Long)m_value).compareTo(v);
		} else if (m_value instanceof Double) {
			Double v = var.toDouble();
			return ((Double)m_value).compareTo(v);
		} else if (m_value instanceof BigDecimal) {
			BigDecimal v = var.toDecimal();
			return ((BigDecimal)m_value).compareTo(v);
		} else if (m_value instanceof String) {
			String v = var.toString();
			return ((String)m_value).compareTo(v);
		} else if (m_value instanceof Date) {
			Date v = var.toDate();
			return ((Date)m_value).compareTo(v);
		} else if (m_value instanceof byte[]) {
			byte v[] = var.toBinary();
			byte thisarray[] = (byte[])m_value;
			int thislength = thisarray.length;
			// Bytes compare as signed Java values, so 0x80 (-128) sorts below 0x01 and
			// {(byte)0x80} against {1} gives -1; when one array is a prefix of the other, the
			// shorter sorts first.
			for (int ii=0; ii<Math.min(thislength, v.length); ii++) {
				if (thisarray[ii] != v[ii])
					return thisarray[ii]>v[ii]?1:-1;
			}
			if (thislength == v.length) return 0;
			return thislength>v.length?1:-1;
		} else {
			// Other objects are ordered by hash code, so two different objects with equal hash
			// codes compare as 0.
			int h1 = m_value.hashCode();
			int h2 = var.m_value.hashCode();
			if (h1 == h2) return 0;
			return h1>h2?1:-1;
		}
	}

	/**
	 * Defaults come from the current converter, so they follow any converter set with
	 * setConverter.
	 */
	public Long getDefaultInteger() {return m_converter.getDefaultInteger();}
	public Double getDefaultDouble() {return m_converter.getDefaultDouble();}
	public BigDecimal getDefaultDecimal() {return m_converter.getDefaultDecimal();}
	public String getDefaultString() {return m_converter.getDefaultString();}
	public Date getDefaultDatetime() {return m_converter.getDefaultDatetime();}
	public byte[] getDefaultBinary() {return m_converter.getDefaultBinary();}
	
	/**
	 * Returns the live stored value, the same object getValue returns.
	 */
	public Object getImmutableValueObject() { return getValue(); }
	/**
	 * Only the six scalar tags map across; arrays, objects, zoned and packed decimals and unknown
	 * all map to TYPE_UNKNOWN, and init itself never assigns the zoned or packed tags.
	 */
	public ImmutableValueType getImmutableValueType() {
		if (m_type == TYPE_INTEGER) return ImmutableValueType.TYPE_INTEGER;
		if (m_type == TYPE_DOUBLE) return ImmutableValueType.TYPE_DOUBLE;
		if (m_type == TYPE_DECIMAL) return ImmutableValueType.TYPE_DECIMAL;
		if (m_type == TYPE_STRING) return ImmutableValueType.TYPE_STRING;
		if (m_type == TYPE_DATETIME) return ImmutableValueType.TYPE_DATETIME;
		if (m_type == TYPE_BINARY) return ImmutableValueType.TYPE_BINARY;
		return ImmutableValueType.TYPE_UNKNOWN;
	}
	
	public static void main(String args[]) {
	}

}

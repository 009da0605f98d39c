/*
 * Models stream field types as a fixed set of shared instances, each with a display name and an
 * array flag. strToType turns a name back into an instance, and toValueType and toClass map an
 * instance to a Value.Type and a Java class, with several storage forms collapsing onto one type.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Instances come only from the private constructors used by the static constants below, so the
 * mapping methods compare with == rather than equals.
 */
public class FieldType { 

	private String _name;
	private boolean _bArray = false;

	private FieldType(String name) {
		this(name, false);
	}

	/**
	 * _bArray is set only here, and it is true only for STRING_ARRAY.
	 */
	private FieldType(String name, boolean bArray) {
		_name = name;
		_bArray = bArray;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	public boolean isArray() {
		return _bArray;
	}

	/**
	 * The first seven names come from Value's type objects through toString, so their text follows
	 * whatever Value defines; the later constants use fixed literals.
	 */
	public static final FieldType BOOLEAN = 
		new FieldType(Value.TYPE_BOOLEAN.toString());

	public static final FieldType INTEGER = 
		new FieldType(Value.TYPE_INTEGER.toString());
	
	public static final FieldType DOUBLE = 
		new FieldType(Value.TYPE_DOUBLE.toString());

	public static final FieldType DECIMAL = 
		new FieldType(Value.TYPE_DECIMAL.toString());
	
	public static final FieldType STRING = 
		new FieldType(Value.TYPE_STRING.toString());
	
	public static final FieldType DATETIME = 
		new FieldType(Value.TYPE_DATETIME.toString());

	public static final FieldType BINARY = 
		new FieldType(Value.TYPE_BINARY.toString());

	public static final FieldType ZONED_DECIMAL =
		new FieldType("ZonedDecimal");
		
	public static final FieldType PACKED_DECIMAL =
		new FieldType("PackedDecimal");
		
	public static final FieldType STRING_SHIFTCODE_INCLUDED =
		new FieldType("String(X)");
		
	public static final FieldType STRING_SHIFTCODE_OMITTED =
		new FieldType("String(N)");

	public static final FieldType STRING_ARRAY = new FieldType("String[]", true);

	/**
	 * Compares strType against each constant's name with case-sensitive equals in declaration
	 * order and returns the first match. An unknown name returns null, and a null strType throws
	 * NullPointerException because equals is called on it. For example, "PackedDecimal" returns
	 * PACKED_DECIMAL.
	 */
	public static FieldType strToType(String strType) {
		if (strType.equals(BOOLEAN.toString()))
			return BOOLEAN;
		if (strType.equals(INTEGER.toString()))
			return INTEGER;
		if (strType.equals(DOUBLE.toString()))
			return DOUBLE;
		if (strType.equals(DECIMAL.toString()))
			return DECIMAL;
		if (strType.equals(STRING.toString()))
			return STRING;
		if (strType.equals(DATETIME.toString()))
			return DATETIME;
		if (strType.equals(BINARY.toString()))
			return BINARY;
		if (strType.equals(ZONED_DECIMAL.toString()))
			return ZONED_DECIMAL;
		if (strType.equals(PACKED_DECIMAL.toString()))
			return PACKED_DECIMAL;
		if (strType.equals(STRING_SHIFTCODE_INCLUDED.toString()))
			return STRING_SHIFTCODE_INCLUDED;
		if (strType.equals(STRING_SHIFTCODE_OMITTED.toString()))
			return STRING_SHIFTCODE_OMITTED;
		if (strType.equals(STRING_ARRAY.toString()))
			return STRING_ARRAY;
		return null;
	}

	/**
	 * Checks by identity. ZONED_DECIMAL and PACKED_DECIMAL widen to Value.TYPE_DECIMAL, while the
	 * two shift-code strings and STRING_ARRAY become Value.TYPE_STRING. A null argument falls
	 * through to IllegalStateException.
	 */
	public static Value.Type toValueType(FieldType ft) {
		if (ft == BOOLEAN)
			return Value.TYPE_BOOLEAN;
		if (ft == INTEGER)
			return Value.TYPE_INTEGER;
		if (ft == DOUBLE)
			return Value.TYPE_DOUBLE;
		if (ft == DECIMAL)
			return Value.TYPE_DECIMAL;
		if (ft == STRING)
			return Value.TYPE_STRING;
		if (ft == DATETIME)
			return Value.TYPE_DATETIME;
		if (ft == BINARY)
			return Value.TYPE_BINARY;
		if (ft == ZONED_DECIMAL)
			return Value.TYPE_DECIMAL;
		if (ft == PACKED_DECIMAL)
			return Value.TYPE_DECIMAL;
		if (ft == STRING_SHIFTCODE_INCLUDED)
			return Value.TYPE_STRING;
		if (ft == STRING_SHIFTCODE_OMITTED)
			return Value.TYPE_STRING;
		if (ft == STRING_ARRAY)
			return Value.TYPE_STRING;
		throw new java.lang.IllegalStateException();
	}

	/**
	 * INTEGER maps to Long, not Integer, DATETIME to java.util.Date and BINARY to byte[], and
	 * STRING_ARRAY is the only type mapped to String[]. Null falls through to
	 * IllegalStateException, as in toValueType.
	 */
	public static Class<? extends Object> toClass(FieldType ft) {
		if (ft == BOOLEAN)
			return Boolean.class;
		if (ft == INTEGER)
			return Long.class;
		if (ft == DOUBLE)
			return Double.class;
		if (ft == DECIMAL)
			return BigDecimal.class;
		if (ft == STRING)
			return String.class;
		if (ft == DATETIME)
			return Date.class;
		if (ft == BINARY)
			return byte[].class;
		if (ft == ZONED_DECIMAL)
			return BigDecimal.class;
		if (ft == PACKED_DECIMAL)
			return BigDecimal.class;
		if (ft == STRING_SHIFTCODE_INCLUDED)
			return String.class;
		if (ft == STRING_SHIFTCODE_OMITTED)
			return String.class;
		if (ft == STRING_ARRAY)
			return String[].class;
		throw new java.lang.IllegalStateException();
	}

	/**
	 * The instance forms delegate to the static methods with this, which is never null, so neither
	 * throws for the declared constants.
	 */
	public Value.Type toValueType() {
		return toValueType(this);
	}

	public Class<? extends Object> toClass() {
		return toClass(this);
	}

}

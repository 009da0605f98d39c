/*
 * Defines a closed set of field types for stream records and maps each one to a value type, a Java
 * class and an XML schema QName. The constructors are private, so the twelve static constants are
 * the only instances and the converters can compare by reference. strToType turns a stored name
 * back into one of these constants, and toValueType, toClass or toQName can then be called on the
 * result. Storage variants collapse onto a logical type: zoned and packed decimals become decimal,
 * and the shift-code strings become string.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.value.Value;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;

public class FieldType
{
	private String _name;
	/**
	 * True only for STRING_ARRAY, because every other constant goes through the one-argument
	 * constructor, which passes false.
	 */
	private boolean _bArray = false;
	private FieldType(String name)
	{
		this(name, false);
	}
	private FieldType(String name, boolean bArray)
	{
		_name = name;
		_bArray = bArray;
	}
	public String toString()
	{
		return _name;
	}
	public boolean isArray()
	{
		return _bArray;
	}
	
	/**
	 * The first seven names are copied from Value's type constants, so each prints the same as its
	 * Value.Type, while the later constants use fixed literals.
	 */
	public static final FieldType BOOLEAN = new FieldType(Value.TYPE_BOOLEAN.toString());
	public static final FieldType INTEGER = new FieldType(Value.TYPE_INTEGER.toString());
	public static final FieldType DOUBLE = new FieldType(Value.TYPE_DOUBLE.toString());
	public static final FieldType DECIMAL = new FieldType(Value.TYPE_DECIMAL.toString());
	public static final FieldType STRING = new FieldType(Value.TYPE_STRING.toString());
	public static final FieldType DATETIME = new FieldType(Value.TYPE_DATETIME.toString());
	public static final FieldType BINARY = new FieldType(Value.TYPE_BINARY.toString());
	public static final FieldType ZONED_DECIMAL		= new FieldType("ZonedDecimal");
	public static final FieldType PACKED_DECIMAL	= new FieldType("PackedDecimal"); 
	public static final FieldType STRING_SHIFTCODE_INCLUDED	= new FieldType("String(X)");
	public static final FieldType STRING_SHIFTCODE_OMITTED		= new FieldType("String(N)"); 
	
	public static final FieldType STRING_ARRAY		= new FieldType("String[]", true); 

	/**
	 * Checks each constant's name in declaration order and returns the first case-sensitive match,
	 * or null for an unknown name, so "PackedDecimal" yields PACKED_DECIMAL. A null argument
	 * throws NullPointerException from equals.
	 */
	public static FieldType strToType(String strType)
	{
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
	 * A null or unlisted argument falls through to IllegalStateException. STRING_ARRAY yields
	 * TYPE_STRING, which is its element type rather than an array type.
	 */
	public static Value.Type toValueType(FieldType ft)
	{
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
		
		throw new IllegalStateException();
	}
	/**
	 * INTEGER maps to Long rather than Integer, and BINARY maps to byte[]. STRING_ARRAY is the
	 * only case that returns an array class, String[].
	 */
	public static Class toClass(FieldType ft)
	{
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
		
		throw new IllegalStateException();
	}
	/**
	 * Uses Apache Axis schema QNames, so INTEGER becomes xsd long and BINARY becomes base64, while
	 * STRING_ARRAY becomes the SOAP array type. A newly added constant needs a branch here, in
	 * toClass, in toValueType and in strToType, or lookups and conversions of it fail.
	 */
	public static QName toQName(FieldType ft)
	{
		if (ft == BOOLEAN)
			return Constants.XSD_BOOLEAN;
		if (ft == INTEGER)
			return Constants.XSD_LONG;
		if (ft == DOUBLE)
			return Constants.XSD_DOUBLE;
		if (ft == DECIMAL)
			return Constants.XSD_DECIMAL;
		if (ft == STRING)
			return Constants.XSD_STRING;
		if (ft == DATETIME)
			return Constants.XSD_DATETIME;
		if (ft == BINARY)
			return Constants.XSD_BASE64;
		
		if (ft == ZONED_DECIMAL)
			return Constants.XSD_DECIMAL;
		if (ft == PACKED_DECIMAL)
			return Constants.XSD_DECIMAL;
		if (ft == STRING_SHIFTCODE_INCLUDED)
			return Constants.XSD_STRING;
		if (ft == STRING_SHIFTCODE_OMITTED)
			return Constants.XSD_STRING;
		if (ft == STRING_ARRAY)
			return Constants.SOAP_ARRAY;
		
		throw new IllegalStateException();
	}
	/**
	 * Each instance form passes this to the static converter, so both forms share the same
	 * mappings and exceptions.
	 */
	public Value.Type toValueType()
	{
		return toValueType(this);
	}
	public Class toClass()
	{
		return toClass(this);
	}
	public QName toQName()
	{
		return toQName(this);
	}
}

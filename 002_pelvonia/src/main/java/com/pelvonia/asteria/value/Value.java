/*
 * Wraps one value of seven kinds (boolean, integer, double, decimal, string, date-time, binary),
 * tagged by a shared Type constant, and converts it between those kinds. The factories,
 * constructors and setter overloads reduce Java types to one storage class per kind: Long, Double,
 * BigDecimal, String, Date or byte[]. The typed accessors such as longValue and strValue read the
 * stored value as any kind, falling back to defaults when it is null or cannot be parsed.
 * setValue(Value) and assign copy another Value into this one's current type through those
 * accessors, while setValue(Type, String) parses text and raises ValueConvertException on failure.
 * Equality, hashing and ordering rest on the stored object, and deserialization maps the Type back
 * onto the shared constants so that the == type checks used throughout still hold.
 */
package com.pelvonia.asteria.value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.xml.namespace.QName;

import com.pelvonia.asteria.util.value.ImmutableValue;

/**
 * <b>Value</b> class.
 */
public class Value implements Comparable,
            Serializable, ImmutableValue
            {

    // ===================================================================
    // Property Fields
    // ===================================================================
    private Object _value = null;
    /**
     * The constructors and typed setters keep _value either null or an instance of the storage
     * class for _type, which is what lets the accessors cast it without a check; setNull and null
     * input clear _value but leave _type in place.
     */
    private Type _type = null;

    // ===================================================================
    // inner class : Type
    // ===================================================================
    public static class Type implements Serializable {
        /**
         * The name is what strToType matches when a deserialized Value is mapped back to a shared
         * constant.
         */
        private String _name;
        /**
         * The index is the key that every switch in Value dispatches on; it matches one of the
         * IDX_ constants.
         */
        private int _index;
        /**
         * The constructor is private, so the only Type instances are the seven constants below
         * plus any copies that deserialization creates.
         */
        private Type(String name, int no) {
            _name = name;
            _index = no;
        }
        public final String toString() {
            return _name;
        }
        public int getIndex() {
            return _index;
        }
        /** 숫자인지 체크
         */
        public boolean isNumberType() {
            // Boolean counts as numeric here, because the accessors read it as 1 or 0.
            return (_index == IDX_BOOLEAN || _index == IDX_INTEGER)
		                   || (_index == IDX_DOUBLE || _index == IDX_DECIMAL);
        }
        static final long serialVersionUID = -3339231923292562982L;
    }

    // ===================================================================
    // Type Constants
    // ===================================================================
    /** Boolean */
    public static final int IDX_BOOLEAN  = 1;
    /** Integer */
    public static final int IDX_INTEGER  = 2;
    /** Double */
    public static final int IDX_DOUBLE   = 3;
    /** BigDecimal */
    public static final int IDX_DECIMAL  = 4;
    /** String */
    public static final int IDX_STRING   = 5;
    /** DateTime */
    public static final int IDX_DATETIME = 6;
    /** Binary */
    public static final int IDX_BINARY   = 7;

    /** Boolean Data Type */
    public static final Type TYPE_BOOLEAN  = new Type("Boolean",   IDX_BOOLEAN);
    /** Integer Data Type */
    public static final Type TYPE_INTEGER  = new Type("Integer",   IDX_INTEGER);
    /** Double Data Type */
    public static final Type TYPE_DOUBLE   = new Type("Double",    IDX_DOUBLE);
    /** BigDecimal Data Type */
    public static final Type TYPE_DECIMAL  = new Type("Decimal",   IDX_DECIMAL);
    /** String Data Type */
    public static final Type TYPE_STRING   = new Type("String",    IDX_STRING);
    /** DateTime Data Type */
    public static final Type TYPE_DATETIME = new Type("DateTime",  IDX_DATETIME);
    /** Binary Data Type */
    public static final Type TYPE_BINARY   = new Type("Binary",    IDX_BINARY);

    /**
     * Type지정용으로 사용할 플래그 번호를 문자열을 통해 지정한다.
     * @param strType Data Type명
     * @return Data Type
     */
    public static Type strToType(String strType) {
	// Matches the name exactly and case-sensitively against each constant's toString; an unknown
	// name returns null, and a null strType throws NullPointerException at the first equals call.
	if (strType.equals(TYPE_BOOLEAN.toString())) {
	    return TYPE_BOOLEAN;
	} else if (strType.equals(TYPE_INTEGER.toString())) {
	    return TYPE_INTEGER;
	} else if (strType.equals(TYPE_DOUBLE.toString())) {
	    return TYPE_DOUBLE;
	} else if (strType.equals(TYPE_DECIMAL.toString())) {
	    return TYPE_DECIMAL;
	} else if (strType.equals(TYPE_STRING.toString())) {
	    return TYPE_STRING;
	} else if (strType.equals(TYPE_DATETIME.toString())) {
	    return TYPE_DATETIME;
	} else if (strType.equals(TYPE_BINARY.toString())) {
	    return TYPE_BINARY;
	} else {
	    return null;
	}
    }

    /**
     * Type지정용으로 사용할 플래그 번호를 객체를 통해 지정한다.
     * @param object 객체
     * @return Data Type
     */
    public static Type objectToType(Object object) {
	// This mirrors the kinds that create accepts, so a non-null result here means create can wrap
	// the object; anything else, such as a Number subclass not listed, maps to null.
	if (object == null) {
	    return null;
	}
	if (object instanceof Boolean) {
	    return TYPE_BOOLEAN;
	}
	if (object instanceof Byte) {
	    return TYPE_INTEGER;
	}
	if (object instanceof Short) {
	    return TYPE_INTEGER;
	}
	if (object instanceof Integer) {
	    return TYPE_INTEGER;
	}
	if (object instanceof Long) {
	    return TYPE_INTEGER;
	}
	if (object instanceof Float) {
	    return TYPE_DOUBLE;
	}
	if (object instanceof Double) {
	    return TYPE_DOUBLE;
	}
	if (object instanceof BigInteger) {
	    return TYPE_DECIMAL;
	}
	if (object instanceof BigDecimal) {
	    return TYPE_DECIMAL;
	}
	if (object instanceof Character) {
	    return TYPE_STRING;
	}
	if (object instanceof String) {
	    return TYPE_STRING;
	}
	if (object instanceof Calendar) {
	    return TYPE_DATETIME;
	}
	if (object instanceof Date) {
	    return TYPE_DATETIME;
	}
	if (object instanceof byte[]) {
	    return TYPE_BINARY;
	}
	return null;
    }

    /**
     * Type지정용으로 사용할 Class를 통해 타입을 지정한다.
     * @param clazz 객체
     * @return Data Type
     */
    public static Type classToType(Class clazz) {
	// Uses exact class equality rather than assignability, so a subclass such as
	// java.sql.Timestamp or GregorianCalendar yields null even though objectToType would accept an
	// instance of it.
	if (clazz == null) {
	    return null;
	}
	if (clazz.equals(Boolean.class)) {
	    return TYPE_BOOLEAN;
	}
	if (clazz.equals(Byte.class)) {
	    return TYPE_INTEGER;
	}
	if (clazz.equals(Short.class)) {
	    return TYPE_INTEGER;
	}
	if (clazz.equals(Integer.class)) {
	    return TYPE_INTEGER;
	}
	if (clazz.equals(Long.class)) {
	    return TYPE_INTEGER;
	}
	if (clazz.equals(Float.class)) {
	    return TYPE_DOUBLE;
	}
	if (clazz.equals(Double.class)) {
	    return TYPE_DOUBLE;
	}
	if (clazz.equals(BigInteger.class)) {
	    return TYPE_DECIMAL;
	}
	if (clazz.equals(BigDecimal.class)) {
	    return TYPE_DECIMAL;
	}
	if (clazz.equals(Character.class)) {
	    return TYPE_STRING;
	}
	if (clazz.equals(String.class)) {
	    return TYPE_STRING;
	}
	if (clazz.equals(Calendar.class)) {
	    return TYPE_DATETIME;
	}
	if (clazz.equals(Date.class)) {
	    return TYPE_DATETIME;
	}
	if (clazz.equals(byte[].class)) {
	    return TYPE_BINARY;
	}
	return null;
    }

    /**
     * 객체를 Value 형태로 변경
     * @param object 객체
     * @return Value
     */
    public static Value create(Object object) {
	// Dispatches to the matching constructor, which stores the object in its kind's storage class;
	// for example a Short 7 becomes Long 7 with TYPE_INTEGER, and a Calendar becomes its Date. A
	// null or unsupported object returns null instead of a Value.
	if (object == null) {
	    return null;
	}
	if (object instanceof Boolean) {
	    return new Value((Boolean) object);
	}
	if (object instanceof Byte) {
	    return new Value((Byte) object);
	}
	if (object instanceof Short) {
	    return new Value((Short) object);
	}
	if (object instanceof Integer) {
	    return new Value((Integer) object);
	}
	if (object instanceof Long) {
	    return new Value((Long) object);
	}
	if (object instanceof Float) {
	    return new Value((Float) object);
	}
	if (object instanceof Double) {
	    return new Value((Double) object);
	}
	if (object instanceof BigInteger) {
	    return new Value((BigInteger) object);
	}
	if (object instanceof BigDecimal) {
	    return new Value((BigDecimal) object);
	}
	if (object instanceof Character) {
	    return new Value((Character) object);
	}
	if (object instanceof String) {
	    return new Value((String) object);
	}
	if (object instanceof Calendar) {
	    return new Value((Calendar) object);
	}
	if (object instanceof Date) {
	    return new Value((Date) object);
	}
	if (object instanceof byte[]) {
	    return new Value((byte[]) object);
	}
	return null;
    }


    ///////////////////////////////////////////////////////////////////////
    // Public Constructors
    ///////////////////////////////////////////////////////////////////////

    public Value(boolean value) {
        // Every primitive and wrapper overload funnels into the single constructor for its kind's
        // storage class, so the _value/_type pairing is set in only one place per kind.
        this(new Boolean(value));
    }
    /**
     * @param value Boolean
     */
    public Value(Boolean value) {
        _value = value;
        _type  = TYPE_BOOLEAN;
    }
    public Value(byte value) {
        this(new Long(value));
    }
    public Value(short value) {
        this(new Long(value));
    }
    public Value(int value) {
        this(new Long(value));
    }
    public Value(long value) {
        this(new Long(value));
    }
    public Value(Byte value) {
        // A null Byte, Short or Integer throws NullPointerException here, whereas a null Long is
        // stored as a null value.
        this(new Long(value.longValue()));
    }
    public Value(Short value) {
        this(new Long(value.longValue()));
    }
    public Value(Integer value) {
        this(new Long(value.longValue()));
    }

    public Value(Long value) {
        _value = value;
        _type  = TYPE_INTEGER;
    }
    public Value(float value) {
        this(new Double(value));
    }
    public Value(double value) {
        this(new Double(value));
    }
    public Value(Float value) {
        this(new Double(value.doubleValue()));
    }
    public Value(Double value) {
        _value = value;
        _type  = TYPE_DOUBLE;
    }
    public Value(BigInteger value) {
        // The BigInteger is kept exactly as a BigDecimal with scale zero.
        this(new BigDecimal(value));
    }
    public Value(BigDecimal value) {
        _value = value;
        _type  = TYPE_DECIMAL;
    }

    public Value(char value) {
        this(String.valueOf(value));
    }

    public Value(Character value) {
        this(value.toString());
    }

    public Value(String value) {
        _value = value;
        _type  = TYPE_STRING;
    }

    public Value(Calendar value) {
        // Only the Calendar's instant is kept; its time zone and locale fields are dropped.
        this(value.getTime());
    }

    public Value(Date value) {
        _value = value;
        _type  = TYPE_DATETIME;
    }

    public Value(byte[] value) {
        _value = value;
        _type  = TYPE_BINARY;
    }

    /**
     * Null의 _value를 가진다.
     * @param type Data Type
     */
    public Value(Type type) {
        // Builds a typed null, for example an INTEGER slot that has no value yet; the accessors
        // then return their defaults, such as 0 from longValue.
        _type  = type;
    }

    /**
     * 스트링 값을 파싱하기 위한 생성자.<br>
     * 파싱을 하므로 예외처리 해야함.
     * @param type Data Type
     * @param str 값
     * @throws ValueConvertException
     */
    public Value(Type type, String str) throws ValueConvertException {
	// Parses str according to type, so for example TYPE_INTEGER with " 42 " stores Long 42, and a
	// malformed number propagates as ValueConvertException.
	setValue(type, str);
    }

    public Value(Value value) {
	// A null source gives a null STRING value, because there is no type to copy.
	if (value == null) {
            _type  = TYPE_STRING;
            _value = null;
        } else {
            _type = value.getType();
            // Because the type was copied first, setValue takes its same-type branch, which gives
            // the copy its own Date and byte array rather than sharing the source's.
            setValue(value);
        }
    }

    /**
     * 값을 셋팅한다.
     * @param type Data Type
     * @param str 값
     * @throws ValueConvertException 값 변환 예외
     */
    public void setValue(Type type, String str) throws ValueConvertException {
        // The type is replaced before parsing, so when a ValueConvertException is thrown _type
        // already holds the new type while _value keeps its previous contents.
        _type = type;
        if (str == null) {
            _value = null;
            return;
        }
        try {
	    switch (type.getIndex()) {
	    case IDX_BOOLEAN:
		// Anything other than "true" in any letter case, including "1" or "yes", becomes FALSE;
		// this case never throws.
		_value = (str.equalsIgnoreCase("true")) ? Boolean.TRUE : Boolean.FALSE;
		break;
	    case IDX_INTEGER:// 숫자 변환
		// For the numeric and date kinds, an empty string means null, but only when it is exactly
		// empty: "  " reaches the parser after trim and fails.
		if (str.length() == 0) {
		    _value = null;
		} else {
		    _value = Long.valueOf(str.trim());
		}
		break;
	    case IDX_DOUBLE: // 숫자 변환
		if (str.length() == 0) {
		    _value = null;
		} else {
		    _value = Double.valueOf(str.trim());
		}
		break;
	    case IDX_DECIMAL: // 숫자 변환
		if (str.length() == 0) {
		    _value = null;
		} else {
		    _value = new BigDecimal(str.trim());
		}
		break;
	    case IDX_STRING: // 문자열
		_value = str;
		break;
	    case IDX_DATETIME: // 날자 변환
		if (str.length() == 0) {
		    _value = null;
		} else {
		    // The date text is parsed without trimming, using the per-thread format from
		    // getDateFormat, so it must follow that format's pattern.
		    _value = getDateFormat().parse(str);
		}
		break;
	    case IDX_BINARY: // 바이너리
		// String.getBytes() without a charset encodes with the platform default charset.
		_value = str.getBytes();
		break;
	    default:
		break;
	    }
        } catch (NumberFormatException e) {
            // NumberFormatException from Long, Double or BigDecimal parsing, and ParseException
            // from date parsing, are both wrapped along with the type and the original text.
            throw new ValueConvertException(e, _type, str);
        } catch (ParseException e) {
            throw new ValueConvertException(e, _type, str);
        }
    }

    /**
     * Data Type을 구해낸다.
     * @return 명시된 타입
     */
    public Type getType() {
        return _type;
    }

    /**
     * 현재 쓰레드의 Flow DateFormat 인스턴스를 리턴 한다.
     * @return DateFormat
     */
    public DateFormat getDateFormat() {
        // Every DATETIME parse and format in this class goes through this method, so a date
        // round-trips through strValue and setValue(Type, String) only as precisely as that format
        // allows.
        return FlowDateFormat.getThreadInstance();
    }

    ///////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////
    public void setValue(boolean value) {
        // As with the constructors, each setter overload reduces its argument to the kind's
        // storage class and changes _type to that kind.
        setValue(new Boolean(value));
    }
    /**
     * @param value Boolean
     */
    public void setValue(Boolean value) {
        _value = value;
        _type  = TYPE_BOOLEAN;
    }
    public void setValue(byte value) {
        setValue(new Long(value));
    }
    public void setValue(short value) {
        setValue(new Long(value));
    }
    public void setValue(int value) {
        setValue(new Long(value));
    }
    public void setValue(long value) {
        setValue(new Long(value));
    }
    public void setValue(Byte value) {
        setValue(new Long(value.longValue()));
    }
    public void setValue(Short value) {
        setValue(new Long(value.longValue()));
    }
    public void setValue(Integer value) {
        setValue(new Long(value.longValue()));
    }

    public void setValue(Long value) {
        _value = value;
        _type  = TYPE_INTEGER;
    }
    public void setValue(float value) {
        setValue(new Double(value));
    }
    public void setValue(double value) {
        setValue(new Double(value));
    }
    public void setValue(Float value) {
        setValue(new Double(value.doubleValue()));
    }
    public void setValue(Double value) {
        _value = value;
        _type  = TYPE_DOUBLE;
    }
    public void setValue(BigInteger value) {
        setValue(new BigDecimal(value));
    }
    public void setValue(BigDecimal value) {
        _value = value;
        _type  = TYPE_DECIMAL;
    }

    public void setValue(char value) {
        setValue(String.valueOf(value));
    }

    public void setValue(Character value) {
        setValue(value.toString());
    }

    public void setValue(String value) {
        _value = value;
        _type  = TYPE_STRING;
    }

    public void setValue(Calendar value) {
        setValue(value.getTime());
    }

    public void setValue(Date value) {
        _value = value;
        _type  = TYPE_DATETIME;
    }

    public void setValue(byte[] value) {
        _value = value;
        _type  = TYPE_BINARY;
    }


    public void setValue(Value value) {
        // A null or empty source clears _value but keeps this object's type, so an INTEGER target
        // stays INTEGER.
        if (value == null || value.isNull()) {
            _value = null;
            return;
        }

        // Type constants are compared by identity, which relies on readObject restoring the shared
        // instances.
        if (value.getType() == _type) {
            switch (_type.getIndex()) {
            case IDX_STRING:
            case IDX_INTEGER:
            case IDX_DOUBLE:
	    case IDX_BOOLEAN:
	    case IDX_DECIMAL:
                // These storage classes cannot be changed after creation, so the object is shared
                // rather than copied.
                _value = value.getValue();
                break;
            case IDX_DATETIME:
                Date d = (Date) value.getValue();
                // Date and byte[] can be changed in place, so they are copied to keep the two
                // Values from affecting each other.
                _value = d.clone();
                break;
            case IDX_BINARY:
                byte[] b = (byte[]) value.getValue();
                _value = new byte[b.length];
                System.arraycopy(b, 0, _value, 0, b.length);
                 break;
            default:
                break;
            }
        } else {
            // When the types differ, this object keeps its own type and reads the source through
            // the matching accessor, which never throws. For example, a STRING "abc" copied into
            // an INTEGER target becomes Long 0, and a DOUBLE 2.9 becomes Long 2.
            switch (_type.getIndex()) {
	    case IDX_BOOLEAN: _value = new Boolean(value.booleanValue()); break;
	    case IDX_INTEGER: _value = new Long(value.longValue());       break;
	    case IDX_DOUBLE:  _value = new Double(value.doubleValue());   break;
	    case IDX_DECIMAL: _value = value.decimalValue();              break;
	    case IDX_STRING:  _value = value.strValue();                  break;
	    case IDX_DATETIME:_value = value.dateValue();                 break;
	    // For a BINARY source this stores the source's own array, since byteValue returns it
	    // directly.
	    case IDX_BINARY:  _value = value.byteValue();                 break;
	    default: break;
            }
        }
    }

    /**
     * 값을 대입한다.
     * @param value1 Value
     * @throws ValueConvertException
     */
    public void assign(Value value1) throws ValueConvertException {
	// Unlike setValue(Value), a null argument here clears the value without checking the source.
	if (value1 == null) {
	    _value = null;
	    return;
	}
	// 값을 대입한다
	Type pair_type = value1.getType();
	// The conversion setter is used whenever it cannot hide a parse failure: same type, null
	// source, a non-text source, or a STRING or BINARY target. What is left, a STRING or BINARY
	// source going into a boolean, numeric or date target, is parsed strictly instead.
	if (pair_type == _type || value1.isNull() || pair_type == TYPE_INTEGER || pair_type == TYPE_DECIMAL || pair_type == TYPE_DOUBLE || pair_type == TYPE_BOOLEAN || pair_type == TYPE_DATETIME || _type == TYPE_STRING || _type == TYPE_BINARY) {
	    // Value의 Assign을 사용하면 예외를 유발시킬 값이 아닌 것들은 해당된다.
	    if ((pair_type == TYPE_BOOLEAN && _type == TYPE_DATETIME) || (pair_type == TYPE_DATETIME && _type == TYPE_BOOLEAN)) {
		throw new ValueConvertException("Unsupported convert", _type, value1.getValue());
	    }
	    setValue(value1);
	} else {
	    // Strict path: for example, an INTEGER target given STRING "abc" raises
	    // ValueConvertException here, whereas setValue(Value) would quietly store 0.
	    String s = value1.strValue();
	    setValue(_type, s);
	}
    }

    public void setValue(Object value) {
        // Only a Value argument keeps this object's type; every other argument switches the type
        // to that argument's kind. A null argument clears the value and keeps the type.
        if (value == null) {
            setNull();
        } else if (value instanceof Value) {
            setValue((Value) value);
        } else if (value instanceof Boolean) {
            setValue((Boolean) value);
        } else if (value instanceof Byte) {
            setValue((Byte) value);
        } else if (value instanceof Short) {
            setValue((Short) value);
        } else if (value instanceof Integer) {
            setValue((Integer) value);
        } else if (value instanceof Long) {
            setValue((Long) value);
        } else if (value instanceof Float) {
            setValue((Float) value);
        } else if (value instanceof Double) {
            setValue((Double) value);
        } else if (value instanceof BigInteger) {
            setValue((BigInteger) value);
        } else if (value instanceof BigDecimal) {
            setValue((BigDecimal) value);
        } else if (value instanceof Character) {
            setValue((Character) value);
        } else if (value instanceof String) {
            setValue((String) value);
        } else if (value instanceof Calendar) {
            setValue((Calendar) value);
        } else if (value instanceof Date) {
            setValue((Date) value);
        } else if (value instanceof byte[]) {
            setValue((byte[]) value);
        } else {
            // Types outside the supported set are rejected, with the class name as the message.
            throw new IllegalArgumentException(value.getClass().getName());
        }
    }

    /**
     * java.lang.Object로 값을 구한다.
     * @return 값
     */
    public Object getValue() {
	return _value;
    }

    /**
     * 문자열 -> Boolean 변경시 "true" 라는 문자값이면 true 로 처리한다.
     * 즉 true 이면 true 아니면 false 이므로 "err" , "111 ..." 문자는 boolean값으로
     * 적합하지 않으므로 false 로 처리된다.
     * @return 구해진 값
     */
    public boolean booleanValue() {
        // A null value reads as false, whatever the type.
        if (_value == null)
            return false;

        switch (_type.getIndex()) {
	case IDX_BOOLEAN:
            return ((Boolean)_value).booleanValue();
	case IDX_INTEGER:
	case IDX_DOUBLE:
	case IDX_DECIMAL:
            // Numbers are truncated to a long before the zero test, so a DOUBLE 0.5 reads as
            // false.
            long n = ((Number)_value).longValue();
            return (n != 0);
        case IDX_STRING:
            String s = (String) _value;
            // Boolean.valueOf ignores case, so "TRUE" is true, and any other text, including "1",
            // is false.
            return Boolean.valueOf(s).booleanValue();
        case IDX_DATETIME:
            Date d = (Date) _value;
            // Only the epoch instant itself reads as false.
            return (d.getTime() != 0);
        case IDX_BINARY:
            byte[] b = (byte[]) _value;
            // The bytes are decoded with the platform default charset before the "true" test.
            return Boolean.valueOf(new String(b)).booleanValue();
        default:
            return false;
        }
    }

    /**
     * @return 구해진 값
     */
    public int intValue() {
        // This narrows longValue to 32 bits, so values outside the int range wrap; for example
        // 4294967297L becomes 1.
        return (int) longValue();
    }

    /**
     * @return 구해진 값
     */
    public long longValue()
    {
        // longValue, doubleValue and decimalValue share one rule: null, text that fails to parse
        // and an unknown type all give zero instead of an exception.
        if (_value == null)
            return 0;

        switch (_type.getIndex()) {
        case IDX_BOOLEAN:
            boolean b = ((Boolean) _value).booleanValue();
            return (b ? 1 : 0);
        case IDX_INTEGER:
	case IDX_DOUBLE:
	case IDX_DECIMAL:
            // DOUBLE and DECIMAL are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
            return ((Number) _value).longValue();
        case IDX_STRING:
            try {
                String s = (String) _value;
                // Only the whole-number form parses after trim, so "3.5" or "1,000" give 0.
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        case IDX_DATETIME:
            Date d = (Date) _value;
            // A date reads as its milliseconds since the epoch.
            return d.getTime();
        case IDX_BINARY:
            try {
                String s = new String((byte[]) _value);
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        default:
            return 0;
        }
    }

    /**
     * @return 구해진 값
     */
    public double doubleValue()
    {
	// The zero default for doubleValue, also used when text such as "abc" fails to parse.
	final double DEF = 0;

        if (_value == null)
            return DEF;

        switch (_type.getIndex()) {
        case IDX_BOOLEAN:
            boolean b = ((Boolean) _value).booleanValue();
            return (b ? 1 : DEF);
        case IDX_INTEGER:
	case IDX_DOUBLE:
	case IDX_DECIMAL:
            return ((Number) _value).doubleValue();
        case IDX_STRING:
            try {
                String s = (String) _value;
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return DEF;
            }
        case IDX_DATETIME:
            Date d = (Date) _value;
            return new Double(d.getTime());
        case IDX_BINARY:
            try {
                String s = new String((byte[]) _value);
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return DEF;
            }
        default:
            return DEF;
        }
    }

    /**
     * The shared zero that decimalValue returns for null or unparseable values.
     */
    private final static BigDecimal DEFAULT_DECIMAL = BigDecimal.valueOf(0);

    /**
     * @return 구해진 값
     */
    public BigDecimal decimalValue()
    {
	if (_value == null)
	    return DEFAULT_DECIMAL;

	switch (_type.getIndex()) {
	case IDX_BOOLEAN:
	    boolean b = ((Boolean)_value).booleanValue();
	    return (b ? new BigDecimal(1) : DEFAULT_DECIMAL);
	case IDX_INTEGER:
	    // Going through longValue keeps an integer at scale zero, so Long 5 becomes 5 and not 5.0.
	    return BigDecimal.valueOf(((Number) _value).longValue());
	case IDX_DOUBLE:
	    // The BigDecimal(double) constructor keeps the exact binary value of the double, so 0.1
	    // becomes 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
	    return new BigDecimal(((Double)_value).doubleValue());
	case IDX_DECIMAL:
	    // Returns the stored instance itself; BigDecimal cannot be modified, so no copy is made.
	    return (BigDecimal)_value;
	case IDX_STRING:
	    try {
		return new BigDecimal(((String) _value).trim());
	    } catch (NumberFormatException e) {
		return DEFAULT_DECIMAL;
	    }
	case IDX_DATETIME:
	    Date d = (Date) _value;
	    return BigDecimal.valueOf(d.getTime());
	case IDX_BINARY:
	    try {
		String s = new String((byte[]) _value);
		return new BigDecimal(s.trim());
	    } catch (NumberFormatException e) {
		return DEFAULT_DECIMAL;
	    }
	default:
	    return DEFAULT_DECIMAL;
	}
    }


    /**
     * @return 구해진 값
     */
    public Date dateValue() {
        // dateValue falls back to the epoch, new Date(0), for null, unparseable text and unknown
        // types.
        if (_value == null)
            return new Date(0);

        switch (_type.getIndex()) {
        case IDX_BOOLEAN:
            boolean b = ((Boolean) _value).booleanValue();
	    // true maps to one millisecond after the epoch and false to the epoch itself.
	    return new Date(b ? 1 : 0);
	case IDX_INTEGER:
	case IDX_DOUBLE:
	case IDX_DECIMAL:
	    // Numbers are read as epoch milliseconds, with any fraction dropped.
	    return new Date(((Number) _value).longValue());
        case IDX_STRING:
            try {
                String s = (String) _value;
                return getDateFormat().parse(s);
            } catch (ParseException e) {
                return new Date(0);
            }
	case IDX_DATETIME:
	    // Unlike setValue(Value), this returns the held Date itself, so changing the result
	    // changes this Value.
	    return (Date) _value;
        case IDX_BINARY:
            try {
                String s = new String((byte[]) _value);
		return getDateFormat().parse(s);
            } catch (ParseException e) {
                return new Date(0);
            }
        default:
            return new Date(0);
        }
    }

    /**
     * @return 구해진 값
     */
    public String strValue() {

        // A null value reads as an empty string, so strValue cannot tell a null value from a
        // stored "".
        if (_value == null)
            return "";

        switch (_type.getIndex()) {
        case IDX_BOOLEAN:
	case IDX_INTEGER:
	case IDX_DOUBLE:
	    return _value.toString();
	case IDX_DECIMAL:
	    // toPlainString avoids scientific notation: a BigDecimal created from "1E+3" gives "1000",
	    // where toString would give "1E+3".
	    return ((BigDecimal) _value).toPlainString();
        case IDX_STRING:
	    return (String) _value;
        case IDX_DATETIME:
            Date d = (Date) _value;
            // Dates are formatted with the per-thread format, the same one setValue(Type, String)
            // parses with.
            return getDateFormat().format(d);
        case IDX_BINARY:
            // The bytes are decoded with the platform default charset.
            return new String((byte[]) _value);
        default :
            return "";
        }
    }

    /**
     * A single shared empty array, returned for every null value.
     */
    private static final byte[] DEFAULT_BYTES = new byte[0];
    /**
     * Declares the serialized form of Value separately from that of the nested Type.
     */
    static final long serialVersionUID = 8709615046673863489L;

    /**
     * @return 구해진 값
     */
    public byte[] byteValue() {
	// Passing a null encoding makes non-binary values encode with the platform default charset.
	return byteValue(null);
    }

    /**
     * @param encoding
     * @return 구해진 값
     */
    public byte[] byteValue(String encoding) {
        // 형변환 되지는 않지만, 가장 일반적인 바이너리 처리를 파라미터로 지원
        if (_value == null)
            return DEFAULT_BYTES;

        if (_type == TYPE_BINARY) {
            // BINARY values come back as the held array, not a copy, and the encoding argument is
            // ignored.
            return (byte[]) _value;
        } else {
	    // Any other kind is first turned into text with strValue, so for example a DECIMAL 1E+3
	    // becomes the bytes of "1000".
	    String s = strValue();
            if (encoding == null) {
        	return s.getBytes();
            } else {
                try {
		    return s.getBytes(encoding);
	        } catch (UnsupportedEncodingException e) {
		    // An encoding name that is not recognized falls back to the default charset instead of
		    // failing.
		    return s.getBytes();
	        }
	    }
        }
    }

    /**
     * @param type
     * @return 구해진 값
     */
    public Object toType(Type type) {
        // Returns the stored object unchanged only when the type matches and a value is present; a
        // null value of the same type still goes through the switch and comes back as that kind's
        // default, for example Long 0 for INTEGER.
        if (type == _type && _value != null) {
            return _value;
        }
        switch (type.getIndex()) {
        case IDX_BOOLEAN:
            return new Boolean(booleanValue());
        case IDX_INTEGER:
            return new Long(longValue());
	case IDX_DOUBLE:
            return new Double(doubleValue());
	case IDX_DECIMAL:
	    return decimalValue();
        case IDX_STRING:
            return strValue();
        case IDX_DATETIME:
            return dateValue();
        case IDX_BINARY:
            return byteValue();
        default:
            return "";
        }
    }

    /**
	 * Value 객체의 _value를 null로 설정한다.
	 */
	public void setNull() {
        // Only the value is cleared; the type stays, so a typed null keeps its kind.
        _value = null;
    }

    /**
	 * Value 객체의 _value가 null 인지를 검사한다.
	 * @return _value가 null 이면 true, null이 아니면 false
	 */
	public boolean isNull() {
        return (_value == null);
    }

    /**
     * 객체의 String 형태를 리턴 한다.
     * @return String
     */
    public String toString() {
        // Delegates to strValue, so a null value prints as an empty string.
        return strValue();
    }

    /**
     * @param o java.lang.Object
     * @return boolean
     */
    public boolean equals(Object o) {
	if (o == this) return true;
	if (o instanceof Value) {
	    Value v = (Value) o;

	    // Types are compared by identity, so an INTEGER 1 and a DOUBLE 1.0 are not equal even
	    // though compareTo would rank them alike.
	    if (v.getType() != _type)
		return false;

	    // Two typed nulls of the same type are equal.
	    if (v.isNull())
		return isNull();

            if (v.getType() == TYPE_BINARY) {
                byte[] b1 = (byte[]) getValue();
                byte[] b2 = (byte[]) v.getValue();
                // Binary values compare byte by byte, so two separate arrays with the same
                // contents are equal.
                if (b1 == null || b2 == null || b1.length != b2.length)
                    return false;
                int len = b1.length;
                for (int i = 0; i < len; i++) {
                    if (b1[i] != b2[i])
                        return false;
                }
                return true;
            } else {
                // Other kinds defer to the stored object's equals, so for DECIMAL the scale
                // counts: 1.0 and 1.00 are not equal, although compareTo returns 0 for them.
                return v.getValue().equals(_value);
            }
        }
        return false;
    }

    /**
     * Hash code consistent with equals.
     * @return int
     */
    public int hashCode() {
        // Hashes the same content that equals compares: a null value gives 0, and binary uses
        // Arrays.hashCode so equal byte contents hash alike.
        if (_value == null)
            return 0;
        if (_type == TYPE_BINARY)
            return Arrays.hashCode((byte[]) _value);
        return _value.hashCode();
    }

    public int compareTo(Object o) {
	// The argument is cast to Value, so any other class throws ClassCastException.
	return compareTo((Value) o);
    }

    /**
     * 객체가 더 큰지 작은지를 비교 한다.
     * @param o Value
     * @return 같으면 0 아니면 큰값(1) 작은값(-1)
     */
    public int compareTo(Value o) {
        // Nulls sort first, and two nulls are equal regardless of type.
        if (isNull()) {
            return (o.isNull()) ? 0 : -1;
        } else {
            if (o.isNull()) return 1;
        }
	// The other value is converted to this object's type through its accessor, so ordering follows
	// the left-hand operand; for example, INTEGER 5 compared with STRING "abc" compares 5 with 0
	// and returns 1.
	switch (_type.getIndex()) {
	case IDX_BOOLEAN:
	    {
		boolean b1 = o.booleanValue();
		boolean b2 = booleanValue();
		// b1 is the other value and b2 is this one, so false sorts before true: this true against
		// other false returns 1.
		return (b1 == b2) ? 0 : ((b1 == false) ? 1 : -1);
	    }
	case IDX_INTEGER:
	    {
		Long l = new Long(o.longValue());
		return ((Long) _value).compareTo(l);
	    }
	case IDX_DOUBLE:
	    {
		Double dl = new Double(o.doubleValue());
		return ((Double) _value).compareTo(dl);
	    }
	case IDX_DATETIME:
	    {
		Date d = o.dateValue();
		return ((Date) _value).compareTo(d);
	    }
	case IDX_DECIMAL:
	    {
		BigDecimal bd = o.decimalValue();
		return ((BigDecimal) _value).compareTo(bd);
	    }
	case IDX_STRING:
	    String s = o.strValue();
	    return ((String) _value).compareTo(s);
	case IDX_BINARY:
	    // A non-binary other value is turned into bytes through strValue and the default charset.
	    byte[] b3 = o.byteValue();
	    byte[] b4 = (byte[]) _value;
	    int len = Math.min(b3.length, b4.length);
	    for (int i = 0; i < len; i++) {
		if (b3[i] != b4[i]) {
		    // Bytes are compared as unsigned: {0x80} against {0x01} compares 128 with 1 and
		    // returns 1.
		    return ((b4[i] & 0xff) > (b3[i] & 0xff)) ? 1 : -1;
		}
	    }
	    if (b4.length == b3.length)
		return 0;
	    // When one array is a prefix of the other, the shorter one sorts first.
	    return (b4.length > b3.length) ? 1 : -1;
	default:
	    return 0;
	}
    }

    ///////////////////////////////////////////////////////////////////////
    // Serialization Methods
    ///////////////////////////////////////////////////////////////////////
    private void readObject(ObjectInputStream stream)
                throws IOException, ClassNotFoundException {
        // Default deserialization rebuilds _type as a new Type object; mapping it by name back to
        // the shared constant restores the identity that the == checks and equals depend on.
        stream.defaultReadObject();
        _type = strToType(_type.toString());
    }

    private void writeObject(ObjectOutputStream stream)
                 throws IOException {
        // Writes the fields as they are; the matching readObject performs the only extra step, on
        // read.
        stream.defaultWriteObject();
    }

    ///////////////////////////////////////////////////////////////////////
    // ImmutableValue Methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * @return _value 객체
     */
    public Object getImmutableValueObject() {
        // Booleans are exposed as Long 1 or 0, matching the INTEGER type that
        // getImmutableValueType reports for them; a null boolean gives Long 0 rather than null.
        if (_type == TYPE_BOOLEAN) {
        	return new Long(longValue());
        } else {
        	return getValue();
        }
    }

    /**
     * @return Data Type
     */
    public ImmutableValueType getImmutableValueType() {
        // BOOLEAN and INTEGER share the integer type here; any other index maps to TYPE_UNKNOWN.
        switch(_type.getIndex()) {
        case IDX_BOOLEAN:
        case IDX_INTEGER:
        	return ImmutableValueType.TYPE_INTEGER;
        case IDX_DOUBLE:
        	return ImmutableValueType.TYPE_DOUBLE;
        case IDX_DECIMAL:
        	return ImmutableValueType.TYPE_DECIMAL;
        case IDX_STRING:
        	return ImmutableValueType.TYPE_STRING;
        case IDX_DATETIME:
        	return ImmutableValueType.TYPE_DATETIME;
        case IDX_BINARY:
        	return ImmutableValueType.TYPE_BINARY;
        default:
        	return ImmutableValueType.TYPE_UNKNOWN;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Value2Type Methods
    ///////////////////////////////////////////////////////////////////////
    /**
     * values를 qname에 해당하는 타입의 객체로 변형한다.
     * @param qname - QName 형태의  객체 타입 명.
     * @return  생성해서 리턴함.
     * @exception Exception - 변형 시 문제가 발생할 경우 발생함.
     */
    public Object getValue(QName qname) throws Exception
    {
	// Passes both the requested QName and this Value to Value2Type.getObject, which produces the
	// result or throws.
	return Value2Type.getObject(qname, this);
    }

    /**
     * 숫자인지 체크
     */
    public boolean isNumberType() {
    	// Delegates to the Type, so a BOOLEAN value counts as numeric, and a Value built with a
    	// null Type throws NullPointerException here.
    	return _type.isNumberType();
    }

}

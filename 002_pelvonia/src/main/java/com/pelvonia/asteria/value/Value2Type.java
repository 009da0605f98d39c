/*
 * Converts in both directions between the program's Value objects and the Java and Apache Axis
 * objects that stand for XML Schema and SOAP-encoding types. A static initializer fills three
 * lookup tables once, at class load. The first maps type names to converters that build an object
 * from a Value. The second maps the same names to the Value type each one corresponds to. The
 * third maps a few Axis classes to converters that build a Value from an object. Each incoming
 * type name passes through getKey, so other schema and SOAP-encoding namespace variants reach the
 * same entries.
 */
package com.pelvonia.asteria.value;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.types.Day;
import org.apache.axis.types.Duration;
import org.apache.axis.types.Entities;
import org.apache.axis.types.Entity;
import org.apache.axis.types.IDRef;
import org.apache.axis.types.IDRefs;
import org.apache.axis.types.Id;
import org.apache.axis.types.Language;
import org.apache.axis.types.Month;
import org.apache.axis.types.MonthDay;
import org.apache.axis.types.NCName;
import org.apache.axis.types.NMToken;
import org.apache.axis.types.NMTokens;
import org.apache.axis.types.Name;
import org.apache.axis.types.NegativeInteger;
import org.apache.axis.types.NonNegativeInteger;
import org.apache.axis.types.NonPositiveInteger;
import org.apache.axis.types.NormalizedString;
import org.apache.axis.types.PositiveInteger;
import org.apache.axis.types.Time;
import org.apache.axis.types.Token;
import org.apache.axis.types.URI;
import org.apache.axis.types.UnsignedByte;
import org.apache.axis.types.UnsignedInt;
import org.apache.axis.types.UnsignedLong;
import org.apache.axis.types.UnsignedShort;
import org.apache.axis.types.Year;
import org.apache.axis.types.YearMonth;

/**
 * Value와 특정 객체(Integer, Long, Date 등)간의 상호 변환을 지원하는 유틸리티 클래스입니다.
 */
public class Value2Type {

    /**
     * Lookups always go through getKey, so keys are QNames in the 2001 schema namespace or the
     * default SOAP-encoding namespace. Several keys share one converter instance; TO_BYTES, for
     * example, serves four names.
     */
    private static HashMap _map = new HashMap(); // QName -> to object converter
    /**
     * Holds one Value.Type per key of _map. The static block compares only the sizes of the two
     * maps, so adding a key to one map without adding a key to the other makes class loading fail.
     */
    private static HashMap _typeMap = new HashMap(); // QName -> Value 타입
    /**
     * Keyed by exact runtime Class. getValue looks here only after Value.create returns null, and
     * because the lookup uses getClass(), a subclass of a registered class finds no entry.
     */
    private static HashMap _classMap = new HashMap();
    // from object converter * Value.create로 변환되지 않는 객체 클래스는 이 map을 이용함

    public static ValueConverter TO_STRING = new ValueConverter() {
        // Takes the string form straight from the Value, whatever its type, with no type
        // conversion first.
        public Object getObject(Value v) {
            return v.strValue();
        }
    };

    public static ValueConverter TO_BOOLEAN = new ValueConverter() {
        public Object getObject(Value v) {
            return new Boolean(v.booleanValue());
        }
    };

    public static ValueConverter TO_DOUBLE = new ValueConverter() {
        // A non-numeric Value, such as a string, is first copied into a new TYPE_DOUBLE Value, and
        // assign does the parsing. Any assign failure propagates out of getObject. The caller's
        // Value is left untouched, because only the local reference is replaced.
        public Object getObject(Value v) throws Exception {

            if (!v.isNumberType()) {
                Value vv = new Value(Value.TYPE_DOUBLE);
                vv.assign(v);
                v = vv;
            }
            return new Double(v.doubleValue());
        }
    };

    public static ValueConverter TO_FLOAT = new ValueConverter() {
        // Uses the same TYPE_DOUBLE route as TO_DOUBLE and then narrows the double to a float when
        // boxing, so digits beyond float precision are dropped.
        public Object getObject(Value v) throws Exception {

            if (!v.isNumberType()) {
                Value vv = new Value(Value.TYPE_DOUBLE);
                vv.assign(v);
                v = vv;
            }
            return new Float(v.doubleValue());
        }
    };

    public static ValueConverter TO_INT = new ValueConverter() {
        // Same pattern as TO_DOUBLE, but a non-numeric Value is converted through TYPE_INTEGER
        // before intValue is read.
        public Object getObject(Value v) throws Exception {

            if (!v.isNumberType()) {
                Value vv = new Value(Value.TYPE_INTEGER);
                vv.assign(v);
                v = vv;
            }
            return new Integer(v.intValue());
        }
    };

    public static ValueConverter TO_BIGINTEGER = new ValueConverter() {
        // Converts through TYPE_DECIMAL. BigDecimal.toBigInteger discards any fraction toward
        // zero, so 12.7 gives 12 and -12.7 gives -12.
        public Object getObject(Value v) throws Exception {

            if (!v.isNumberType()) {
                Value vv = new Value(Value.TYPE_DECIMAL);
                vv.assign(v);
                v = vv;
            }
            return v.decimalValue().toBigInteger();
        }
    };

    public static ValueConverter TO_DECIMAL = new ValueConverter() {
        public Object getObject(Value v) throws Exception {

            if (!v.isNumberType()) {
                Value vv = new Value(Value.TYPE_DECIMAL);
                vv.assign(v);
                v = vv;
            }
            return v.decimalValue();
        }
    };

    public static ValueConverter TO_LONG = new ValueConverter() {
        // Same TYPE_INTEGER route as TO_INT, but the result is read as a long, so no int narrowing
        // takes place here.
        public Object getObject(Value v) throws Exception {

            if (!v.isNumberType()) {
                Value vv = new Value(Value.TYPE_INTEGER);
                vv.assign(v);
                v = vv;
            }
            return new Long(v.longValue());
        }
    };

    public static ValueConverter TO_SHORT = new ValueConverter() {
        // The long is cast to short, and that cast keeps only the low 16 bits: 70000 becomes 4464
        // (70000 - 65536) with no error.
        public Object getObject(Value v) throws Exception {

            if (!v.isNumberType()) {
                Value vv = new Value(Value.TYPE_INTEGER);
                vv.assign(v);
                v = vv;
            }
            return new Short((short) v.longValue());
        }
    };

    public static ValueConverter TO_BYTE = new ValueConverter() {
        // The long is cast to byte, and that cast keeps only the low 8 bits: 300 becomes 44 (300 -
        // 256) with no error.
        public Object getObject(Value v) throws Exception {

            if (!v.isNumberType()) {
                Value vv = new Value(Value.TYPE_INTEGER);
                vv.assign(v);
                v = vv;
            }
            return new Byte((byte) v.longValue());
        }
    };

    public static ValueConverter TO_BYTES = new ValueConverter() {
        // Returns byteValue with no conversion step. It serves the base64 and hexBinary names
        // alike, so this converter produces the same bytes for both.
        public Object getObject(Value v) {
            return v.byteValue();
        }
    };

    public static ValueConverter TO_DATE = new ValueConverter() {
        // A Value of any type other than DATETIME is converted through a new TYPE_DATETIME Value.
        // The converter is registered for both the dateTime and date names and returns the same
        // Date for either.
        public Object getObject(Value v) throws Exception {

            if (v.getType() != Value.TYPE_DATETIME) {
                Value vv = new Value(Value.TYPE_DATETIME);
                vv.assign(v);
                v = vv;
            }
            return v.dateValue();
        }
    };

    static {

        // Every name registered in _map here also needs an entry in _typeMap further down;
        // otherwise the size check at the end of this block throws.
        _map.put(Constants.XSD_STRING, TO_STRING);
        _map.put(Constants.XSD_BOOLEAN, TO_BOOLEAN);
        _map.put(Constants.XSD_DOUBLE, TO_DOUBLE);
        _map.put(Constants.XSD_FLOAT, TO_FLOAT);
        _map.put(Constants.XSD_INT, TO_INT);
        _map.put(Constants.XSD_INTEGER, TO_BIGINTEGER);
        _map.put(Constants.XSD_DECIMAL, TO_DECIMAL);
        _map.put(Constants.XSD_LONG, TO_LONG);
        _map.put(Constants.XSD_SHORT, TO_SHORT);
        _map.put(Constants.XSD_BYTE, TO_BYTE);
        _map.put(Constants.XSD_BASE64, TO_BYTES);
        _map.put(Constants.XSD_HEXBIN, TO_BYTES);
        _map.put(Constants.XSD_ANYTYPE, new ValueConverter() {
            // anyType does no conversion and passes on the Value's raw content.
            public Object getObject(Value v) {
                return v.getValue();
            }
        });
        _map.put(Constants.XSD_QNAME, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                // QName.valueOf accepts either "{namespace}local" or a bare local part. A bare
                // local part yields a QName with an empty namespace.
                return QName.valueOf(v.strValue());

            }
        });

        _map.put(Constants.XSD_DATETIME, TO_DATE);
        _map.put(Constants.XSD_DATE, TO_DATE);
        _map.put(Constants.XSD_TIME, new ValueConverter() {
            // For a non-DATETIME Value, parsing the string as a Time is tried first. If that
            // fails, conversion to DATETIME is tried. If that also fails with
            // ValueConvertException, the first parse exception is rethrown so the caller sees why
            // the text was not a valid time; any other exception from assign propagates as is.
            public Object getObject(Value v) throws Exception {
                Value vv = null;
                if (v.getType() != Value.TYPE_DATETIME) {
                    try {
                        return new Time(v.strValue());
                    } catch (Exception e) {
                        try {
                            vv = new Value(Value.TYPE_DATETIME);
                            vv.assign(v);
                        } catch (ValueConvertException vce) {
                            throw e;
                        }
                    }
                } else {
                    vv = v;
                }

                // Calendar.getInstance uses the default time zone, so the Time built from the Date
                // reflects that zone.
                Calendar cal = Calendar.getInstance();
                cal.setTime(vv.dateValue());
                return new Time(cal);
            }
        });
        // timeInstant 의 local name을 2001 스키마 namespace 로 등록함
        QName XSD_TIMEINSTANT = new QName("http://www.w3.org/2001/XMLSchema", Constants.XSD_TIMEINSTANT1999.getLocalPart());
        _map.put(XSD_TIMEINSTANT, new ValueConverter() {
            // No type conversion happens before dateValue is read. Unlike the other date
            // converters, this one returns a plain java.util.Calendar rather than an Axis type.
            public Object getObject(Value v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(v.dateValue());
                return cal;
            }
        });
        _map.put(Constants.XSD_NORMALIZEDSTRING, new ValueConverter() {
            public Object getObject(Value v) {
                // Trims surrounding whitespace and collapses each inner run of whitespace into a
                // single space before wrapping the text; for example, "  a \t b\n" becomes "a b".
                return new NormalizedString(normalizeString(v.strValue()));
            }
        });
        _map.put(Constants.XSD_TOKEN, new ValueConverter() {
            // Wraps the string form unchanged; unlike the normalizedString converter, no
            // whitespace processing happens here.
            public Object getObject(Value v) throws Exception {
                return new Token(v.strValue());
            }
        });

        _map.put(Constants.XSD_UNSIGNEDLONG, new ValueConverter() {
            // Non-numeric input goes through TYPE_DOUBLE, and the UnsignedLong is then built from
            // a double rather than from an integer type.
            public Object getObject(Value v) throws Exception {

                if (!v.isNumberType()) {
                    Value vv = new Value(Value.TYPE_DOUBLE);
                    vv.assign(v);
                    v = vv;
                }
                return new UnsignedLong(v.doubleValue());
            }
        });

        _map.put(Constants.XSD_UNSIGNEDINT, new ValueConverter() {
            // Converts through TYPE_INTEGER and passes the long to the Axis constructor. Any
            // exception the constructor throws propagates from getObject.
            public Object getObject(Value v) throws Exception {

                if (!v.isNumberType()) {
                    Value vv = new Value(Value.TYPE_INTEGER);
                    vv.assign(v);
                    v = vv;
                }
                return new UnsignedInt(v.longValue());
            }
        });

        _map.put(Constants.XSD_UNSIGNEDSHORT, new ValueConverter() {
            public Object getObject(Value v) throws Exception {

                if (!v.isNumberType()) {
                    Value vv = new Value(Value.TYPE_INTEGER);
                    vv.assign(v);
                    v = vv;
                }
                return new UnsignedShort(v.longValue());
            }
        });

        _map.put(Constants.XSD_UNSIGNEDBYTE, new ValueConverter() {
            public Object getObject(Value v) throws Exception {

                if (!v.isNumberType()) {
                    Value vv = new Value(Value.TYPE_INTEGER);
                    vv.assign(v);
                    v = vv;
                }
                return new UnsignedByte(v.longValue());
            }
        });

        _map.put(Constants.XSD_POSITIVEINTEGER, new ValueConverter() {
            // This and the next three converters share one route: convert through TYPE_DECIMAL,
            // truncate to BigInteger, then pass its two's-complement byte array to the Axis
            // constructor. Any exception the constructor throws propagates.
            public Object getObject(Value v) throws Exception {

                if (!v.isNumberType()) {
                    Value vv = new Value(Value.TYPE_DECIMAL);
                    vv.assign(v);
                    v = vv;
                }
                return new PositiveInteger(v.decimalValue().toBigInteger().toByteArray());
            }
        });

        _map.put(Constants.XSD_NEGATIVEINTEGER, new ValueConverter() {
            public Object getObject(Value v) throws Exception {

                if (!v.isNumberType()) {
                    Value vv = new Value(Value.TYPE_DECIMAL);
                    vv.assign(v);
                    v = vv;
                }
                return new NegativeInteger(v.decimalValue().toBigInteger().toByteArray());
            }
        });

        _map.put(Constants.XSD_NONNEGATIVEINTEGER, new ValueConverter() {
            public Object getObject(Value v) throws Exception {

                if (!v.isNumberType()) {
                    Value vv = new Value(Value.TYPE_DECIMAL);
                    vv.assign(v);
                    v = vv;
                }
                return new NonNegativeInteger(v.decimalValue().toBigInteger().toByteArray());
            }
        });

        _map.put(Constants.XSD_NONPOSITIVEINTEGER, new ValueConverter() {
            public Object getObject(Value v) throws Exception {

                if (!v.isNumberType()) {
                    Value vv = new Value(Value.TYPE_DECIMAL);
                    vv.assign(v);
                    v = vv;
                }
                return new NonPositiveInteger(v.decimalValue().toBigInteger().toByteArray());
            }
        });

        _map.put(Constants.XSD_YEARMONTH, new ValueConverter() {
            // For a DATETIME Value, the year and month are read through a Calendar, and 1 is added
            // to the month because Calendar months are 0-based: March has MONTH 2 and becomes 3.
            // Any other Value is parsed from its text.
            public Object getObject(Value v) throws Exception {
                if (v.getType() == Value.TYPE_DATETIME) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(v.dateValue());

                    return new YearMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
                }

                return new YearMonth(v.strValue());
            }
        });

        _map.put(Constants.XSD_MONTHDAY, new ValueConverter() {
            // Reads the month and day in the same way as the YearMonth converter, including the +1
            // month shift. Any other Value is parsed as text.
            public Object getObject(Value v) throws Exception {
                if (v.getType() == Value.TYPE_DATETIME) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(v.dateValue());

                    return new MonthDay(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                }

                return new MonthDay(v.strValue());
            }
        });

        _map.put(Constants.XSD_YEAR, new ValueConverter() {
            // Three cases, checked in order: a DATETIME Value gives its calendar year, a numeric
            // Value gives its int, and anything else is parsed as text.
            public Object getObject(Value v) throws Exception {
                if (v.getType() == Value.TYPE_DATETIME) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(v.dateValue());

                    return new Year(cal.get(Calendar.YEAR));
                }
                if (v.isNumberType()) {
                    return new Year(v.intValue());
                }

                return new Year(v.strValue());
            }
        });

        _map.put(Constants.XSD_MONTH, new ValueConverter() {
            // Follows the same three-way order as the Year converter; for a DATETIME Value it
            // applies the 0-based month shift.
            public Object getObject(Value v) throws Exception {
                if (v.getType() == Value.TYPE_DATETIME) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(v.dateValue());

                    return new Month(cal.get(Calendar.MONTH) + 1);
                }
                if (v.isNumberType()) {
                    return new Month(v.intValue());
                }

                return new Month(v.strValue());
            }
        });

        _map.put(Constants.XSD_DAY, new ValueConverter() {
            // Follows the same three-way order, using DAY_OF_MONTH, which is 1-based, so no shift
            // is needed.
            public Object getObject(Value v) throws Exception {
                if (v.getType() == Value.TYPE_DATETIME) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(v.dateValue());

                    return new Day(cal.get(Calendar.DAY_OF_MONTH));
                }
                if (v.isNumberType()) {
                    return new Day(v.intValue());
                }

                return new Day(v.strValue());
            }
        });

        _map.put(Constants.XSD_DURATION, new ValueConverter() {
            // Always parses the string form, even when the Value holds a number or a date.
            public Object getObject(Value v) throws Exception {
                return new Duration(v.strValue());
            }
        });

        _map.put(Constants.XSD_NAME, new ValueConverter() {
            // This converter and the lexical-type converters below it each hand strValue to an
            // Axis constructor. Whatever that constructor throws propagates from getObject.
            public Object getObject(Value v) throws Exception {
                return new Name(v.strValue());
            }
        });

        _map.put(Constants.XSD_NCNAME, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new NCName(v.strValue());
            }
        });

        _map.put(Constants.XSD_NMTOKEN, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new NMToken(v.strValue());
            }
        });

        _map.put(Constants.XSD_NMTOKENS, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new NMTokens(v.strValue());
            }
        });

        _map.put(Constants.XSD_ENTITY, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new Entity(v.strValue());
            }
        });

        _map.put(Constants.XSD_ENTITIES, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new Entities(v.strValue());
            }
        });

        _map.put(Constants.XSD_IDREF, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new IDRef(v.strValue());
            }
        });

        _map.put(Constants.XSD_IDREFS, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new IDRefs(v.strValue());
            }
        });

        _map.put(Constants.XSD_ANYURI, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new URI(v.strValue());
            }
        });

        _map.put(Constants.XSD_LANGUAGE, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new Language(v.strValue());
            }
        });

        _map.put(Constants.XSD_ID, new ValueConverter() {
            public Object getObject(Value v) throws Exception {
                return new Id(v.strValue());
            }
        });

        _map.put(Constants.XML_LANG, new ValueConverter() {
            // The xml:lang attribute name shares its conversion with XSD_LANGUAGE, so both names
            // produce a Language.
            public Object getObject(Value v) throws Exception {
                return new Language(v.strValue());
            }
        });

        // The SOAP-encoding names reuse the shared XSD converter instances, so both namespaces
        // produce identical objects.
        _map.put(Constants.SOAP_BASE64, TO_BYTES);
        _map.put(Constants.SOAP_BASE64BINARY, TO_BYTES);
        _map.put(Constants.SOAP_STRING, TO_STRING);
        _map.put(Constants.SOAP_BOOLEAN, TO_BOOLEAN);
        _map.put(Constants.SOAP_DOUBLE, TO_DOUBLE);
        _map.put(Constants.SOAP_FLOAT, TO_FLOAT);
        _map.put(Constants.SOAP_INT, TO_INT);
        _map.put(Constants.SOAP_LONG, TO_LONG);
        _map.put(Constants.SOAP_SHORT, TO_SHORT);
        _map.put(Constants.SOAP_BYTE, TO_BYTE);
        _map.put(Constants.SOAP_INTEGER, TO_BIGINTEGER);
        _map.put(Constants.SOAP_DECIMAL, TO_DECIMAL);

        // The Value types here mirror the route each converter takes. For example, float maps to
        // TYPE_DOUBLE because TO_FLOAT converts through a double.
        _typeMap.put(Constants.XSD_STRING, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_BOOLEAN, Value.TYPE_BOOLEAN);
        _typeMap.put(Constants.XSD_DOUBLE, Value.TYPE_DOUBLE);
        _typeMap.put(Constants.XSD_FLOAT, Value.TYPE_DOUBLE);
        _typeMap.put(Constants.XSD_INT, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_INTEGER, Value.TYPE_DECIMAL);
        _typeMap.put(Constants.XSD_DECIMAL, Value.TYPE_DECIMAL);
        _typeMap.put(Constants.XSD_LONG, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_SHORT, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_BYTE, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_BASE64, Value.TYPE_BINARY);
        _typeMap.put(Constants.XSD_HEXBIN, Value.TYPE_BINARY);

        // anyType is listed as TYPE_BINARY, even though its converter passes the raw value through
        // whatever its type.
        _typeMap.put(Constants.XSD_ANYTYPE, Value.TYPE_BINARY);
        _typeMap.put(Constants.XSD_QNAME, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_DATETIME, Value.TYPE_DATETIME);
        _typeMap.put(Constants.XSD_DATE, Value.TYPE_DATETIME);
        _typeMap.put(Constants.XSD_TIME, Value.TYPE_DATETIME);
        _typeMap.put(XSD_TIMEINSTANT, Value.TYPE_DATETIME);
        _typeMap.put(Constants.XSD_NORMALIZEDSTRING, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_TOKEN, Value.TYPE_STRING);
        // unsignedLong maps to TYPE_DOUBLE, matching the double its converter builds the object
        // from.
        _typeMap.put(Constants.XSD_UNSIGNEDLONG, Value.TYPE_DOUBLE);
        _typeMap.put(Constants.XSD_UNSIGNEDINT, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_UNSIGNEDSHORT, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_UNSIGNEDBYTE, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_POSITIVEINTEGER, Value.TYPE_DECIMAL);
        _typeMap.put(Constants.XSD_NEGATIVEINTEGER, Value.TYPE_DECIMAL);
        _typeMap.put(Constants.XSD_NONNEGATIVEINTEGER, Value.TYPE_DECIMAL);
        _typeMap.put(Constants.XSD_NONPOSITIVEINTEGER, Value.TYPE_DECIMAL);

        // YearMonth and MonthDay are typed as strings. Year, Month and Day are typed as integers,
        // which matches the numeric branch in their converters.
        _typeMap.put(Constants.XSD_YEARMONTH, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_MONTHDAY, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_YEAR, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_MONTH, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_DAY, Value.TYPE_INTEGER);
        _typeMap.put(Constants.XSD_DURATION, Value.TYPE_STRING);

        _typeMap.put(Constants.XSD_NAME, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_NCNAME, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_NMTOKEN, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_NMTOKENS, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_ENTITY, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_ENTITIES, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_IDREF, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_IDREFS, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_ANYURI, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_LANGUAGE, Value.TYPE_STRING);
        _typeMap.put(Constants.XSD_ID, Value.TYPE_STRING);
        _typeMap.put(Constants.XML_LANG, Value.TYPE_STRING);

        _typeMap.put(Constants.SOAP_BASE64, Value.TYPE_BINARY);
        _typeMap.put(Constants.SOAP_BASE64BINARY, Value.TYPE_BINARY);
        _typeMap.put(Constants.SOAP_STRING, Value.TYPE_STRING);
        _typeMap.put(Constants.SOAP_BOOLEAN, Value.TYPE_BOOLEAN);
        _typeMap.put(Constants.SOAP_DOUBLE, Value.TYPE_DOUBLE);
        _typeMap.put(Constants.SOAP_FLOAT, Value.TYPE_DOUBLE);
        _typeMap.put(Constants.SOAP_INT, Value.TYPE_INTEGER);
        _typeMap.put(Constants.SOAP_LONG, Value.TYPE_INTEGER);
        _typeMap.put(Constants.SOAP_SHORT, Value.TYPE_INTEGER);
        _typeMap.put(Constants.SOAP_BYTE, Value.TYPE_INTEGER);
        _typeMap.put(Constants.SOAP_INTEGER, Value.TYPE_DECIMAL);
        _typeMap.put(Constants.SOAP_DECIMAL, Value.TYPE_DECIMAL);

        // 두 map 의 등록 항목이 어긋나면 초기화 실패
        if (_map.size() != _typeMap.size()) {
            // Thrown during static initialization, this exception reaches the first user of the
            // class as ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw new RuntimeException();
        }

        _classMap.put(org.apache.axis.types.Time.class, new ObjectConverter() {
            // With a DATETIME hint, the Axis Time becomes a calendar-backed Value. Any other hint,
            // or no hint, gives its text form.
            public Value getValue(Object o, Value.Type suggestedType) {
                if (suggestedType == Value.TYPE_DATETIME) {
                    return new Value(((Time) o).getAsCalendar());
                }
                return new Value(o.toString());
            }
        });

        _classMap.put(org.apache.axis.types.YearMonth.class, new ObjectConverter() {
            public Value getValue(Object o, Value.Type suggestedType) {
                // clear() zeroes every field, milliseconds included, before set runs. Month 3
                // therefore becomes Calendar month 2, day 1, at exactly 00:00:00.000.
                if (suggestedType == Value.TYPE_DATETIME) {
                    YearMonth ym = (YearMonth) o;
                    Calendar cal = Calendar.getInstance();
                    cal.clear();
                    cal.set(ym.getYear(), ym.getMonth() - 1, 1, 0, 0, 0);
                    return new Value(cal);
                }
                return new Value(o.toString());
            }
        });

        _classMap.put(org.apache.axis.types.Year.class, new ObjectConverter() {
            public Value getValue(Object o, Value.Type suggestedType) {
                // The null check guards isNumberType. Because the numeric branch is tested first,
                // a numeric hint yields the bare year number.
                if (suggestedType != null && suggestedType.isNumberType()) {
                    return new Value(((org.apache.axis.types.Year) o).getYear());
                }

                if (suggestedType == Value.TYPE_DATETIME) {
                    int year = ((org.apache.axis.types.Year) o).getYear();
                    Calendar cal = Calendar.getInstance();
                    cal.clear();
                    cal.set(year, 0, 1, 0, 0, 0);
                    return new Value(cal);
                }
                return new Value(o.toString());
            }
        });

        _classMap.put(org.apache.axis.types.Month.class, new ObjectConverter() {
            public Value getValue(Object o, Value.Type suggestedType) {
                if (suggestedType != null && suggestedType.isNumberType()) {
                    return new Value(((org.apache.axis.types.Month) o).getMonth());
                }

                // There is no year to use, so the current year is read before clear() wipes the
                // fields. The same Month therefore maps to a different instant in a different
                // year.
                if (suggestedType == Value.TYPE_DATETIME) {
                    int month = ((org.apache.axis.types.Month) o).getMonth();
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);

                    cal.clear();
                    cal.set(year, month - 1, 1, 0, 0, 0);
                    return new Value(cal);
                }
                return new Value(o.toString());
            }
        });

        _classMap.put(org.apache.axis.types.Day.class, new ObjectConverter() {
            public Value getValue(Object o, Value.Type suggestedType) {
                if (suggestedType != null && suggestedType.isNumberType()) {
                    return new Value(((org.apache.axis.types.Day) o).getDay());
                }

                // The year and month come from the current clock. Calendar's default lenient mode
                // carries an out-of-range day forward, so day 31 in a 30-day month lands on the
                // 1st of the next month.
                if (suggestedType == Value.TYPE_DATETIME) {
                    int day = ((org.apache.axis.types.Day) o).getDay();
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);

                    cal.clear();
                    cal.set(year, month, day, 0, 0, 0);
                    return new Value(cal);
                }
                return new Value(o.toString());
            }
        });

        _classMap.put(org.apache.axis.types.MonthDay.class, new ObjectConverter() {
            public Value getValue(Object o, Value.Type suggestedType) {
                // The current year is used. Under lenient mode, February 29 in a non-leap year
                // rolls over to March 1.
                if (suggestedType == Value.TYPE_DATETIME) {
                    MonthDay md = (MonthDay) o;
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);

                    cal.clear();
                    cal.set(year, md.getMonth() - 1, md.getDay(), 0, 0, 0);
                    return new Value(cal);
                }
                return new Value(o.toString());
            }
        });

        ObjectConverter unsignedNumberConverter = new ObjectConverter() {
            // One instance serves all four unsigned Axis types. A STRING hint gives text and a
            // DOUBLE hint gives a double. Any other hint, null included, gives longValue; getValue
            // then re-types the result if it differs from the hint.
            public Value getValue(Object o, Value.Type suggestedType) {
                if (suggestedType == Value.TYPE_STRING) {
                    return new Value(o.toString());
                }
                Number num = (Number) o;
                if (suggestedType == Value.TYPE_DOUBLE) {
                    return new Value(num.doubleValue());
                }
                return new Value(num.longValue());
            }
        };

        _classMap.put(UnsignedLong.class, unsignedNumberConverter);
        _classMap.put(UnsignedInt.class, unsignedNumberConverter);
        _classMap.put(UnsignedShort.class, unsignedNumberConverter);
        _classMap.put(UnsignedByte.class, unsignedNumberConverter);

    }

    /**
     * Returns names in the 2001 schema namespace or the default SOAP-encoding namespace unchanged.
     * Names in other schema or SOAP-encoding namespaces are rebuilt with the same local part in
     * the default namespace, and any other namespace is returned unchanged, so its lookups find no
     * entry.
     */
    private static QName getKey(QName qname) {
        String nsuri = qname.getNamespaceURI();
        if (nsuri == null || nsuri.equals("http://www.w3.org/2001/XMLSchema") || nsuri.equals(Constants.URI_DEFAULT_SOAP_ENC)) {
            return qname;
        }

        String newNSURI = null;
        if (Constants.isSchemaXSD(nsuri)) {
            newNSURI = "http://www.w3.org/2001/XMLSchema";
        }
        if (newNSURI == null && Constants.isSOAP_ENC(nsuri)) {
            newNSURI = Constants.URI_DEFAULT_SOAP_ENC;
        }
        if (newNSURI != null)
            return new QName(newNSURI, qname.getLocalPart());
        else
            return qname;
    }

    private static boolean isWhitespace(char c) {
        // Only space, tab, carriage return and line feed count as whitespace; form feed and
        // non-breaking space do not.
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isWhitespace(String s) {
        // The loop never runs for an empty string, so the result is true in that case.
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            if (!isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    private static String normalizeString(String s) {
        // Has two phases. The first skips leading whitespace and copies the first non-whitespace
        // character. The second writes each later non-whitespace character, preceded by one space
        // if any whitespace came before it. An all-whitespace or empty input returns "".
        int len = s.length();
        int idx = 0;
        StringBuffer buf = new StringBuffer(len);
        // skip leading whitespace and copy the first non-whitespace char
        while (idx < len) {
            char c = s.charAt(idx++);
            if (!isWhitespace(c)) {
                buf.append(c);
                break;
            }
        }

        // iterate the rest of the string, replacing consecutive WS chars with
        // one space
        boolean b = false;
        // Whitespace only sets the flag, and a space is written only when a later non-whitespace
        // character arrives, so trailing whitespace is dropped.
        while (idx < len) {
            char c = s.charAt(idx++);
            if (isWhitespace(c)) {
                b = true;
            } else {
                if (b)
                    buf.append(' ');
                buf.append(c);
                b = false;
            }
        }
        return buf.toString();
    }

    /**
     * Value로 부터 객체를 생성시킨다.
     * 
     * @param qname 타입명 (null이면 Value의 값을 그대로 리턴)
     * @param v Value
     * @return 변환된 객체 ( Value가 null이면 null )
     * @throws Exception 변환시 에러발생
     */
    public static Object getObject(QName qname, Value v) throws Exception {

        // This check runs before the null test, so with no type name the raw content is returned
        // even for a null Value.
        if (qname == null) {
            return v.getValue();
        }

        // Converters are reached only when the Value holds something, so a null Value gives null
        // for every supported name.
        if (v.isNull())
            return null;

        // A name that has no converter falls back to the raw value instead of failing.
        ValueConverter c = (ValueConverter) _map.get(getKey(qname));
        return c == null ? v.getValue() : c.getObject(v);

    }

    /**
     * Value로 부터 객체를 생성시킬수 있는 QName 객체인지 알아본다.
     * 
     * @param qname 타입명.
     * @return Value로 부터 객체를 생성시킬수 있다면 true
     */
    public static boolean isSupported(QName qname) {
        // The name is normalized first, so for example a 1999- or 2000-schema int name reports as
        // supported.
        return _map.containsKey(getKey(qname));
    }

    /**
     * Value로 부터 객체를 생성시킬수 있는 QName 리스트를 구한다.
     * 
     * @return QName의 리스트
     */
    public static List getSupportedList() {
        // Returns a copy, so changes to the list leave the registry untouched. The keys are the
        // normalized QNames.
        return new ArrayList(_map.keySet());
    }

    /**
     * 특정 타입의 QName이 어떤 Value 타입으로 변환 가능한지 확인한다.
     * 
     * @param qname type명 
     * @return 변환된 Value타입 (미지원시 null)
     */
    public static Value.Type getValueType(QName qname) {
        // Returns null for names that are not registered; getObject, by contrast, falls back to
        // the raw value.
        return (Value.Type) _typeMap.get(getKey(qname));
    }

    /**
     * 객체로부터 단일 Value 값을 생성한다. 지원되지 않는 타입일 경우 toString 값을 사용한다.
     * 
     * @param o 변환대상 객체
     * @return 생성된 Value
     */
    public static Value getValue(Object o) {
        // With no type hint, a null object becomes an empty STRING Value and no re-typing step
        // runs.
        return getValue(o, null);
    }

    /**
     * 객체로부터 단일 Value 값을 생성한다.
     * 
     * @param o 변환대상 객체
     * @param suggestedType 변환시도되는 객체의 타입
     * @return 생성된 Value
     */
    public static Value getValue(Object o, Value.Type suggestedType) {
        // A null object still yields a Value: an empty one of the hinted type, or TYPE_STRING when
        // there is no hint.
        if (o == null)
            return new Value((suggestedType == null) ? Value.TYPE_STRING : suggestedType);

        // Value.create handles the types Value supports natively; a null result sends the object
        // to the class map and then to its toString text.
        Value ret = Value.create(o);
        if (ret == null) {
            ObjectConverter c = (ObjectConverter) _classMap.get(o.getClass());

            if (c == null) {
                ret = new Value(o.toString());
            } else {
                ret = c.getValue(o, suggestedType);
            }

        }

        // When a hint is given and the built type differs, the result is copied into a Value of
        // the hinted type; for example, an Integer hinted as TYPE_STRING ends up as a string
        // Value.
        if (suggestedType != null && ret.getType() != suggestedType) {
            Value v = new Value(suggestedType);

            v.setValue(ret);
            ret = v;
        }

        return ret;
    }

    /**
     * 객체로부터 Value 값을 생성한다. (multi 포함 )
     * 
     * @param o 변환대상 객체
     * @param suggestedType 변환시도되는 객체의 타입
     * @return 생성된 Value 
     */
    public static Value[] getValueArray(Object o, Value.Type suggestedType) {
        // A null object gives a one-element array holding an empty Value, never an empty array.
        if (o == null)
            return new Value[] { getValue(o, suggestedType) };

        Value[] ret = null;
        // byte[] is treated as a single binary value rather than one Value per byte.
        if (o instanceof byte[]) {
            ret = new Value[] { getValue(o, suggestedType) };
        } else if (o instanceof char[]) {
            char[] array = (char[]) o;
            ret = new Value[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = new Value(array[i]);
            }
        } else if (o instanceof double[]) {
            double[] array = (double[]) o;
            ret = new Value[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = new Value(array[i]);
            }
        } else if (o instanceof float[]) {
            float[] array = (float[]) o;
            ret = new Value[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = new Value(array[i]);
            }
        } else if (o instanceof int[]) {
            int[] array = (int[]) o;
            ret = new Value[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = new Value(array[i]);
            }
        } else if (o instanceof long[]) {
            long[] array = (long[]) o;
            ret = new Value[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = new Value(array[i]);
            }
        } else if (o instanceof short[]) {
            short[] array = (short[]) o;
            ret = new Value[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = new Value(array[i]);
            }
        } else if (o instanceof boolean[]) {
            boolean[] array = (boolean[]) o;
            ret = new Value[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = new Value(array[i]);
            }
        } else if (o instanceof byte[][]) {
            byte[][] array = (byte[][]) o;
            ret = new Value[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = new Value(array[i]);
            }
        } else {
            // All eight primitive array types are handled above, so any array that reaches this
            // point has reference elements and the Object[] cast holds. Each element goes through
            // getValue, which applies the hint per element.
            Class clazz = o.getClass();
            if (clazz.isArray()) {
                Object[] array = (Object[]) o;
                ret = new Value[array.length];
                for (int i = 0; i < array.length; i++) {
                    ret[i] = getValue(array[i], suggestedType);
                }
            } else {
                ret = new Value[] { getValue(o, suggestedType) };
            }
        }

        // Only the first element's type is checked. If it differs from the hint, every element is
        // rebuilt with the hint; if it matches, no element is rebuilt. The length test skips empty
        // arrays.
        if (ret.length > 0 && suggestedType != null && ret[0].getType() != suggestedType) {
            Value temp[] = new Value[ret.length];
            for (int i = 0; i < ret.length; i++) {
                temp[i] = new Value(suggestedType);
                temp[i].setValue(ret[i]);
            }

            ret = temp;
        }

        return ret;
    }

    /**
     * Value 배열로부터 primitive 배열을 생성한다.
     * 
     * @param va Value 배열
     * @param primitiveType 생성할 배열 요소의 primitive 타입
     * @return 생성된 primitive 배열
     * @throws IllegalStateException 지원하지 않는 타입일 경우
     */
    public static Object getPrimitiveArray(Value[] va, Class primitiveType) {
        // The type to match must be an exact primitive class such as int.class; a wrapper such as
        // Integer.class falls through to the exception. va must not be null.
        if (primitiveType == byte.class) {
            byte[] ret = new byte[va.length];
            for (int i = 0; i < va.length; i++) {
                // As in TO_BYTE, the cast keeps only the low 8 bits, so 300 becomes 44.
                ret[i] = (byte) va[i].longValue();
            }
            return ret;
        } else if (primitiveType == char.class) {
            char[] ret = new char[va.length];
            for (int i = 0; i < va.length; i++) {
                String s = va[i].strValue();
                // Each element takes only the first character of its string form; an empty string
                // gives the zero char.
                ret[i] = (s.length() > 0) ? s.charAt(0) : (char) 0;
            }
            return ret;
        } else if (primitiveType == double.class) {
            double[] ret = new double[va.length];
            for (int i = 0; i < va.length; i++) {
                ret[i] = va[i].doubleValue();
            }
            return ret;
        } else if (primitiveType == float.class) {
            float[] ret = new float[va.length];
            for (int i = 0; i < va.length; i++) {
                // Narrowing to float drops digits beyond float precision.
                ret[i] = (float) va[i].doubleValue();
            }
            return ret;
        } else if (primitiveType == int.class) {
            int[] ret = new int[va.length];
            for (int i = 0; i < va.length; i++) {
                ret[i] = va[i].intValue();
            }
            return ret;
        } else if (primitiveType == long.class) {
            long[] ret = new long[va.length];
            for (int i = 0; i < va.length; i++) {
                ret[i] = va[i].longValue();
            }
            return ret;
        } else if (primitiveType == short.class) {
            short[] ret = new short[va.length];
            for (int i = 0; i < va.length; i++) {
                // The cast keeps only the low 16 bits, so 70000 becomes 4464.
                ret[i] = (short) va[i].longValue();
            }
            return ret;
        } else if (primitiveType == boolean.class) {
            boolean[] ret = new boolean[va.length];
            for (int i = 0; i < va.length; i++) {
                ret[i] = va[i].booleanValue();
            }
            return ret;
        }

        // Reached for any class not matched above, including void.class and non-primitive classes.
        throw new IllegalStateException();
    }

    /**
     * Builds a Value from an object that Value.create cannot handle. suggestedType may be null,
     * because getValue(Object) passes null.
     */
    public static interface ObjectConverter {
        Value getValue(Object o, Value.Type suggestedType);
    }

    /**
     * Builds a typed object from a Value. When called through getObject, it receives only Values
     * that are not null; failures are reported by throwing.
     */
    public static interface ValueConverter {
        Object getObject(Value v) throws Exception;
    }

}

/*
 * Holds one dynamically typed scalar (boolean, 64-bit integer, double, BigDecimal, string,
 * date-time or byte array) as an Object paired with a Type tag, and converts it on demand into any
 * of the other kinds. Inputs are normalized on entry: byte, short and int widen to Long, float to
 * Double, BigInteger to BigDecimal, char and Character to String, and Calendar to its Date, so
 * each tag maps to one stored class, or a Date subclass for date-times. A null object under a tag
 * is a typed NULL, which the conversion accessors turn into fixed defaults. The typed setters
 * replace the tag, while setValue(Value), setValue(Object) for Value arguments, and assign keep
 * the receiver's tag and convert the argument into it. Text-to-date and date-to-text conversions
 * all go through getDateFormat.
 */
package com.pelvonia.asteria.value;

import com.pelvonia.asteria.util.value.ImmutableValue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * 汎用な値を表すクラス。
 * <p>
 * 以下のデータ型の値を保持することができる。<br>
 * <ul>
 * <li>bool  : ブール	値</li>
 * <li>int   : 整数値</li>
 * <li>double: 倍精度浮動小数点データ型</li>
 * <li>decimal: 十進数値</li>
 * <li>str   : 文字	値</li>
 * <li>datetime : 日時型 </li>
 * <li>binary   : バイナリ型</li>
 * </ul>
 */
public class Value implements Serializable, ImmutableValue {
    /**
     * 値
     */
    private Object _value = null;

    /**
     * 値の型
     */
    private Type _type = null;

    /**
     * 値のデータ型を表現するクラス。<p>
     * このオブジェクトは、Value クラスのデータ型を定数として保持するためのものです。<p>
     * TYPE_BOOLEAN,TYPE_INTEGER,TYPE_DOUBLE,TYPE_DECIMAL,TYPE_STRING,TYPE_DATETIME,TYPE_BINARYの定数で表現される。<p>
     */
    public static class Type implements Serializable {
        /**
         * Name returned by toString; strToType matches on it when a Type is looked up by text or
         * re-resolved after deserialization.
         */
        private String _name;
        /**
         * One of the IDX_ constants; every switch in Value branches on this rather than on the
         * Type object itself.
         */
        private int _index;
        static final long serialVersionUID = -3339231923292562982L;

        /**
         * Private, so the seven TYPE_ constants below are the only instances Value builds
         * directly; the == comparisons of types throughout Value rely on that.
         */
        private Type(String name, int no) {
            _name = name;
            _index = no;
        }

        /**
         * テキスト表現取得。
         * 
         * @return テキスト表現。
         */
        public final String toString() {
            return _name;
        }

        /**
         * 型に対応するインデックスを取得する。
         * 
         * @return 型に対応するインデックス
         */
        public int getIndex() {
            return _index;
        }

        /**
         * 型が数値型であるかを判断する。
         * 
         * @return 数値型を満たす場合は true
         */
        public boolean isNumberType() {
            // Boolean counts as numeric here alongside integer, double and decimal, since the
            // numeric accessors read it as 0 or 1; string, date-time and binary do not.
            return ( _index == Value.IDX_BOOLEAN ||
                     _index == Value.IDX_INTEGER ||
                     _index == Value.IDX_DOUBLE  ||
                     _index == Value.IDX_DECIMAL );
        }
    };

    /**
     * Indexes 1 to 7 tie each TYPE_ constant to the switch cases used throughout the class; any
     * other index falls to the default branches, which leave the value as it is or return a
     * default.
     */
    public static final int IDX_BOOLEAN = 1;
    public static final int IDX_INTEGER = 2;
    public static final int IDX_DOUBLE = 3;
    public static final int IDX_DECIMAL = 4;
    public static final int IDX_STRING = 5;
    public static final int IDX_DATETIME = 6;
    public static final int IDX_BINARY = 7;
    /**
     * 論理型。
     */
    public static final Type TYPE_BOOLEAN = new Type("Boolean",IDX_BOOLEAN);

    /**
     * 整数型。
     */
    public static final Type TYPE_INTEGER = new Type("Integer",IDX_INTEGER);

    /**
     * 倍精度浮動小数点型。
     */
    public static final Type TYPE_DOUBLE = new Type("Double",IDX_DOUBLE);

    /**
     * 十進数型。
     */
    public static final Type TYPE_DECIMAL = new Type("Decimal",IDX_DECIMAL);

    /**
     * 文字列型。
     */
    public static final Type TYPE_STRING = new Type("String",IDX_STRING);

    /**
     * 日時型。
     */
    public static final Type TYPE_DATETIME = new Type("DateTime",IDX_DATETIME);
    /**
     * バイナリ型。
     */
    public static final Type TYPE_BINARY = new Type("Binary",IDX_BINARY);

    /**
     * 文字表現からデータ型を取得する。
     *
     * @param strType データ型の文字表現
     * @return データ型。該当しない場合は null
     */
    public static Type strToType( String strType ){

       // Matching is exact and case-sensitive, so "Integer" resolves but "integer" returns null;
       // strType must not be null, because equals is called on it.
       if(strType.equals(Value.TYPE_BOOLEAN.toString())){
           return Value.TYPE_BOOLEAN;
       }
       else if(strType.equals(Value.TYPE_INTEGER.toString())){
           return Value.TYPE_INTEGER;
       }
       else if(strType.equals(Value.TYPE_DOUBLE.toString())){
           return Value.TYPE_DOUBLE;
       }
       else if(strType.equals(Value.TYPE_DECIMAL.toString())){
           return Value.TYPE_DECIMAL;
       }
       else if(strType.equals(Value.TYPE_STRING.toString())){
           return Value.TYPE_STRING;
       }
       else if(strType.equals(Value.TYPE_DATETIME.toString())){
           return Value.TYPE_DATETIME;
       }else if(strType.equals(Value.TYPE_BINARY.toString())){
           return Value.TYPE_BINARY;
       }
       return null;
    }

    /**
     * オブジェクトに対応するデータ型を取得する。
     *
     * @param object 対象のオブジェクト
     * @return データ型。該当しない場合は null
     */
    public static Type objectToType( Object object ){
          // The empty null branch falls through to return null, as does any unlisted class;
          // because these tests use instanceof, subclasses such as java.sql.Timestamp or
          // GregorianCalendar still map to DATETIME.
          if(object == null){
          }else if(object instanceof Boolean){
              return TYPE_BOOLEAN;
          }else if(object instanceof java.lang.Byte){
              return TYPE_INTEGER;
          }else if(object instanceof java.lang.Short){
              return TYPE_INTEGER;
          }else if(object instanceof java.lang.Integer){
              return TYPE_INTEGER;
          }else if(object instanceof java.lang.Long){
              return TYPE_INTEGER;
          }else if(object instanceof java.lang.Float){
              return TYPE_DOUBLE;
          }else if(object instanceof java.lang.Double){
              return TYPE_DOUBLE;
          }else if(object instanceof java.math.BigInteger){
              return TYPE_DECIMAL;
          }else if(object instanceof java.math.BigDecimal){
              return TYPE_DECIMAL;
          }else if(object instanceof java.lang.Character){
              return TYPE_STRING;
          }else if(object instanceof java.lang.String){
              return TYPE_STRING;
          }else if(object instanceof java.util.Calendar){
              return TYPE_DATETIME;
          }else if(object instanceof java.util.Date){
              return TYPE_DATETIME;
          }else if(object instanceof byte[]){
          	return TYPE_BINARY;
          }

          return null;
    }
    
    /**
     * Class-based counterpart of objectToType, but it compares with equals, so only the exact
     * listed classes match: java.sql.Date or GregorianCalendar yield null here even though
     * objectToType accepts their instances, and primitive classes such as int.class also yield
     * null.
     */
    public static Type classToType( Class<?> clazz){
    	if(clazz == null){
        }else if(clazz.equals(Boolean.class)){
            return TYPE_BOOLEAN;
        }else if(clazz.equals(java.lang.Byte.class)){
            return TYPE_INTEGER;
        }else if(clazz.equals(java.lang.Short.class)){
            return TYPE_INTEGER;
        }else if(clazz.equals(java.lang.Integer.class)){
            return TYPE_INTEGER;
        }else if(clazz.equals(java.lang.Long.class)){
            return TYPE_INTEGER;
        }else if(clazz.equals(java.lang.Float.class)){
            return TYPE_DOUBLE;
        }else if(clazz.equals(java.lang.Double.class)){
            return TYPE_DOUBLE;
        }else if(clazz.equals(java.math.BigInteger.class)){
            return TYPE_DECIMAL;
        }else if(clazz.equals(java.math.BigDecimal.class)){
            return TYPE_DECIMAL;
        }else if(clazz.equals(java.lang.Character.class)){
            return TYPE_STRING;
        }else if(clazz.equals(java.lang.String.class)){
            return TYPE_STRING;
        }else if(clazz.equals(java.util.Calendar.class)){
            return TYPE_DATETIME;
        }else if(clazz.equals(java.util.Date.class)){
            return TYPE_DATETIME;
        }else if(clazz.equals(byte[].class)){
        	return TYPE_BINARY;
        }

        return null;
    }

    /**
     * 値を作成する。
     *
     * @param object 値
     *
     */
    public static Value create(Object object ){
    	// Mirrors objectToType: a null or unsupported object gives null rather than a Value, so
    	// callers must check the result; each supported object goes to the matching constructor,
    	// which does the widening.
    	if(object == null){
        }else if(object instanceof Boolean){
            return new Value((Boolean)object);
        }else if(object instanceof java.lang.Byte){
            return new Value((java.lang.Byte)object);
        }else if(object instanceof java.lang.Short){
            return new Value((java.lang.Short)object);
        }else if(object instanceof java.lang.Integer){
            return new Value((java.lang.Integer)object);
        }else if(object instanceof java.lang.Long){
            return new Value((java.lang.Long)object);
        }else if(object instanceof java.lang.Float){
            return new Value((java.lang.Float)object);
        }else if(object instanceof java.lang.Double){
            return new Value((java.lang.Double)object);
        }else if(object instanceof java.math.BigInteger){
          return new Value((java.math.BigInteger)object);
        }else if(object instanceof java.math.BigDecimal){
          return new Value((java.math.BigDecimal)object);
        }else if(object instanceof java.lang.Character){
          return new Value((java.lang.Character)object);
        }else if(object instanceof java.lang.String){
            return new Value((java.lang.String)object);
        }else if(object instanceof java.util.Calendar){
            return new Value((java.util.Calendar)object);
        }else if(object instanceof java.util.Date){
            return new Value((java.util.Date)object);
        }else if(object instanceof byte[]){
        	return new Value((byte[])object);
        }

        return null;
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(boolean value ){
        this( Boolean.valueOf(value) );
    }

    public Value(Boolean value ){
        _value = value;
        _type = TYPE_BOOLEAN;
    }

    public Value(byte value ){
        // Widens to Long so every integer kind is stored as one class; equals then compares Long
        // with Long, so new Value((short)5) equals new Value(5L).
        this( java.lang.Long.valueOf(value) );
    }

    public Value(short value ){
        this( java.lang.Long.valueOf(value) );
    }

    public Value(int value ){
        this( java.lang.Long.valueOf(value) );
    }

    public Value(long value ){
        this( java.lang.Long.valueOf(value) );
    }

    public Value(Byte value ){
        this( java.lang.Long.valueOf(value) );
    }

    public Value(Short value ){
        this( java.lang.Long.valueOf(value) );
    }

    public Value(Integer value ){
        this( java.lang.Long.valueOf(value) );
    }

    /**
     * Stores the Long as given; a null Long yields a typed NULL integer.
     */
    public Value(Long value ){
        _value = value;
        _type = TYPE_INTEGER;
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(float value ){
        // float widens to double in binary, so 0.1f is stored as 0.10000000149011612, not 0.1.
        this( java.lang.Double.valueOf(value) );
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(double value ){
        this( java.lang.Double.valueOf(value) );
    }

    public Value(Float value ){
        this( java.lang.Double.valueOf(value) );
    }

    public Value(Double value ){
        _value = value;
        _type = TYPE_DOUBLE;
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(BigInteger value ){
        // new BigDecimal(BigInteger) has scale 0, so 7 becomes decimal 7, not 7.0.
        this( new BigDecimal(value) );
    }

    public Value(BigDecimal value ){
        _value = value;
        _type = TYPE_DECIMAL;
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(char value ){
        this( String.valueOf(value) );
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(Character value ){
        // value must not be null, because toString is called on it.
        this( value.toString() );
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(String value ){
        _value = value;
        _type = TYPE_STRING;
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(Calendar value ){
        // Only the instant from getTime is kept; the Calendar's time zone and field settings are
        // not retained, and value must not be null.
        this( value.getTime() );
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(Date value ){
        // normalizeDate swaps java.sql.Date and Time for a plain Date with the same milliseconds;
        // a null Date gives a typed NULL date-time.
        _value = normalizeDate( value );
        _type = TYPE_DATETIME;
    }

    /**
     * 値を作成する。
     *
     * @param value 値
     *
     */
    public Value(byte[] value ){
        // The array is stored by reference, so later changes the caller makes to it show in this
        // Value.
        _value = value;
        _type = TYPE_BINARY;
    }

    /**
     * Creates a typed NULL: the tag is set and the value stays null until a setter runs.
     */
    public Value(Type type ){
        _type = type;
    }

    /**
     * 文字列から値を変換作成する。<p>
     * 値がNULLの場合は、構築された Value は
     * setNull()と同等の状態となる。
     *
     * @param type 値の型
     * @param value 値
     *
     * @throws ValueConvertException 値を指定の型に変換できない場合
     */
    public Value(Type type, String value ) throws ValueConvertException{
        // All parsing is delegated to setValue(Type, String), so malformed text makes construction
        // fail with ValueConvertException.
        setValue( type, value );
    }
    /**
     * コピーコンストラクタ。
     *
     * @param value コピーを生成する値。もとの値が null の場合は、構築された Value に対する setNull() と同等の状態となる。
     */
    public Value( Value value ) {
        // A null source gives a NULL string value, since there is no type to copy.
        if ( value == null ) {
            _type = TYPE_STRING;
            _value = null;
        }
        else {
            // The type is copied first so that setValue(Value) sees equal types and takes its copy
            // path: dates are cloned and byte arrays duplicated, while immutable objects are
            // shared.
            _type = value.getType();
            setValue( value );
        }
    }

    /**
     * 値をセットする。<p>
     * valueがnullならばNULLを設定され、
     * 型に合致しない場合は、変換が試みられる。
     *
     * @param type 値の型
     * @param value 値
     *
     * @throws ValueConvertException 値を指定の型に変換できない場合
     */
    public void setValue( Type type, String value) throws ValueConvertException{
        // The tag is replaced before parsing; a null string then leaves a typed NULL of the new
        // type.
        _type = type;
        if (value == null)
            _value = null;
        else{
            try{
                switch(type.getIndex() ){
                case IDX_BOOLEAN:
                    // Any text other than "true" in any letter case yields FALSE without error,
                    // and it is not trimmed, so " true" gives FALSE.
                    _value = value.equalsIgnoreCase("true") ? Boolean.TRUE
                                                            : Boolean.FALSE;
                    break;
                case IDX_INTEGER:
                    // An empty string means NULL, but whitespace-only text is trimmed to empty and
                    // then fails to parse, so "  " throws ValueConvertException; "12.5" also
                    // fails, since Long.valueOf accepts no fraction.
                    if(value.length() == 0)
                        _value = null;
                    else
                        _value = Long.valueOf(value.trim());
                    break;
                case IDX_DOUBLE:
                    if(value.length() == 0)
                        _value = null;
                    else
                        _value = Double.valueOf(value.trim() );
                    break;
                // BigDecimal keeps the written scale, so "1.50" and "1.5" give decimals that
                // compareTo calls equal but equals does not.
                case IDX_DECIMAL:
                    if(value.length() == 0)
                        _value = null;
                    else
                        _value = new BigDecimal(value.trim() );
                    break;
                case IDX_STRING:
                    _value = value;
                    break;
                case IDX_DATETIME:
                    // Date text is parsed untrimmed by getDateFormat; a ParseException is wrapped
                    // below like a number error.
                    if(value.length() == 0)
                        _value = null;
                    else
                        _value = this.getDateFormat().parse(value);
                    break;
        	    case IDX_BINARY:
        	    	// Encodes with the platform default charset, the same charset strValue and
        	    	// byteValue() use.
        	    	_value = value.getBytes();
        	    	break;
                // An unknown index leaves _value as it was.
                default:
                    break;
                }
            }catch(NumberFormatException e){
                throw new ValueConvertException(e,this._type, value);
            }catch(ParseException e){
                throw new ValueConvertException(e,this._type, value);
            }
        }
    }

    /**
     * 値の型を取得する。<p>
     *
     * @return 値の型
     */
    public Type getType(){
        return _type;
    }

    public java.text.DateFormat getDateFormat(){
        // Every date parse and format in this class goes through this method, so overriding it
        // changes how date-time values are read from and written to text.
        return FlowDateFormat.getThreadInstance();
    }

    /**
     * 値をセットする。
     *
     * @param value 値
     *
     */
   public void setValue(boolean value ){
       this.setValue( Boolean.valueOf(value) );
    }

    public void setValue(Boolean value){
        // The typed setters replace the tag as well as the value, unlike setValue(Value) and
        // assign, which keep the current tag.
        _value = value;
        _type = TYPE_BOOLEAN;
    }

    public void setValue(byte value ){
        this.setValue( java.lang.Long.valueOf(value) );
    }

    public void setValue(short value ){
        this.setValue( java.lang.Long.valueOf(value) );
    }

    public void setValue(int value ){
        this.setValue( java.lang.Long.valueOf(value) );
    }

    public void setValue(long value ){
        this.setValue( java.lang.Long.valueOf(value) );
    }

    public void setValue(Byte value ){
        this.setValue( java.lang.Long.valueOf(value) );
    }

    public void setValue(Short value ){
        this.setValue( java.lang.Long.valueOf(value) );
    }

    public void setValue(Integer value ){
        this.setValue( java.lang.Long.valueOf(value) );
    }

    public void setValue(Long value){
        _value = value;
        _type = TYPE_INTEGER;
    }
    /**
     * 値をセットする。
     *
     * @param value 値
     *
     */
    public void setValue(float value ){
    	this.setValue( java.lang.Double.valueOf(value) );
    }

    /**
     * 値をセットする。
     *
     * @param value 値
     *
     */
    public void setValue(double value ){
        this.setValue( java.lang.Double.valueOf(value) );
    }

    public void setValue(Float value ){
        this.setValue( java.lang.Double.valueOf(value) );
    }

    public void setValue(Double value){
        _value = value;
        _type = TYPE_DOUBLE;
    }

    /**
     * 値をセットする。
     *
     * @param value 値
     *
     */
    public void setValue(BigInteger value ){
        this.setValue( new BigDecimal(value) );
    }

    public void setValue(BigDecimal value){
        _value = value;
        _type = TYPE_DECIMAL;
    }

    /**
     * 値をセットする。
     *
     * @param value 値
     *
     */
    public void setValue(char value ){
        this.setValue( String.valueOf(value) );
    }

    /**
     * 値をセットする。
     *
     * @param value 値
     *
     */
    public void setValue(Character value ){
        this.setValue( value.toString() );
    }

    /**
     * 値をセットする。<p>
     * 値がnullの場合は setNull() と同等の状態となる。
     *
     * @param value 値
     *
     */
    public void setValue(String value){
        _value = value;
        _type = TYPE_STRING;
    }

    /**
     * 値をセットする。
     *
     * @param value 値
     *
     */
    public void setValue(Calendar value ){
        // Only the instant is kept, and value must not be null.
        this.setValue( value.getTime() );
    }

    /**
     * 値をセットする。<p>
     * 値がnullの場合は setNull() と同等の状態となる。
     *
     * @param value 値
     *
     */
    public void setValue(Date value){
        // Same normalization as the Date constructor; a null Date stays null, giving a NULL
        // date-time.
        _value = normalizeDate( value );
        _type = TYPE_DATETIME;
    }

    /**
     * 値をセットする。<p>
     * 値がnullの場合は setNull() と同等の状態となる。
     *
     * @param value 値
     *
     */
    public void setValue( byte[] value ){
        // The array is stored by reference, not copied.
        _value = value;
        _type = TYPE_BINARY;
    }

    /**
     * 値をセットする。<p>
     * 型、値の状態に応じて動作が異なる。
     * <ul>
     * <li>引数がnullの場合、null を設定する。</li>
     * <li>自身と引数の型が異なる場合、引数を自身の型に変換 
     * したものを設定する。</li>
     * <li>自身と引数の型が同じ場合、引数を自身に設定する。</li>
     * </ul>
     * @param value 値
     *
     */
    public void setValue(Value value ){
        // A null argument or a NULL Value clears only the value; the receiver's tag is kept in
        // every branch.
        if (value == null) {
            _value = null;
        }
        else if (value.isNull()==false) {
            // With equal types, immutable Boolean, Long, Double, BigDecimal and String objects are
            // shared, while mutable Date and byte[] are copied so the two Values do not alias.
            if ( value.getType() == _type ) {
                switch (_type.getIndex()) {
                case IDX_BOOLEAN:
                case IDX_INTEGER:
                case IDX_DOUBLE:
                case IDX_DECIMAL:
                case IDX_STRING:
                    {
                        _value = value.getValue();
                    }
                    break;
                case IDX_DATETIME:
                    {
                        Date d = (Date)value.getValue();
                        _value = d.clone();
                    }
                    break;
                case IDX_BINARY:
                	{
                		byte[] b = (byte[])value.getValue();
                		_value = new byte[b.length];
                		System.arraycopy( b, 0, _value, 0, b.length);
                	}
                	break;
                default:
                    break;
                }
            }
            else {
                // With different types, the argument's accessor for the receiver's type converts
                // leniently: an integer receiver given string "abc" gets 0, and a boolean receiver
                // given double 2.7 gets true via longValue 2.
                switch (_type.getIndex()) {
                case IDX_BOOLEAN:
                    // Primitive results are autoboxed to Boolean, Long and Double, keeping one
                    // stored class per tag.
                    _value = value.booleanValue();
                    break;
                case IDX_INTEGER:
                    _value = value.longValue();
                    break;
                case IDX_DOUBLE:
                    _value = value.doubleValue();
                    break;
                case IDX_DECIMAL:
                    _value = value.decimalValue();
                    break;
                case IDX_STRING:
                    _value = value.strValue();
                    break;
                case IDX_DATETIME:
                    // dateValue builds a new Date for every non-date source, so no stored Date
                    // ends up shared through this branch.
                    _value = value.dateValue();
                    break;
                case IDX_BINARY:
                    // For a non-binary source this is its strValue encoded in the default charset.
                    _value = value.byteValue();
                default:
                    break;
                }
            }
        }
        else{
            _value = null;
        }
    }

    /**
     * 値を代入する。<p>
     * 代入後も自身のデータ型は変化しない。
     * <ul>
     * <li>引数がnullの場合、null を設定する。</li>
     * <li>自身と引数のデータ型が異なり、引数が文字列型またはバイナリ型で、
     *     自身が文字列型、バイナリ型以外の場合は、
     *     引数の文字表現を自身のデータ型に変換して代入する。</li>
     * <li>論理型と日時型の間の代入は変換できないため例外とする。</li>
     * <li>上記以外では、setValue(Value) により自身のデータ型に変換して代入する。</li>
     * </ul>
     * <p>
     * @param value 値
     *
     * @throws ValueConvertException 値を自身のデータ型に変換できない場合
     */
    public void assign( Value value ) throws ValueConvertException {
        // A null argument clears the value and keeps the tag.
        if ( value == null ) {
            _value = null;
        }
        else {
            Type t = value.getType();

            // 型が異なり、引数が数値・論理・日時型以外の場合は、
            // 文字列を経由して自身の型に変換し代入する。
            if (	t != _type
            	&&  value.isNull() == false
            	&&	t != TYPE_INTEGER
            	&&	t != TYPE_DECIMAL
            	&&	t != TYPE_DOUBLE
            	&&	t != TYPE_BOOLEAN
            	&&	t != TYPE_DATETIME
            	&&  _type != TYPE_STRING
            	&&	_type != TYPE_BINARY ) {
            	// Given the seven types, this branch runs only for a non-NULL string or binary
            	// argument into a non-text receiver; going through setValue(Type, String) makes
            	// malformed text throw, where setValue(Value) would give 0: string "abc" into an
            	// integer throws, and "42" gives 42. A boolean receiver still turns "abc" into
            	// FALSE without error.
            	String s = value.strValue();
            	this.setValue( _type, s );
            }
           // 論理型と日時型の間の変換はサポートしない。
            else if ( t == TYPE_BOOLEAN && _type == TYPE_DATETIME ||
                      t == TYPE_DATETIME && _type == TYPE_BOOLEAN ) {
            	// This check does not look at NULL, so even a NULL boolean assigned to a date-time
            	// throws; the exception carries the receiver's type and the argument's raw value.
            	throw new ValueConvertException("Unsupported convert",_type,value.getValue());
            }
            // 上記以外は setValue(Value) で変換して代入する。
            else{
            	// Everything else, including NULL arguments and numeric, boolean or date-time
            	// sources, is converted by setValue(Value) with its lenient defaults.
            	setValue(value);
            }
        }
    }

    /**
     * 値をセットする。
     *
     * @param value 値
     *
     */
    public void setValue( Object value ){
        // A null argument clears the value but keeps the tag, and a Value argument is converted
        // into the current tag; each other supported object replaces the tag through its typed
        // setter.
        if ( value == null ) {
        	setNull();
        }
        else if ( value instanceof Value ) {
        	this.setValue( (Value)value );
        }
        else if ( value instanceof Boolean ) {
        	this.setValue( (Boolean)value );
        }
        else if ( value instanceof java.lang.Byte ) {
        	this.setValue( (Byte)value );
        }
        else if ( value instanceof java.lang.Short ) {
        	this.setValue( (Short)value );
        }
        else if ( value instanceof java.lang.Integer ) {
        	this.setValue( (Integer)value );
        }
        else if ( value instanceof java.lang.Long ) {
        	this.setValue( (Long)value );
        }
        else if ( value instanceof java.lang.Float ) {
        	this.setValue( (Float)value );
        }
        else if ( value instanceof java.lang.Double ) {
        	this.setValue( (Double)value );
        }
        else if ( value instanceof java.math.BigInteger ) {
        	this.setValue( (BigInteger)value );
        }
        else if ( value instanceof java.math.BigDecimal ) {
        	this.setValue( (BigDecimal)value );
        }
        else if ( value instanceof java.lang.Character ) {
        	this.setValue( (Character)value );
        }
        else if ( value instanceof java.lang.String ) {
        	this.setValue( (String)value );
        }
        else if ( value instanceof java.util.Calendar ) {
        	this.setValue( (Calendar)value );
        }
        else if ( value instanceof java.util.Date ) {
        	this.setValue( (Date)value );
        }
        else if ( value instanceof byte[] ) {
        	this.setValue( (byte[])value );
        }
        else{
            // Objects of any other class are rejected, with the class name as the message.
            throw new IllegalArgumentException(value.getClass().getName());
        }
    }

    /**
     * 値を取得する。
     *
     * @return 値
     *
     */
    public Object getValue(){
        // Returns the stored object itself, so a Date or byte[] obtained here can be changed by
        // the caller and the change shows in this Value.
        return _value;
    }

    /**
     * bool値を取得する。<p>
     * 値がNULLの場合はfalseを返す。<p>
     * もともと既存のbool値を保持している場合は、そのbool値を返す。
     *　以外の場合、本メソッドは以下の動作を行う。
     * <ul>
     *   <li>値が数値の場合、整数部が0以外ならtrue、それ以外はfalseを返す。</li>
     *   <li>値が文字列の場合、"true"(大文字小文字問わず）を設定した場合はtrue
     *       それ以外の場合はfalseを返す。</li>
     *   <li>値が日付の場合数値として処理し、0以外の場合はtrue、それ以外はfalseを返す。</li>
     * <ul>
     * @return bool値
     */
    public boolean booleanValue(){
        if ( _value == null ) {
            return false;
        }

        switch ( _type.getIndex() ) {
        case IDX_BOOLEAN:
            return ((Boolean)_value).booleanValue();
        case IDX_INTEGER:
        case IDX_DOUBLE:
        case IDX_DECIMAL:
            // Numbers are truncated toward zero by longValue before the test, so 0.9 and -0.5 give
            // false while 1.2 gives true.
            long n = ((Number)_value).longValue();
            return n!=0;
        case IDX_STRING:
            String s = (String)_value;
            // Boolean.valueOf accepts only "true" in any case and does not trim, so "TRUE" gives
            // true while "yes" and " true" give false.
            return Boolean.valueOf(s).booleanValue();
        case IDX_DATETIME:
            Date d = (Date)_value;
            // True for any instant other than the epoch itself.
            return (d.getTime()!= 0);
        case IDX_BINARY:
        	byte[] b = (byte[])_value;
            // The bytes are decoded with the default charset and then read like a string.
            return Boolean.valueOf(new String(b)).booleanValue();
        default:
            break;
        }

        return false;
    }

    /**
     * 整数値を取得する。
     * <p>
     * 値がNULLの場合は、0を返す。
     * <p>
     * もともと既存の整数値を保持している場合は、その整数値を返す。以
     * 外の場合、本メソッドは以下の動作を行う。
     * <ul>
     *   <li>値が、boolの場合、0もしくは１に変換して返す。</ul>
     *   <li>値が文字列の場合、文字列を解析して整数値に変換した結果を返す。
     *       文字列の内容が数値形式でない場合は、0を返す。</li>
     *   <li>値が日付の場合、ミリ秒値を返す。</li>
     * </ul>
     *
     * @return 整数値
     */
    public int intValue() {
    	// The cast keeps only the low 32 bits of longValue, so 4294967297 (2^32 + 1) returns 1,
    	// and millisecond dates wrap.
    	return (int)longValue();
    }

    /**
     * 整数値を取得する。
     * <p>
     * 値がNULLの場合は、0を返す。
     * <p>
     * もともと既存の整数値を保持している場合は、その整数値を返す。以
     * 外の場合、本メソッドは以下の動作を行う。
     * <ul>
     *   <li>値が、boolの場合、0もしくは１に変換して返す。</ul>
     *   <li>値が文字列の場合、文字列を解析して整数値に変換した結果を返す。
     *       文字列の内容が数値形式でない場合は、0を返す。</li>
     *   <li>値が日付の場合、ミリ秒値を返す。</li>
     * </ul>
     *
     * @return 整数値
     */
    public long longValue(){
        if (_value == null) {
            return 0;
        }

        switch (_type.getIndex()) {
        case IDX_BOOLEAN:
            boolean b = ((Boolean)_value).booleanValue();
            return b ? 1 : 0;
        case IDX_INTEGER:
        case IDX_DOUBLE:
        case IDX_DECIMAL:
            // Number.longValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3; a double
            // NaN gives 0, and a decimal too large for long keeps only its low 64 bits.
            return ((Number)_value).longValue();
        case IDX_STRING:
            try{
                String s = (String)_value;
                // Only plain integer text parses after trimming; "12.0" or "1e3" give 0 rather
                // than an exception.
                return Long.parseLong(s.trim());
            }
            catch(NumberFormatException e){
                return 0;
            }
        case IDX_DATETIME:
            Date d = (Date)_value;
        	// Milliseconds since the epoch.
        	return d.getTime();
        case IDX_BINARY:
        	try{
        		String s = new String((byte[])_value);
                return Long.parseLong(s.trim());
            }
            catch(NumberFormatException e){
                return 0;
            }
        default:
            break;
        }

        return 0;
    }
    /**
     * ダブル値を取得する。<p>
     * 値がNULLの場合は、0.0を返す。<p>
     * もともと既存のダブル値を保持している場合は、そのダブル値を返す。以外の場合、本メソッドは以下の動作を行う。<p>
     * <ul>
     *   <li>値が、boolの場合、0.0もしくは1.0に変換して返す。</ul>
     *   <li>値が文字列の場合、文字列を解析してダブル値に変換した結果を返す。文字列の内容が数値形式でない場合は、0.0を返す。</li>
     *   <li>値が日付の場合、ミリ秒値を返す。</li>
     * </ul>
     *
     * @return ダブル値
     */
    public double doubleValue(){
        // DEF is the result for NULL, false and text that does not parse.
        double DEF = 0.0;
        if (_value == null) {
            return DEF;
        }
        switch (_type.getIndex()) {
        case IDX_BOOLEAN:
            boolean b = ((Boolean)_value).booleanValue();
            return b ? 1.0 : DEF;
        case IDX_INTEGER:
        case IDX_DOUBLE:
        case IDX_DECIMAL:
            return ((Number)_value).doubleValue();
        case IDX_STRING:
            try {
                String s = (String)_value;
                // Any text Double.parseDouble accepts works, including "1e3", "NaN" and
                // "Infinity"; other text gives 0.0.
                return Double.parseDouble(s.trim());
            }
            catch (NumberFormatException e) {
                return DEF;
            }
        case IDX_DATETIME:
            {
            	Date d = (Date)_value;
            	return Double.valueOf(d.getTime());
            }
        case IDX_BINARY:
        	try{
        		String s = new String((byte[])_value);
                return Double.parseDouble(s.trim());
            }
            catch(NumberFormatException e){
                return 0;
            }

        default:
            break;
        }

        return DEF;
    }

    /**
     * Zero result shared by all callers; BigDecimal is immutable, so one instance serves them all.
     */
    private static final BigDecimal DEFAULT_DECIMAL = BigDecimal.valueOf(0);
    /**
     * 十進数値を取得する。<p>
     * 値がNULLの場合は、0を返す。<p>
     * もともと既存の十進数値を保持している場合は、その十進数値を返す。以外の場合、本メソッドは以下の動作を行う。<p>
     * <ul>
     *   <li>値が、boolの場合、0もしくは1に変換して返す。</ul>
     *   <li>値が文字列の場合、文字列を解析して十進数値に変換した結果を返す。文字列の内容が数値形式でない場合は、0を返す。</li>
     *   <li>値が日付の場合、ミリ秒値を返す。</li>
     * </ul>
     *
     * @return 十進数値
     */
    public BigDecimal decimalValue(){
        if (_value == null) {
            return DEFAULT_DECIMAL;
        }
        switch (_type.getIndex()) {
        case IDX_BOOLEAN:
            boolean b = ((Boolean)_value).booleanValue();
            return b ? new BigDecimal(1) : DEFAULT_DECIMAL;
        case IDX_INTEGER:
            return BigDecimal.valueOf(((Number)_value).longValue());
        case IDX_DOUBLE:
            // new BigDecimal(double) gives the exact binary value, so 0.1 becomes
            // 0.1000000000000000055511151231257827021181583404541015625; NaN or infinity makes it
            // throw NumberFormatException to the caller.
            return new BigDecimal(((Double)_value).doubleValue());
        case IDX_DECIMAL:
            // The stored instance is returned as is, scale included.
            return (BigDecimal)_value;
        case IDX_STRING:
            try {
                // Text is trimmed and may use exponent form: "1.5E2" gives a decimal worth 150
                // that prints as 1.5E+2; unparsable text gives zero.
                return new BigDecimal(((String)_value).trim());
            }
            catch (NumberFormatException e) {
                return DEFAULT_DECIMAL;
            }
        case IDX_DATETIME:
            {
            	Date d = (Date)_value;
            	return BigDecimal.valueOf(d.getTime());
            }
        case IDX_BINARY:
        	try{
        		String s = new String((byte[])_value);
                return new BigDecimal(s.trim());
            }
            catch(NumberFormatException e){
                return DEFAULT_DECIMAL;
            }

        default:
            break;
        }

        return DEFAULT_DECIMAL;
    }
    /**
     * 日付値を取得する。<p>
     * 値がNULLの場合は、Date(0)を返す。
     * もともと既存の日付値を保持している場合は、その日付値を返す。以外の場合、本メソッドは以下の動作を行う。<p>
     * <ul>
     *   <li>値が、boolの場合、Date(0)もしくはDate(1)に変換して返す。</ul>
     *   <li>値が文字列の場合、文字列を解析してDate型の変換した結果を返す。文字列の内容が日付形式でない場合はDate(0)を返す。</li>
     *   <li>値が数値の場合、数値をミリ秒値として日付に変換して返す。
     * </ul>
     *
     * @return Date
     */
    public Date dateValue(){
        // Each default is a fresh Date(0), so a caller may change it without affecting other
        // results.
        if ( _value == null )
            return new Date(0);

        switch ( _type.getIndex()  ) {
        case IDX_BOOLEAN:
            boolean b = ((Boolean)_value).booleanValue();
            // true maps to one millisecond after the epoch, false to the epoch.
            return new Date(b ? 1 : 0 );
        case IDX_INTEGER:
        case IDX_DOUBLE:
        case IDX_DECIMAL:
            // Fractional numbers are truncated to whole milliseconds by longValue.
            return new Date(((Number)_value).longValue());
        case IDX_STRING:
            try {
                String s = (String)_value;
                // Parsed untrimmed by getDateFormat; DateFormat.parse(String) reads from the start
                // and need not use the whole text, and a failure gives the epoch.
                return this.getDateFormat().parse(s);
            }
            catch (ParseException e) {
                return new Date(0);
            }
        case IDX_DATETIME:
            // Returns the stored Date itself, not a copy, unlike the copy path of setValue(Value).
            return (Date)_value;
        case IDX_BINARY:
        	try{
        		String s = new String((byte[])_value);
                return this.getDateFormat().parse(s);
            }
            catch(ParseException e){
                return new Date(0);
            }

        default:
            break;
        }

        return new Date(0);
    }
    /**
     * 文字表現を取得する。<p>
     * 値がNULLの場合は、空文字列を返す。
     * もともと既存の文字表現を保持している場合は、その文字表現を返す。
     * 以外の場合、本メソッドは以下の動作を行う。
     * <ul>
     *   <li>値がbool値の場合、"true"もしくは"false"を返す。</li>
     *   <li>値が整数値の場合、文字形式に変換して返す。</li>
     *   <li>値が数値の場合、文字形式に変換して返す。</li>
     *   <li>値が日付の場合、getDateFormat()による書式化結果を返す。</li>
     * </ul>
     *
     * @return 文字表現
     */
    public String strValue(){
        if (_value == null) {
        	return "";
        }

        switch (_type.getIndex()) {
        case IDX_BOOLEAN:
        case IDX_INTEGER:
        case IDX_DOUBLE:
            // Uses the boxed toString: booleans give "true" or "false", and doubles may use
            // exponent form, such as "1.0E7" for ten million.
            return _value.toString();
        case IDX_DECIMAL:
            // toPlainString avoids exponent form, so a decimal parsed from "1E+3" prints as
            // "1000", and "1.50" keeps its trailing zero.
            return ((BigDecimal)_value).toPlainString();
        case IDX_STRING:
            return (String)_value;
        case IDX_DATETIME:
            {
            	Date d = (Date)_value;
            	return this.getDateFormat().format(d);
            }
        case IDX_BINARY:
        	// Decoded with the platform default charset.
        	return new String((byte[])_value);
        default:
            break;
        }
        return "";
    }

    /**
     * Empty result returned for every NULL value; it has no elements to change.
     */
    private static final byte[] DEFAULT_BYTES = new byte[0];
	/**
	 * Serialization version of Value itself, separate from the one declared in Type.
	 */
	static final long serialVersionUID = 8709615046673863489L;
    /**
     * バイト表現を取得する。<p>
     * 値がNULLの場合は、0件の配列。<p>
     * バイナリの場合、元の値を返す。
     *
     * @return バイト表現
     */
    public byte[] byteValue(){
    	// Same as byteValue(String) with the platform default charset.
    	return byteValue(null);
    }
    /**
     * バイト表現を取得する。<p>
     * 値がNULLの場合は、0件の配列。<p>
     * バイナリの場合、元の値を返す。
     *
     * @param encoding　strValue()の結果に対してのみ有効となる。
     * @return バイト表現
     */
    public byte[] byteValue(String encoding){
        if (_value == null) {
        	return DEFAULT_BYTES;
        }

        if (_type == TYPE_BINARY) {
        	// Binary values are returned directly, not copied, and the encoding is ignored for
        	// them.
        	return (byte[])_value;
        }
        String s = strValue();
        if (encoding == null) {
        	return s.getBytes();
        }
        try {
        	return s.getBytes(encoding);
        }
        catch ( java.io.UnsupportedEncodingException e ) {
        	// An unknown charset name falls back to the default charset instead of failing.
        	return s.getBytes();
        }
    }

    /**
     * 指定されたデータ型に変換した値を取得する。 <p>
     * Javaの標準のオブジェクト型で値を取得する。
     * <ul>
     *   <li>TYPE_BOOLEAN  : java.lang.Boolean
     *   <li>TYPE_INTEGER  : java.lang.Long
     *   <li>TYPE_DOUBLE   : java.lang.Double
     *   <li>TYPE_DECIMAL  : java.math.BigDecimal
     *   <li>TYPE_STRING   : java.lang.String
     *   <li>TYPE_DATETIME : java.util.Date
     *   <li>TYPE_BINARY   : byte[]
     * </ul>
     * 現在のデータ型が指定されたデータ型と同じで、値がNULLでない場合は、現在の値を直接取得する。<p>
     * @param type データ型
     * @return 変換した値
     *
     */
    public Object toType(Type type){
        // 同じ型で値がNULLでない場合は、現在の値をそのまま返す。
        if ( type == _type && _value != null ) {
            // Mutable dates and arrays returned here are shared with the caller.
            return _value;
        }
        Object o;
        // Otherwise the accessor for the target type converts, and a NULL value yields that
        // accessor's default (false, 0, 0.0, zero, "", Date(0) or an empty array) rather than
        // null.
        switch ( type.getIndex() ) {
        case IDX_BOOLEAN:
            o = Boolean.valueOf( booleanValue() );
            break;
        case IDX_INTEGER:
            o = Long.valueOf( longValue() );
            break;
        case IDX_DOUBLE:
            o = Double.valueOf( doubleValue() );
            break;
        case IDX_DECIMAL:
            o = decimalValue();
            break;
        case IDX_STRING:
            o = strValue();
            break;
        case IDX_DATETIME:
            o = dateValue();
            break;
        case IDX_BINARY:
        	o = byteValue();
        	break;
        default:
            // An unknown target type yields an empty string.
            o = "";
            break;
        }
        return o;
    }
    /**
     * NULLにする。<p>
     * 以降、この値はNULLであることを表す。
     */
    public void setNull(){
        // The tag is kept, so the Value stays typed while NULL.
        _value = null;
    }
    /**
     * この値がNULLかどうかを返す。
     *
     * @return NULLの場合true
     */
    public boolean isNull(){
        return _value == null;
    }

    public String toString() {
        return strValue();
    }

    public boolean equals(Object o){
        if(o == this) return true;
        if(!(o instanceof Value)) return false;

        Value v = (Value)o;
        // Tags are compared by identity, so values of different types are never equal, even
        // integer 1 and string "1".
        if(v.getType()!=this._type) return false;
        // Two NULLs of the same type are equal; a NULL never equals a non-NULL.
        if(v.isNull()) return this.isNull();
        // Arrays are compared element by element, because array equals would compare references.
        if(v.getType()==Value.TYPE_BINARY){
        	byte[] b1 = (byte[])this.getValue();
        	byte[] b2 = (byte[])v.getValue();
        	if(b1 == null || b2 == null || b1.length != b2.length){
        		return false;
        	}
        	int i;
        	int len = b1.length;
            for(i = 0; i<len; i++){
            	if(b1[i] != b2[i]){
            		return false;
            	}
            }
            return true;
        }
        // Other types use the stored class's equals, so BigDecimal compares scale (1.5 differs
        // from 1.50), Double treats NaN as equal to itself and 0.0 as different from -0.0, and
        // Date compares milliseconds.
        return v.getValue().equals(this._value);
    }

    public int hashCode(){
        // Starts from the type index, which equal values share; a NULL integer hashes to 2, and
        // Arrays.hashCode matches the element-wise comparison in equals.
        int h = (_type == null) ? 0 : _type.getIndex();
        if(_value == null) return h;
        if(_value instanceof byte[]){
            return 31 * h + java.util.Arrays.hashCode((byte[])_value);
        }
        return 31 * h + _value.hashCode();
    }

    public int compareTo(ImmutableValue o) {
        // Casts the argument, so an ImmutableValue that is not a Value throws ClassCastException.
        return compareTo( (Value)o);
    }

    public int compareTo(Value o) {
        // NULL sorts before every non-NULL value, and two NULLs compare equal whatever their
        // types.
        if ( this.isNull() ) {
            return o.isNull() ? 0 : -1;
        }
        else if ( o.isNull() ) {
            return 1;
        }

        // The receiver's type decides the comparison and the argument is converted by its own
        // accessor: integer 5 against string "abc" compares 5 with 0 and returns a positive
        // number.
        switch ( _type.getIndex() ) {
        case IDX_BOOLEAN:
            {
                boolean b1 = o.booleanValue();
                boolean b2 = booleanValue();
                // b1 is the argument and b2 this value, so false sorts before true: this true
                // against argument false returns 1.
                return b1==b2 ? 0 : (b1==false ? 1 : -1);
            }
        case IDX_INTEGER:
            {
                Long l = Long.valueOf(o.longValue());
                return ((Long)_value).compareTo( l );
            }
        case IDX_DOUBLE:
            {
                Double dl = Double.valueOf(o.doubleValue());
                return ((Double)_value).compareTo( dl );
            }
        case IDX_DECIMAL:
            {
                BigDecimal bd = o.decimalValue();
                return ((BigDecimal)_value).compareTo( bd );
            }
        case IDX_STRING:
            {
                String s = o.strValue();
                return ((String)_value).compareTo(s);
            }
        case IDX_DATETIME:
            {
                Date d = o.dateValue();
                return ((Date)_value).compareTo( d );
            }
        case IDX_BINARY:
        	{
        		// A non-binary argument is compared through byteValue, its string form in the
        		// default charset.
        		byte[] b3 = o.byteValue();
        		byte[] b4 = (byte[])_value;
        		// 短い方の長さまで符号なしバイトとして比較し、同じなら長い方を大きいとする
        		int len = Math.min(b3.length, b4.length);
                for(int i = 0; i<len; i++){
                	if(b3[i] != b4[i]){
                		// Masking with 0xff makes 0x80 count as 128, so it sorts after 0x7f even
                		// though it is negative as a Java byte.
                		return (b4[i] & 0xff) > (b3[i] & 0xff) ? 1 : -1;
                	}
                }
                if(b4.length == b3.length){
                	return 0;
                }
                // For example, [1, 2] sorts before [1, 2, 3].
                return b4.length > b3.length ? 1:-1;
        	}
        default:
            return 0;
        }
    }

    private void readObject( java.io.ObjectInputStream stream )
    throws java.io.IOException, ClassNotFoundException {
    	stream.defaultReadObject();
    	// Deserialization builds a new Type object; looking it up by name swaps in the shared
    	// constant, so the == checks in equals, assign and elsewhere keep working, and a
    	// deserialized Value can equal a freshly built one.
    	_type = strToType(_type.toString());
    }

    private void writeObject( java.io.ObjectOutputStream stream )
    throws java.io.IOException {
    	// Fields are written as they are; the Type goes out with its name, which readObject uses
    	// to restore the constant.
    	stream.defaultWriteObject();
    }

    //ImmutableValueからの追加メッソド
    /**
     * 当クラスの持つ実データを表すオブジェクトを返す。
     *
     * @return 当クラスの持つ実データを表すオブジェクト
     */
    public Object getImmutableValueObject() {
        // 論理型は整数値として返す。
        if ( _type == TYPE_BOOLEAN ) {
           // A boolean is exposed as Long 1 or 0, so a NULL boolean yields Long 0 rather than
           // null, while NULLs of other types return null.
           return Long.valueOf( longValue() );
        }
        else{
            return getValue();
       }
    }

    /**
     * 当クラスの持つ実データの値型を表す ImmutableValueType を返す。
     *
     * @return 当クラスの持つ実データの値型
     */
    public ImmutableValueType getImmutableValueType() {
    	// Boolean maps to the integer kind, matching the Long that getImmutableValueObject returns
    	// for it.
    	switch ( _type.getIndex() ) {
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
    
    /**
     * 数値型かどうかの判断を返す。
     * 
     * @return 型が数値型である場合は true
     */
    public boolean isNumberType(){
    	// Delegates to the tag, so a boolean Value counts as numeric.
    	return _type.isNumberType();
    }
    
    // java.sql.Date、java.sql.Time を java.util.Date に変換する
    private static Date normalizeDate( Date value ) {
    	// Each of these is replaced by a plain Date with the same milliseconds; null passes
    	// through, as do other Date subclasses such as java.sql.Timestamp.
    	if ( value instanceof java.sql.Date || value instanceof java.sql.Time ) {
    		return new Date(value.getTime());
    	}
    	return value;
    }
}

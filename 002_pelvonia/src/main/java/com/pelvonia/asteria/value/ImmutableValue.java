/*
 * Wraps a typed value that cannot change after construction. Each constructor only forwards to the
 * matching Value constructor, and each setter, assign and setNull overridden here throws
 * UnsupportedOperationException. One shared null-valued instance is kept per type and chosen by
 * getNullValue. When serialized, the object is replaced by a plain Value copy.
 */
package com.pelvonia.asteria.value;

import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

public class ImmutableValue extends Value {
    
    /**
     * The shared null constants are built with the Type constructor, and no overridden setter can
     * alter them after that.
     */
    public static final Value NULL_BOOLEAN = new ImmutableValue(TYPE_BOOLEAN);
    public static final Value NULL_INTEGER = new ImmutableValue(TYPE_INTEGER);
    public static final Value NULL_DOUBLE = new ImmutableValue(TYPE_DOUBLE);
    public static final Value NULL_DECIMAL = new ImmutableValue(TYPE_DECIMAL);
    public static final Value NULL_STRING = new ImmutableValue(TYPE_STRING);
    public static final Value NULL_DATETIME = new ImmutableValue(TYPE_DATETIME);
    public static final Value NULL_BINARY = new ImmutableValue(TYPE_BINARY);
    
    /**
     * Maps type indexes 1 to 7 to the constants in declaration order; for example, index 5 yields
     * NULL_STRING. Any other index throws IllegalStateException.
     */
    public static Value getNullValue(Type type) {
    	switch (type.getIndex()) {
		case 1:
			return NULL_BOOLEAN;
		case 2:
			return NULL_INTEGER;
		case 3:
			return NULL_DOUBLE;
		case 4:
			return NULL_DECIMAL;
		case 5:
			return NULL_STRING;
		case 6:
			return NULL_DATETIME;
		case 7:
			return NULL_BINARY;
		default:
			throw new IllegalStateException();
		}
    }

    /**
     * Every typed constructor just passes its argument to the same-typed Value constructor, so any
     * conversion or normalising happens there.
     */
    public ImmutableValue(boolean value) {
        super(value);
    }

    public ImmutableValue(Boolean value) {
        super(value);
    }

    
    public ImmutableValue(byte value) {
        super(value);
    }

    public ImmutableValue(short value) {
        super(value);
    }

    public ImmutableValue(int value) {
        super(value);
    }

    public ImmutableValue(long value) {
        super(value);
    }

    public ImmutableValue(Byte value) {
        super(value);
    }

    public ImmutableValue(Short value) {
        super(value);
    }

    public ImmutableValue(Integer value) {
        super(value);
    }

    public ImmutableValue(Long value) {
        super(value);
    }

    
    public ImmutableValue(float value) {
        super(value);
    }

    public ImmutableValue(double value) {
        super(value);
    }

    public ImmutableValue(Float value) {
        super(value);
    }

    public ImmutableValue(Double value) {
        super(value);
    }

    public ImmutableValue(BigInteger value) {
        super(value);
    }

    public ImmutableValue(BigDecimal value) {
        super(value);
    }

    
    public ImmutableValue(char value) {
        super(value);
    }

    public ImmutableValue(Character value) {
        super(value);
    }

    public ImmutableValue(String value) {
        super(value);
    }
    
    public ImmutableValue(Calendar value) {
        super(value);
    }

    public ImmutableValue(Date value) {
        super(value);
    }

    public ImmutableValue(byte[] value) {
        super(value);
    }
    
    /**
     * This is the constructor used to build the NULL_* constants above.
     */
    public ImmutableValue(Type type) {
        super(type);
    }

    /**
     * Parsing is done by the Value constructor; a ValueConvertException from it propagates, and
     * then no object is created.
     */
    public ImmutableValue(Type type, String str) throws ValueConvertException {
        super(type,str);
    }
    
    /**
     * Builds from any Value, mutable or not; afterwards none of the setters here can change the
     * result.
     */
    public ImmutableValue(Value value) {
        super(value);
    }



    /**
     * The mutators from here on all throw, so code that holds a Value reference cannot tell from
     * the static type alone whether setting it will fail.
     */
    public void setValue(Type type, String str) throws ValueConvertException {
        throw new UnsupportedOperationException();
    }

    public void setValue(boolean value) {
        throw new UnsupportedOperationException();
    }

    public void setValue(Boolean value) 
    {
        throw new UnsupportedOperationException();
    }

    
    public void setValue(byte value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(short value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(int value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(long value) 
    {
        throw new UnsupportedOperationException();
    }

    
    public void setValue(Byte value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(Short value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(Integer value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(Long value) 
    {
        throw new UnsupportedOperationException();
    }

    
    public void setValue(float value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(double value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(Float value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(Double value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(BigInteger value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(BigDecimal value) 
    {
        throw new UnsupportedOperationException();
    }

    
    public void setValue(char value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(Character value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(String value) 
    {
        throw new UnsupportedOperationException();
    }
    
    public void setValue(Calendar value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(Date value) 
    {
        throw new UnsupportedOperationException();
    }

    public void setValue(byte[] value) {
        throw new UnsupportedOperationException();
    }

    public void setValue(Value value) 
    {
        throw new UnsupportedOperationException();
    }

    /**
     * assign fails before any conversion is tried, so no ValueConvertException ever comes from
     * here.
     */
    public void assign(Value value) throws ValueConvertException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The Object setter and setNull are blocked the same way as the typed setters.
     */
    public void setValue(Object value) {
    	throw new UnsupportedOperationException();
    }
    
    public void setNull() {
    	throw new UnsupportedOperationException();
    }
    
    

    /**
     * Serialization writes a new plain Value instead. After deserialization the object's setters
     * work, and a null constant read back is a different object from the shared NULL_* instance,
     * so identity comparison against it fails.
     */
    private Object writeReplace() throws ObjectStreamException
    {
        return new Value(this);
    }

}

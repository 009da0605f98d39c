/*
 * Wraps Value so that most reads and writes run while holding this object's monitor, letting
 * several threads share one value. Each override is synchronized and then delegates to the Value
 * implementation. On serialization, writeReplace puts a plain Value in the stream instead. equals
 * takes the two objects' monitors one after another rather than nested.
 */
package com.pelvonia.asteria.value;

import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * @brief Thread-safe한 Value
 * @ingroup Value
 *
 */
public class SynchronizedValue extends Value
{
    /**
     * Initializes from v through the Value constructor that takes a Value.
     */
    public SynchronizedValue(Value v)
    {
        super(v);
    }
    
    @Override
    public synchronized void setValue(Type type, String str) throws ValueConvertException
    {
        super.setValue(type, str);
    }
    
    @Override
    public synchronized void setValue(Boolean v)
    {
        super.setValue(v);
    }
    
    @Override
    public synchronized void setValue(Long v)
    {
        super.setValue(v);
    }
    
    @Override
    public synchronized void setValue(Double v)
    {
        super.setValue(v);
    }
    
    @Override
    public synchronized void setValue(BigDecimal v)
    {
        super.setValue(v);
    }
    
    @Override
    public synchronized void setValue(String v)
    {
        super.setValue(v);
    }
    
    @Override
    public synchronized void setValue(Date v)
    {
        super.setValue(v);
    }
    
    @Override
    public synchronized void setValue(byte[] v)
    {
        super.setValue(v);
    }
    
    @Override
    public synchronized void setValue(Value v)
    {
        super.setValue(v);
    }
    
    /**
     * Only this object's monitor is held; v is passed to the superclass without taking v's lock
     * here.
     */
    @Override
    public synchronized void assign(Value v) throws ValueConvertException
    {
        super.assign(v);
    }
    
    @Override
    public synchronized void setValue(Object v)
    {
        super.setValue(v);
    }
    
    @Override
    public synchronized boolean booleanValue()
    {
        return super.booleanValue();
    }
    
    @Override
    public synchronized long longValue()
    {
        return super.longValue();
    }
    
    @Override
    public synchronized double doubleValue()
    {
        return super.doubleValue();
    }
    
    @Override
    public synchronized BigDecimal decimalValue()
    {
        return super.decimalValue();
    }
    
    @Override
    public synchronized Date dateValue()
    {
        return super.dateValue();
    }
    
    @Override
    public synchronized String strValue()
    {
        return super.strValue();
    }
    
    @Override
    public synchronized byte[] byteValue(String charsetName)
    {
        return super.byteValue(charsetName);
    }
    
    @Override
    public synchronized Object toType(Type type)
    {
        return super.toType(type);
    }
    
    @Override
    public synchronized void setNull()
    {
        super.setNull();
    }
    
    @Override
    public synchronized boolean isNull()
    {
        return super.isNull();
    }
    
    @Override
    public synchronized Object getImmutableValueObject()
    {
        return super.getImmutableValueObject();
    }
    
    @Override
    public synchronized com.pelvonia.asteria.util.value.ImmutableValue.ImmutableValueType getImmutableValueType()
    {
        return super.getImmutableValueType();
    }
    
    @Override
    public synchronized boolean isNumberType()
    {
        return super.isNumberType();
    }
    
    private Object writeReplace() throws ObjectStreamException
    {
        // Java serialization calls this hook and writes the returned object instead, so the stream
        // holds a plain Value built from this one, and reading it back yields an unsynchronized
        // Value.
        return new Value(this);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        // Any Value, synchronized or not, can be compared; any other object gives false.
        if (!(obj instanceof Value)) return false;
        Value v = (Value)obj;
        
        // Read the other value under its own lock first, so both locks are never held together
        Type vt;
        Object vv;
        // The type and payload are captured as a snapshot; if v is a SynchronizedValue, its
        // getType and getValue re-enter the monitor already held here, which Java allows.
        synchronized (v)
        {
            vt = v.getType();
            vv = v.getValue();
        }
        
        synchronized (this)
        {
            // Values of different Types are never equal; no conversion between them is attempted.
            if (vt != getType())
                return false;
            
            // A null payload on the other side matches only when this value reports isNull().
            if (vv == null)
                return isNull();
            
            // Byte arrays are compared element by element because array equals tests identity, so
            // {1,2} equals another {1,2}, while a length mismatch or a null array on this side
            // gives false.
            if (getType() == TYPE_BINARY)
            {
                byte[] b1 = (byte[])getValue();
                byte[] b2 = (byte[])vv;
                if (b1 == null || b2 == null || b1.length != b2.length) return false;
                for (int i=0, len=b1.length; i<len; ++i)
                    if (b1[i] != b2[i])
                        return false;
                
                return true;
            }
            else
            {
                // For other types the other value's payload is the receiver of equals, and this
                // value's payload is the argument.
                return vv.equals(getValue());
            }
        }
    }
    
    /**
     * Only this object's monitor is held during the comparison; that is read without taking its
     * lock.
     */
    @Override
    public synchronized int compareTo(Value that)
    {
        return super.compareTo(that);
    }
    
    @Override
    public synchronized Type getType()
    {
        return super.getType();
    }
    
    @Override
    public synchronized Object getValue()
    {
        return super.getValue();
    }
}

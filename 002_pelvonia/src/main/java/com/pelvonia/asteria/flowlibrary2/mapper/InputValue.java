/*
 * Holds a constant Value given at construction; getValue returns it as is, and init and term have
 * nothing to bind or release.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Value;

/**
*Implementation of an constant-value as an input-item.<p>
*/
public class InputValue  extends InputItem{
    
    private Value _value;
    
    
    public InputValue( int type, String name, Value v ){
        super( type, name );
        // Stored as passed, so a null v makes getValue return null.
        _value = v;
    }
    
    public Value getValue()
            throws MapperException{
        
        return _value;
    }
    
    public void init( MapperComponent mapper, ExecuteContext context )
    throws MapperException {
        
    }
    public void term( MapperComponent mapper, ExecuteContext context ){
    }
    
    public Object clone(){
        InputValue ret = (InputValue)super.clone();
        // Builds a new Value from this one, so a clone and its source do not hold the same object.
        ret._value = new Value( _value );
        return ret;
    }
}

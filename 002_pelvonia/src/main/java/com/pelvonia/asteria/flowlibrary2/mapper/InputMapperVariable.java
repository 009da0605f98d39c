/*
 * Supplies a variable owned by the mapper component as an input. The setReset flag decides whether
 * each pass uses the list's own object or a separate Value built from it. In that separate-Value
 * mode, reset rebuilds the Value when the variable no longer equals it.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Value;

/**
*Implementation of an mapper-variable as an input-item.<p>
*/
class InputMapperVariable extends InputMapable
{
    private Value _value;
    private boolean _bReset = false;
    
    public InputMapperVariable( String name ){
        super( 103, name );
    }
    
    public void init( MapperComponent mapper, ExecuteContext context )
        throws MapperException
    {
        // init requires a MapperComponent2; any other mapper fails this cast with
        // ClassCastException.
        MapperComponent2 mapper2 = (MapperComponent2)mapper;
        _list = mapper2.getMapperVariables();
        if( _list.getValue( getName() ) == null ){
            throw new MapperException( 2077, toString() );
        }
    }
    
    public void beginMapping() throws MapperException{
        Value v = _list.getValue( getName() );
        // With reset off, _value is the very object the list returned; with it on, a new Value is
        // built from it.
        _value = _bReset ? new Value( v ) : v;
    }
    
    public void setReset( boolean b ){
        _bReset = b;
    }

    public Value getValue(){
        return _value;
    }

    public void reset(){
        // refresh the copied value if the variable has changed since it was taken
        Value v = _list.getValue( getName() );
        // Does nothing unless reset mode is on, and rebuilds only when the current value differs
        // from the held one.
        if( _bReset ){
            if ( ! v.equals( _value ) ){
                _value = new Value( v );
            }
        }
    }
}

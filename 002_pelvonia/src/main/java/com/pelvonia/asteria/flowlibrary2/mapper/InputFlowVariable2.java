/*
 * Reads a flow variable by its item name, keeping its own list and value fields. init binds and
 * checks the list, beginMapping builds a Value for the pass, getValue returns it, and term clears
 * both fields.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;

/**
*Implementation of a flow-variable as an input-item.<p>
*/

class InputFlowVariable2  extends InputItem{

    private Mapable _list;
    private Value _value;

    public InputFlowVariable2( String name ){
        super( 4, name );
    }

    public void init( MapperComponent mapper, ExecuteContext context )
        throws MapperException
    {
        _list = context.getFlowVariables();
        if( _list.getValue( getName() ) == null ){
            throw new MapperException( 2077, toString() );
        }
    }

    public void term( MapperComponent mapper, ExecuteContext context ){
        _list = null;
        _value = null;
    }
    
    public void beginMapping() throws MapperException{
        // Until this runs after init, getValue returns null.
        _value = new Value( _list.getValue( getName() ) );
    }
    
    public Value getValue(){
        return _value;
    }
}

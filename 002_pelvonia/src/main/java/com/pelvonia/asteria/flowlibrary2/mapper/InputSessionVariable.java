/*
 * Reads a session variable by its item name; init binds the context's session-variable list and
 * throws MapperException when the name has no value, then the inherited getValue reads it live.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

/**
*Implementation of an session-variable as an input-item.<p>
*/
class InputSessionVariable  extends InputMapable{

    public InputSessionVariable( String name ){
        super( 5, name );
    }

    public void init( MapperComponent mapper, ExecuteContext context )
        throws MapperException
    {
        _list = context.getSessionVariables();
        if( _list.getValue( getName() ) == null ){
            throw new MapperException( 2077, toString() );
        }
    }
}

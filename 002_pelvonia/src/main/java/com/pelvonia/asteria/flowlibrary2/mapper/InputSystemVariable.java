/*
 * Reads a system variable by its item name; init binds the context's system-variable list and
 * throws MapperException when the name has no value, then the inherited getValue reads it live.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

/**
*Implementation of an system-variable as an input-item.<p>
*/
class InputSystemVariable extends InputMapable{

    public InputSystemVariable( String name ){
        super( 7, name );
    }

    public void init( MapperComponent mapper, ExecuteContext context )
        throws MapperException
    {
        _list = context.getSystemVariables();
        if( _list.getValue( getName() ) == null ){
            throw new MapperException( 2077, toString() );
        }
    }
}

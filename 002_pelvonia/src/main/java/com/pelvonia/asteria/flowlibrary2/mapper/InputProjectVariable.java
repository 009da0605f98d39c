/*
 * Reads a project variable by its item name; init binds the context's project-variable list and
 * throws MapperException if the name is absent, after which the inherited getValue reads it live.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

/**
*Implementation of an project-variable as an input-item.<p>
*/
class InputProjectVariable extends InputMapable{

    public InputProjectVariable( String name ){
        super( 6, name );
    }

    public void init( MapperComponent mapper, ExecuteContext context )
        throws MapperException
    {
        _list = context.getProjectVariables();
        if( _list.getValue( getName() ) == null ){
            throw new MapperException( 2077, toString() );
        }
    }
}

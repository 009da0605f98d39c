/*
 * Reads a flow variable by its item name through the inherited live lookup; init binds the
 * context's flow-variable list and fails with MapperException when the name has no value there.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

/**
*Implementation of a flow-variable as an input-item.<p>
*/

class InputFlowVariable  extends InputMapable{

    public InputFlowVariable( String name ){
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
}

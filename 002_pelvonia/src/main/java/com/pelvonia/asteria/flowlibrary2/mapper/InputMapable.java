/*
 * Base for input items whose value sits in a Mapable. Subclasses set _list in init, getValue looks
 * the item name up there on every call, and term drops the reference.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;

/**
*Abstract implementation of an input-item which have mapable as a value-holder.<p>
*/
abstract class InputMapable  extends InputItem{

    protected Mapable _list;
    
    public InputMapable( int type, String name ){
        super( type, name );
    }

    public void term( MapperComponent mapper, ExecuteContext context ){
        _list = null;
    }
    
    public Value getValue(){
        // Requires init to have set _list; before init or after term this throws
        // NullPointerException.
        return _list.getValue( getName() );
    }
}

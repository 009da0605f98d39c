/*
 * Supplies the mapper's current record index as an integer input. init keeps the mapper, each
 * getValue writes getRecordIndex into one reused Value, and term drops the mapper again.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Value;

/**
*Implementation of a record-no as an input-item.<p>
*/
class InputRecordNo extends InputItem{

    private MapperComponent _mapper = null;
    private Value _value = new Value( Value.TYPE_INTEGER );

    public InputRecordNo( int type, String name ){
        super( type, name );
    }

    public void init( MapperComponent mapper, ExecuteContext context )
        throws MapperException
    {
        _mapper = mapper;
    }

    public void term( MapperComponent mapper, ExecuteContext context ){
        _mapper = null;
    }
    
    public Value getValue()
            throws MapperException{

        // Before init or after term _mapper is null, so this throws NullPointerException.
        _value.setValue( _mapper.getRecordIndex() );
        return _value;
    }
    
    public Object clone(){
        InputRecordNo ret = (InputRecordNo)super.clone();
        // Each clone gets its own Value, so clones never overwrite each other's results.
        ret._value = new Value( Value.TYPE_INTEGER );
        return ret;
    }
}

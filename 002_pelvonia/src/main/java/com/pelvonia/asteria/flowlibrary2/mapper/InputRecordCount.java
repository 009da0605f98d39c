/*
 * Supplies, as an integer input, the number of records in the stream on one connector of another
 * component. The component, state and connector names must be set before init, which asks the
 * mapper for that connector. Each getValue call reads the connector's current stream and writes
 * the count into one reused Value.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Value;

/**
*Implementation of a record-count as an input-item.<p>
*/
class InputRecordCount  extends InputItem implements ComponentMapping {

    private String _componentName;
    private String _state;
    private String _conName;

    private OutputConnector _connector = null;
    /**
     * Reused across calls, so a caller holding an earlier result sees it overwritten by the next
     * getValue.
     */
    private Value _value = new Value( Value.TYPE_INTEGER );

    public InputRecordCount( String name ){
        super( 102, name );
    }

    public void setComponentName( String name ){
        _componentName = name;
    }
    
    public String getComponentName(){
        return _componentName;
    }

    public void setStateName( String state ){
        _state = state;
    }
    
    public String getStateName(){
        return _state;
    }

    public void setConnectorName( String conName ){
        _conName = conName;
    }
    
    public String getConnectorName(){
        return _conName;
    }
    
    public void init( MapperComponent mapper, ExecuteContext context )
        throws MapperException
    {
        // A null state or connector name is passed through as is; how the mapper resolves it is up
        // to the mapper.
        _connector = mapper.getInputComponentConnector(
            _componentName, _state, _conName );
    }
    
    public void term( MapperComponent mapper, ExecuteContext context ){
        _connector = null;
    }

    public Value getValue()
            throws MapperException{

        StreamDataObject stream = _connector.getStream();
        int cnt = 0;
        try{
            // A connector with no stream yet counts as zero records; a StreamException from
            // counting is rethrown wrapped in a MapperException.
            cnt = (stream == null) ? 0 : stream.getRecordCount();
            _value.setValue( cnt );
        }catch( StreamException e ){
            throw new MapperException( e );
        }
        return _value;
    }

    public String toString(){
        // For example, component "Reader", state "ok", connector "out" and name "count" give
        // "Reader.ok(out)/count(" followed by the type text and ")"; a null state or connector
        // drops its part.
        StringBuilder buf = new StringBuilder();
        buf.append( getComponentName() );
        if( _state != null ){
            buf.append( "." ).append( _state );
        }
        if( _conName != null ){
            buf.append( "(" ).append( _conName ).append( ")" );
        }
        buf.append( '/' ).append( getName() ).append( '(' ).append( typeToString( getType() ) ).append( ')' );
        return buf.toString();
    }
    
    public Object clone(){
        InputRecordCount ret = (InputRecordCount)super.clone();
        // The clone needs its own result object, since getValue overwrites it in place.
        ret._value = new Value( Value.TYPE_INTEGER );
        return ret;
    }
}

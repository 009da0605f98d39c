/*
 * Base class for components with one entrance, a single "default" exit and a registered Exception
 * property. Subclasses read from the input connector and either forward its stream unchanged with
 * passStream or publish a new stream with setOutputStream, which can first apply the output
 * factory's properties.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.DeveloperException;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

public abstract class SimpleComponent extends Component {

    /**
     * A single shared array that getStateArray returns to every caller.
     */
    private static final String[] STATE_ARRAY = new String[] {"default"};
    
    private ComponentEntrance _entrance;
    private ComponentExit _exit;
    private ExceptionProperty _exception;
    
    public SimpleComponent(){
        this(1023, 1023);
    }
    
    public SimpleComponent(int inputTypes, int outputTypes){
        _entrance = new ComponentEntrance(this);
        _exit = new ComponentExit(this);
        _exception = new ExceptionProperty("Exception");
        
        _entrance.getDefaultConnector().setAcceptType(inputTypes);
        _exit.getDefaultConnector().setAcceptType(outputTypes);
        registerProperty(_exception);
    }
    
    @Override
    public ComponentEntrance getComponentEntrance() {
        return _entrance;
    }
    
    @Override
    public ComponentExit getComponentExit(String state) {
        if("default".equals(state)){
            return _exit;
        }else{
            // Any state other than "default", including null, gives null.
            return null;
        }
    }
    
    @Override
    public String[] getStateArray() {
        return STATE_ARRAY;
    }
    
    protected InputConnector getInputConnector(){
        return _entrance.getDefaultConnector();
    }
    
    protected OutputConnector getOutputConnector(){
        return _exit.getDefaultConnector();
    }
    
    protected void passStream() throws StreamException{
        passStreamAndReturn();
    }
    
    protected StreamDataObject passStreamAndReturn() throws StreamException{
        InputConnector in = getInputConnector();
        // Forwarding is allowed only when the input's accept link count is exactly 1; any other
        // setting raises DeveloperException 4004.
        if(in.getAcceptLinkCount() != 1){
            throw new DeveloperException(4004);
        }
        // The expand-container flag is turned off only for the read and restored in finally, even
        // if getStream or setStream throws.
        boolean b = in.isExpandContainer();
        try{
            in.setExpandContainer(false);
            StreamDataObject stream = in.getStream();
            getOutputConnector().setStream(stream);
            return stream;
        }finally{
            in.setExpandContainer(b);
        }
    }
    
    protected void setOutputStream(StreamDataObject stream) throws StreamException{
        setOutputStream(stream, true);
    }
    
    /**
     * When isSetProperties is true and the exit connector has a stream factory, the factory sets
     * its properties on the stream before it is handed to the connector.
     */
    protected void setOutputStream(StreamDataObject stream, boolean isSetProperties) throws StreamException{
        OutputConnector con = _exit.getDefaultConnector();
        if(isSetProperties){
            StreamFactory factory = con.getStreamFactory();
            if(factory != null){
                factory.setProperties(stream);
            }
        }
        con.setStream(stream);
    }
}

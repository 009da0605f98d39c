/*
 * Base for user-written Java logic driven by a JavaClassComponent: init binds the component, after
 * which property, input-stream and stream-factory calls delegate to it, and a subclass's execute
 * may store an output stream that package code reads back.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;

public abstract class UserJavaClass{

    private JavaClassComponent _component = null;
    private StreamDataObject _stream = null;
    
    /**
     * Must run before any delegating method, since _component starts null.
     */
    void init(JavaClassComponent c){
        _component = c;
    }
    
    public CategoryProperty getUserProperty(){
        return _component.getUserProperty();
    }
    
    public Value getProperty(String name){
        return getUserProperty().getValue(name);
    }
    
    /**
     * Sets the value of an existing user property; unknown names are ignored.
     */
    public void setProperty(String name,Value value){
        // The existing Value is changed in place rather than replaced, so a null lookup means
        // there is nothing to update.
        Value v2 = getProperty(name);
        if(v2!=null)
            v2.setValue(value);
    }
    
    public boolean isStreamPassThrough(){
        return _component.isStreamPassThrough();
    }
    
    public StreamDataObject getInputStream()throws StreamException{
        return _component.getInputStream();
    }
    
    public StreamFactory getStreamFactory(){
        return _component.getStreamFactory();
    }
    
    /**
     * Package-private, so only code in this package reads the result; it stays null if the
     * subclass never sets one.
     */
    StreamDataObject getOutputStream(){
        return _stream;
    }
    
    public void setOutputStream(StreamDataObject stream){
        _stream = stream;
    }
    
    public abstract void execute(ExecuteContext context)throws FlowException;
}

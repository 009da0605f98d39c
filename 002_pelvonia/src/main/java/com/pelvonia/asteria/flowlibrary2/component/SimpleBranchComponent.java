/*
 * Base class for components with one input, a default exit and a branch exit, each accepting its
 * own stream types. Subclasses choose the route by calling setOutputStream with a takeBranch flag,
 * which sets the state. The current state then picks which exit's default connector receives the
 * stream, and getState reports that state.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

public abstract class SimpleBranchComponent extends Component{
    
    //1つ入力1つ出力１つ分岐出力のコンポーネント
    
    private ComponentEntrance entrance;
    private ComponentExit defaultExit;
    private ComponentExit branchExit;
    /**
     * Holds either "default" or "branch". It starts at default, changes only through
     * setTakeBranch, and keeps its value until the next takeBranch call.
     */
    private String state;
    private ExceptionProperty exceptionProp;
    
    //分岐のステート
    protected static final String STATE_BRANCH = "branch";
    
    public SimpleBranchComponent(int inputTypes, int defaultExitTypes, int branchExitTypes){
        entrance = new ComponentEntrance(this);
        // The input connector is limited to an accept link count of 1.
        entrance.getDefaultConnector().setAcceptLinkCount(1);
        entrance.getDefaultConnector().setAcceptType(inputTypes);
        defaultExit = new ComponentExit(this);
        defaultExit.getDefaultConnector().setAcceptType(defaultExitTypes);
        branchExit = new ComponentExit(this);
        branchExit.getDefaultConnector().setAcceptType(branchExitTypes);
        // Registered under the name Exception, the same way SimpleComponent does it.
        exceptionProp = new ExceptionProperty("Exception");
        registerProperty(exceptionProp);
        state = "default";
    }
    
    @Override
    public ComponentEntrance getComponentEntrance() {
        return entrance;
    }
    
    @Override
    public ComponentExit getComponentExit(String state) {
        if("default".equals(state)){
            return defaultExit;
        }else if(STATE_BRANCH.equals(state)){
            return branchExit;
        }else{
            // Any other state, including null, gives null; calling equals on the constant avoids a
            // null pointer.
            return null;
        }
    }
    
    @Override
    public String[] getStateArray() {
        return new String[]{"default", STATE_BRANCH};
    }
    
    @Override
    public String getState() {
        return state;
    }
    
    private void setTakeBranch(boolean takeBranch){
        if(takeBranch){
            state = STATE_BRANCH;
        }else{
            state = "default";
        }
    }
    
    protected void setOutputStream(boolean takeBranch, StreamDataObject stream) throws StreamException{
        // The state must be set before the overload runs, because that overload chooses the
        // connector from the current state.
        setTakeBranch(takeBranch);
        setOutputStream(stream);
    }
    
    protected void setOutputStream(StreamDataObject stream) throws StreamException{
        setOutputStream(stream, true);
    }
    
    /**
     * When isSetProperties is true and the chosen connector has a stream factory, the factory
     * applies its properties to the stream before the stream is set; with false the stream is set
     * unchanged.
     */
    protected void setOutputStream(StreamDataObject stream, boolean isSetProperties) throws StreamException{
        OutputConnector con;
        con = null;
        // The overloads without takeBranch reuse whatever state was last set, which is default at
        // first.
        if(STATE_BRANCH.equals(state)){
            con = branchExit.getDefaultConnector();
        }else if("default".equals(state)){
            con = defaultExit.getDefaultConnector();
        }
        if(isSetProperties){
            StreamFactory factory = con.getStreamFactory();
            if(factory != null){
                factory.setProperties(stream);
            }
        }
        con.setStream(stream);
    }
    
    protected InputConnector getInputConnector(){
        return entrance.getDefaultConnector();
    }
    
    protected OutputConnector getDefaultOutputConnector(){
        return defaultExit.getDefaultConnector();
    }
    
    protected OutputConnector getBranchOutputConnector(){
        return branchExit.getDefaultConnector();
    }
}

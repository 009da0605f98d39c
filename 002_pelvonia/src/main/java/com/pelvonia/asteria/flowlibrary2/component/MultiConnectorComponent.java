/*
 * Extends the one-entrance, one-exit component so that the number of input and output connectors
 * comes from the InputCount and OutputCount properties. Connector 0 is the default connector, and
 * the extra ones are sub-connectors named by their one-based index as strings ("2", "3", …).
 * Sub-connectors are added from the flow XML in preCompile, lazily by getComponentExit before
 * setup, or for inputs by clone. The _bSetuped flag ends the lazy output padding once compile or
 * clone has run.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class MultiConnectorComponent extends SimpleComponent{
    public static final String PROP_INPUTCOUNT = "InputCount";
    public static final String PROP_OUTPUTCOUNT = "OutputCount";
    
    /**
     * Stream type flags given to every extra connector that the create methods build.
     */
    private int _addStreamType;
    /**
     * Stays false until preCompile or clone finishes; while it is false, getComponentExit pads
     * missing output sub-connectors from OutputCount.
     */
    private boolean _bSetuped = false;
    
    /**
     * Each flag registers its count property with default 1, which means only the default
     * connector; the counts are applied later, not here.
     */
    public MultiConnectorComponent(boolean bInput, boolean bOutput, int addStreamType) {
        _addStreamType = addStreamType;
        if(bInput){
            IntegerProperty prop = new IntegerProperty(PROP_INPUTCOUNT, false, false, 1L);
            registerProperty(prop);
        }
        if(bOutput){
            IntegerProperty prop = new IntegerProperty(PROP_OUTPUTCOUNT, false, false, 1L);
            registerProperty(prop);
        }
    }

    @Override
    protected ComponentCompiler getCompiler() {
        return new Compiler();
    }
    
    protected class Compiler extends ComponentCompiler{
        public Compiler(){
            super(MultiConnectorComponent.this);
        }
        
        @Override
        public void preCompile(Element el) {
            super.preCompile(el);
            // Only direct children of the component element are scanned, and only Property
            // elements named InputCount or OutputCount have any effect.
            Node node = el.getFirstChild();
            while(node != null){
                if(isFlowNode(node, "Property")){
                    Element el_prop = (Element)node;
                    String name = el_prop.getAttribute("name");
                    if(MultiConnectorComponent.PROP_INPUTCOUNT.equals(name)){
                        processConnectorCount(el_prop, true);
                    }else if(MultiConnectorComponent.PROP_OUTPUTCOUNT.equals(name)){
                        processConnectorCount(el_prop, false);
                    }
                }
                node = node.getNextSibling();
            }
            // Set after every property is processed, so later getComponentExit calls return the
            // exit without padding.
            _bSetuped = true;
        }
    }
    
    protected InputConnector createInputConnector(){
        return new InputConnector(_addStreamType, true);
    }
    
    protected OutputConnector createOutputConnector(){
        return new OutputConnector(_addStreamType, true);
    }
    
    public int getInputConnectorCount(){
        return getComponentEntrance().getConnectorCount();
    }
    
    public InputConnector getInputConnector(int idx){
        ComponentEntrance entrance = getComponentEntrance();
        if(idx == 0){
            return entrance.getDefaultConnector();
        }
        // The index is zero-based but the names are one-based, so idx 1 maps to sub-connector "2"
        // and idx 2 to "3".
        String name = Integer.toString(idx + 1);
        return entrance.getSubConnector(name);
    }
    
    public int getOutputConnectorCount(){
        // Calls super directly to bypass the padding in this class's override.
        ComponentExit exit = super.getComponentExit("default");
        return exit.getConnectorCount();
    }
    
    public OutputConnector getOutputConnector(int idx){
        ComponentExit exit = super.getComponentExit("default");
        if(idx == 0){
            return exit.getDefaultConnector();
        }
        String name = Integer.toString(idx + 1);
        return exit.getSubConnector(name);
    }
    
    /**
     * Reads the property's text. A missing value, a non-numeric value or a count of 1 or below
     * leaves the connectors as they are. For a count of 3, the loop adds sub-connectors "2" and
     * "3" to the entrance or to the default exit.
     */
    protected void processConnectorCount(Element el_prop, boolean isInput){
        String strValue = DOMUtil.getChildText(el_prop);
        if(strValue == null){
            return;
        }
        int cnt = 0;
        try{
            cnt = Integer.parseInt(strValue);
            if(cnt <= 1){
                return;
            }
        }catch(NumberFormatException e){
            return;
        }
        if(isInput){
            ComponentEntrance entrance = getComponentEntrance();
            for(int i = 1; i < cnt; i++){
                InputConnector con = createInputConnector();
                entrance.addSubConnector(Integer.toString(i + 1), con);
            }
        }else{
            ComponentExit exit = getComponentExit("default");
            for(int i = 1; i < cnt; i++){
                OutputConnector con = createOutputConnector();
                exit.addSubConnector(Integer.toString(i + 1), con);
            }
        }
    }

    @Override
    public ComponentExit getComponentExit(String state) {
        ComponentExit exit = super.getComponentExit(state);
        // After setup the exit is returned as is and the property is not consulted.
        if(_bSetuped){
            return exit;
        }
        // A component built with bOutput false never registered this property, so the null check
        // returns the exit unpadded.
        IntegerProperty prop = (IntegerProperty)getProperty(PROP_OUTPUTCOUNT);
        if(prop == null){
            return exit;
        }
        // Adds only names that are missing, so repeated calls create nothing twice. For example,
        // OutputCount 3 ensures that "2" and "3" exist.
        for(int i = 1; i < prop.intValue(); i++){
            String recName = Integer.toString(i + 1);
            if(exit.getSubConnector(recName) == null){
                exit.addSubConnector(recName, createOutputConnector());
            }
        }
        return exit;
    }
    
    @Override
    public Object clone() {
        //入力数プロパティに合わせてサブコネクタを補う
        MultiConnectorComponent ret = (MultiConnectorComponent)super.clone();
        // Works on the copy. Input sub-connectors are filled from the copy's own InputCount, and
        // each connector is built by the copy's createInputConnector.
        IntegerProperty prop = (IntegerProperty)ret.getProperty(PROP_INPUTCOUNT);
        if(prop != null){
            ComponentEntrance entrance = ret.getComponentEntrance();
            for(int i = 1; i < prop.intValue(); i++){
                String recName = Integer.toString(i + 1);
                if(entrance.getSubConnector(recName) == null){
                    entrance.addSubConnector(recName, ret.createInputConnector());
                }
            }
        }
        // Marks the copy as set up, so getComponentExit on it no longer pads output
        // sub-connectors.
        ret._bSetuped = true;
        return ret;
    }
}

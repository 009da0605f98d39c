/*
 * Tells XGrep which flow-file elements may hold a subflow reference: the Property named Exception
 * directly under Project/Flow, and any Property of a Component whose definition declares that
 * property as a SubFlowProperty. A Component element is seen before its child properties, so the
 * instance looked up at the Component element is kept in a field and consulted for the children.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.xgrep.PathInfo;
import com.pelvonia.xgrep.TargetHandler;

import org.xml.sax.Attributes;

/**
 *
 * <p>Title: SubFlowSearchHandler</p>
 *
  */
public class SubFlowSearchHandler implements TargetHandler {

    /**
     * Project/Flow/Property and Project/Flow/Component in the flowengine namespace, built once per
     * handler.
     */
    private final PathInfo FLOW_PROPERTY_PATH;
    private final PathInfo COMPONENT_PATH;

    /**
     * Definition for the Component element most recently entered; it is replaced at each new
     * Component, and a null from the manager makes the following properties be skipped.
     */
    private Component _component=null;

    protected SubFlowSearchHandler() {
        FLOW_PROPERTY_PATH = new PathInfo();
        FLOW_PROPERTY_PATH.addElement("http://www.pelvonia.com/asteria/flowengine","Project");
        FLOW_PROPERTY_PATH.addElement("http://www.pelvonia.com/asteria/flowengine","Flow");
        FLOW_PROPERTY_PATH.addElement("http://www.pelvonia.com/asteria/flowengine","Property");

        COMPONENT_PATH = new PathInfo();
        COMPONENT_PATH.addElement("http://www.pelvonia.com/asteria/flowengine","Project");
        COMPONENT_PATH.addElement("http://www.pelvonia.com/asteria/flowengine","Flow");
        COMPONENT_PATH.addElement("http://www.pelvonia.com/asteria/flowengine","Component");
    }

    /* (非 Javadoc)
     * @see com.pelvonia.xgrep.TargetHandler#isTargetElement(com.pelvonia.xgrep.PathInfo, org.xml.sax.Attributes)
     */
    @Override
    public int isTargetElement(PathInfo path, Attributes atts) {
        if(path.equals(FLOW_PROPERTY_PATH,false)){
            if("Exception".equals(atts.getValue(SearchEngine.A_NAME))){
                return 1; //要素検索
            }
        }
        else if(path.startsWith(COMPONENT_PATH,false)){
            // At exactly the Component depth, the type attribute is stored on the path element and
            // resolved through the component manager; one level deeper, only Property elements are
            // checked against that definition.
            if(path.getElementCount()==COMPONENT_PATH.getElementCount()){
                String type=atts.getValue(SearchEngine.A_TYPE);
                path.getLastElement().setParam(type);
                _component=FlowEngine.getComponentManager().getComponentInstance(type);
            }
            else if(_component!=null &&
                path.getElementCount()==(COMPONENT_PATH.getElementCount()+1) &&
                path.getLastElement().getLocalName().equals("Property")){
                Property prop=_component.getProperty(atts.getValue(SearchEngine.A_NAME));
                if(prop instanceof SubFlowProperty){
                    return 1; //要素検索
                }
            }
        }


        // Every other element returns 2, so the search continues into its children.
        return 2; //下位検索
    }

    /* (非 Javadoc)
     * @see com.pelvonia.xgrep.TargetHandler#isTargetAttribute(com.pelvonia.xgrep.PathInfo, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isTargetAttribute(PathInfo path, String nsuri, String localname) {
        // No attribute value is ever matched; only element content counts.
        return false;
    }

}

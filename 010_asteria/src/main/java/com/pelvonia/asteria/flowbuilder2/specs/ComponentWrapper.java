/*
 * Extends the object wrapper with component-specific views: names of components linked on the
 * input or output side, wrappers for editable stream definitions, mapper and log item checks, and
 * area coordinates computed by BaseUtil at zero offset.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComponentWrapper extends BaseObjectWrapper{

    public ComponentWrapper(Component c, String id){
        super(c,id);
    }

    public List getInputComponentNames(){
        return getComponentNames(true);
    }

    public List getOutputComponentNames(){
        return getComponentNames(false);
    }

    /**
     * On input connectors, each link's start connector owner is the component on the other end; on
     * output connectors, it is the end connector owner. One name is added per link, so a component
     * linked twice appears twice.
     */
    private List getComponentNames(boolean bInput){
        Component c = (Component)getWrappedObject();
        List list = new ArrayList();

        Iterator it = c.getConnectors();
        while (it.hasNext()){
            Connector con = (Connector)it.next();

            if (con.isInputConnector()==bInput){
                for (int i = 0; i < con.getLinkCount(); i++){
                    Link link = con.getLink(i);

                    Connector con2 = bInput ? link.getStartConnector() : link.getEndConnector();

                    list.add(con2.getOwnerObject().getName());
                }
            }
        }

        return list;
    }

    /**
     * Only streams reported as editable are wrapped, in the order of getStreamDefinitionNames.
     */
    public List getStreamDefinitions(){
        Component c = (Component)getWrappedObject();
        List list = new ArrayList();

        String[] names = c.getStreamDefinitionNames();
        for (int i =0; i < names.length; i++){
            if (c.isStreamEditable(names[i])){
                StreamDefinition sd = c.getStreamDefinition(names[i]);
                list.add(new StreamWrapper(sd));
            }
        }

        return list;
    }

    /**
     * A component counts as a mapper when it holds any attribute under Mappings.KEY, whatever its
     * value.
     */
    public boolean isMapper(){
        Component c = (Component)getWrappedObject();
        return c.getAttribute(Mappings.KEY)!=null;
    }

    public boolean hasLogItem(){
        Component c = (Component)getWrappedObject();
        return c.getLogItem()!=null;
    }

    public LogItem getLogItem(){
        Component c = (Component)getWrappedObject();
        return c.getLogItem();
    }

    public String getAreaCoords(){
        Component c = (Component)getWrappedObject();
        return BaseUtil.getAreaCoords(c, 0, 0);
    }

}

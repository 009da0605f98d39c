/*
 * Wraps a BaseObject together with the specification ID assigned to it. It supplies the display
 * name, icon and description, plus filtered property lists for output.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.gui.property.Property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseObjectWrapper{

    private BaseObject _object;
    private String _id;// 스페시파이케이션에서 사용됨.


    public BaseObjectWrapper(BaseObject obj, String id){
        _object = obj;
        _id = id;
    }

    public String getId(){
        return _id;
    }

    public String getName(){
        return _object.getName();
    }

    /**
     * Prefers the metadata display name and falls back to the object's own object name only when
     * no metadata is attached.
     */
    public String getObjectName(){
        BaseObjectMetaData meta = _object.getMetaData();
        return (meta!=null) ?  meta.getDisplayName() : _object.getObjectName();
    }

    public BaseObject getWrappedObject(){
        return _object;
    }

    /**
     * Without metadata there is no default icon, so an empty file name is returned instead of
     * null.
     */
    public String getIconFileName(){
        BaseObjectMetaData  meta = _object.getMetaData();
        return (meta!=null) ? meta.getDefaultIcon() : "";
    }

    public String getDescription(){
        return Util.getDescription(_object.getDescription());
    }

    /**
     * Collects the object's properties (getProperties called with false) and drops those of type
     * password and those not visible, so neither appears in the returned list.
     */
    public List getProperties(){
        ArrayList list = new ArrayList();
        Iterator it = _object.getProperties(false);
        while (it.hasNext()){
            Property prop = (Property)it.next();
            if (prop.getType().equals("password")) continue;
            if (!prop.isVisible()) continue;

            list.add(prop);
        }

        return list;
    }

    /**
     * Copies every additional property from the iterator, in iteration order, without filtering.
     */
    public List getAdditionalProperties(){
        ArrayList list = new ArrayList();
        Iterator it = _object.getAdditionalProperties();
        while (it.hasNext()) list.add(it.next());

        return list;
    }

}

/*
 * Base for wrappers around a BaseHolder that carry a specification ID and a list of child object
 * wrappers. Subclasses fill that list, and getObjectId searches it by name.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseHolderWrapper {

    private BaseHolder _holder;
    private String _id;// 스페시파이케이션에서 사용됨.

    protected List _objectList = new ArrayList(); // sub object 를 관리하기 위한 리스트.

    public BaseHolderWrapper(BaseHolder holder, String id){
        _holder = holder;
        _id = id;
    }

    public BaseHolder getWrappedObject(){
        return _holder;
    }

    public String getId(){
        return _id;
    }

    public String getName(){
        return _holder.getName();
    }

    public List getProperties(){
        return Util.getProperties(_holder);
    }

    public String getDescription(){
        return Util.getDescription(_holder.getDescription());
    }

    /**
     * Scans _objectList in order and returns the ID of the first wrapper whose name matches, or
     * null when none does. Every element must be a BaseObjectWrapper or the cast fails.
     */
    public String getObjectId(String name){
        for (int i = 0; i < _objectList.size(); i++){
            BaseObjectWrapper w = (BaseObjectWrapper)_objectList.get(i);
            if (w.getName().equals(name)) return w.getId();
        }

        return null;
    }


}

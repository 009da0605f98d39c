/*
 * Base wrapper that exposes a Binder's name, file path, description and properties, with a
 * protected list left for subclasses to fill.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;

import java.util.ArrayList;
import java.util.List;

public abstract class BinderWrapper{

    protected List _list = new ArrayList();
    private Binder _binder;

    public BinderWrapper(Binder binder){
        _binder = binder;
    }

    public String getName(){
        return _binder.getName();
    }

    public String getFilePath(){
        return _binder.getFilePath();
    }

    public String getDescription(){
        return Util.getDescription(_binder.getDescription());
    }

    public List getProperties(){
        return Util.getProperties(_binder);
    }

}

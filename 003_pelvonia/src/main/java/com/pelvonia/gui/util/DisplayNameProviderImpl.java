/*
 * Keeps two maps, object to name and name to object, which add and remove update together. Lookups
 * fall back to defaults when no mapping exists.
 */
package com.pelvonia.gui.util;

import java.util.HashMap;

public class DisplayNameProviderImpl implements DisplayNameProvider, Cloneable {
    private HashMap dis2obj = new HashMap();
    private HashMap obj2dis = new HashMap();
    
    public void add(Object obj, String displayName) {
        dis2obj.put(displayName, obj);
        obj2dis.put(obj, displayName);
    }
    
    public void remove(Object obj) {
        Object dis = obj2dis.remove(obj);
        if (dis != null) {
            dis2obj.remove(dis);
        }
    }

    /**
     * An unmapped object is shown through its toString(), and null maps to null.
     */
    public String getDisplayName(Object obj) {
        String ret = (String)obj2dis.get(obj);
        if (ret == null) {
            return obj == null ? null : obj.toString();
        }
        return ret;
    }

    /**
     * An unmapped name is returned as the object itself, so plain strings pass through unchanged.
     */
    public Object getRealObject(String displayName) {
        Object ret = dis2obj.get(displayName);
        return ret == null ? displayName : ret;
    }

    /**
     * Copies both maps so that changes to the clone's mappings do not affect the original.
     * HashMap.clone is shallow, so the keys and values themselves are shared.
     */
    public Object clone() {
        try {
            DisplayNameProviderImpl ret = (DisplayNameProviderImpl)super.clone();
            ret.dis2obj = (HashMap)dis2obj.clone();
            ret.obj2dis = (HashMap)obj2dis.clone();
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }
}

/*
 * Lets several selected links be edited together as one property set. A MultiplePropertyHolder
 * spans the list under the link system category and leaves out Name, so each link keeps its own
 * name, and the selection counts as read-only when it or any member is.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.gui.property.MultiplePropertyHolder;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.inspector.AbstractPropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.ArrayList;
import java.util.List;

public class LinkMultiSelection extends AbstractPropertyEditable {
    
    private List _list;
    private PropertyHolder _holder;
    
    /**
     * Keeps the given list itself, so later changes to it affect isReadOnly.
     */
    public LinkMultiSelection(List list) {
        _list = list;
        
        List ignoreNames = new ArrayList();
        ignoreNames.add("Name");
        
        _holder = new MultiplePropertyHolder(list, Link.CATEGORY_SYSTEM, ignoreNames);
    }
    
    public String getName() {
        return "Link MultiSelection";
    }

    /**
     * An empty list is read-only only if the base class says so.
     */
    public boolean isReadOnly() {
        if(super.isReadOnly()) {
            return true;
        }
        
        int len = _list.size();
        for(int i=0; i<len; i++) {
            PropertyEditable pe = (PropertyEditable) _list.get(i);
            if(pe.isReadOnly()) {
                return true;
            }
        }
        
        return false;
    }

    public String[] getCategoryNames() {
        String[] ret = new String[] {
            Link.CATEGORY_SYSTEM
        };
        
        return ret;
    }

    public PropertyHolder getPropertyHolder(String name) {
        return _holder;
    }

    public String getDisplayCategoryName(String name) {
        return "";
    }
}

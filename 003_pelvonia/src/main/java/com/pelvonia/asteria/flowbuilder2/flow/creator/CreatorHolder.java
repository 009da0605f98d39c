/*
 * Groups FlowCreators under a display name, keeping them in the order they were added, and gathers
 * the categories they declare.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import java.util.ArrayList;
import java.util.List;

public class CreatorHolder {

    public static final String DEFAULT_HOLDER = "Default";

    private String _name = null ;
    /**
     * Stays null until the first addCreator, so getCreators returns null, not an empty array, for
     * an empty holder.
     */
    private FlowCreator[] _creators = null ;

    public CreatorHolder(String name) {
        _name = name ;
    }

    public String getName() {
        return _name ;
    }

    public String toString() {
        return getName();
    }

    public FlowCreator[] getCreators() {
        return _creators ;
    }

    /**
     * Grows the array by one and copies it on each add; for example, adding a third creator copies
     * two and places the new one at index 2.
     */
    public void addCreator(FlowCreator creator)
    {
        if (_creators == null)
        {
            _creators = new FlowCreator[1] ;
            _creators[0] = creator ;
        }
        else
        {
            FlowCreator[] temp = new FlowCreator[_creators.length + 1] ;
            System.arraycopy(_creators, 0, temp, 0, _creators.length);
            temp[temp.length - 1] = creator;
            _creators = temp;
        }
    }

    /**
     * Concatenates each creator's categories in creator order without removing duplicates; an
     * empty holder yields an empty list.
     */
    public List<String> getCategories() {
        List<String> categories = new ArrayList<String>();
        if (_creators == null) {
            return categories;
        }
        for (FlowCreator creator : getCreators()) {
            for (String category : creator.getCategories()) {
                categories.add(category);
            }
        }
        return categories;
    }

}

package com.pelvonia.gui.property.inspector;

import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyEditableListener;

/**
 * PropertyEditable supplies category names and a PropertyHolder for each
 * category. Its categories and the properties of their PropertyHolders are
 * displayed in the table of the Property Inspector.
 */
public interface PropertyEditable{
    /**
     * Returning the categories of registered PropertyHolder in this object.
     *  
     * @return String[]
     */
    String[] getCategoryNames();
    
    /**
     * Return a PropertyHolder object for the specified category.
     * 
     * @param categoryName
     * @return PropertyHolder
     */
    PropertyHolder getPropertyHolder(String categoryName);
    /**
     * Return the name shown in the table for the given internal category name.
     * 
     * @param categoryName
     */
    String getDisplayCategoryName(String categoryName);
    
    /**
     * If it is a read only mode and properties in the table cannot be edited.
     */
    boolean isReadOnly();
    /**
     * Register property editable listener.
     * @param l
     */
    void addPropertyEditableListener(PropertyEditableListener l);
    /**
     * Remove property editable listener.
     * @param l
     */
    void removePropertyEditableListener(PropertyEditableListener l);

}

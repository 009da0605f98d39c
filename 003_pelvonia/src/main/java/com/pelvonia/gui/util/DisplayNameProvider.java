/*
 * Maps objects to display strings and back for presenting values by name.
 */
package com.pelvonia.gui.util;

public interface DisplayNameProvider {
    public String getDisplayName(Object obj);
    
    public Object getRealObject(String displayName);
}

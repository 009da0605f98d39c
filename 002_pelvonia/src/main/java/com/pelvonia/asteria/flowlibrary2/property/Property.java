/*
 * Contract for a named flow property: its kind, required and mapable flags, null state, copying
 * through clone or assign, and binding to an execution context with init.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

public interface Property {
    public String getName();
    public PropertyType getType();
    public boolean isRequired();
    public boolean isMapable();
    public String toString();

    public boolean isNull();

    public Object clone();
    public void assign(Property prop);

    public void init(ExecuteContext context);
    
}

/*
 * Extends the component mapping with a property name and a value name, each with its own setter
 * and getter.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

interface ComponentPropertyMapping extends ComponentMapping {
    public void setPropertyName(String name);

    public String getPropertyName();

    public void setValueName(String name);

    public String getValueName();
}

/*
 * A Field that also stores a type string under the "type" property, which getType reads back.
 */
package com.pelvonia.asteria.flowlibrary2.plugin;

public class DefaultField extends Field {

    private static final String KEY_TYPE = "type";

    public DefaultField(String name, String type) {
        super(name);
        this.setProperty(KEY_TYPE, type);
    }
    
    public String getType() {
        return (String)this.getProperty(KEY_TYPE);
    }
}

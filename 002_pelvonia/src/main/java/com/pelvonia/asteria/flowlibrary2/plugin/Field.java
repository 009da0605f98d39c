/*
 * Holds a named field as an insertion-ordered property map plus a separate value type. Properties
 * can be read by key or by position, and the name always sits at position 0 because the
 * constructor stores it first.
 */
package com.pelvonia.asteria.flowlibrary2.plugin;

import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Field {
    
    private static final String KEY_NAME = "name";
    
    /**
     * LinkedHashMap keeps insertion order, which getProperty(int) relies on; putting an existing
     * key again keeps its original position.
     */
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private Value.Type valueType;
    
    public Field(String name) {
        this.setProperty(KEY_NAME, name);
    }
    
    public void setProperty(String key, Object value) {
        this.properties.put(key, value);
    }
    
    public Object getProperty(String key) {
        return this.properties.get(key);
    }
    
    public Object getProperty(int index) {
        List<Object> list = new ArrayList<Object>(this.properties.values());
        return list.get(index);
    }
    
    public String getName() {
        return (String)this.properties.get(KEY_NAME);
    }
    
    public Value.Type getFieldValueType() {
        return this.valueType;
    }
    
    public void setFieldValueType(Value.Type valueType) {
        this.valueType = valueType;
    }
    
    public boolean isPrimaryKey() {
        return false;
    }
}

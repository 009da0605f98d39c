package com.pelvonia.asteria.flowlibrary2.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One table of a connection's table list: an id, a display name and further named properties in
 * insertion order. It travels as JSON between a MetadataProvider and the designer.
 */
public class Table implements Cloneable {

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";

    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public Table(String id, String name) {
        this.setProperty(KEY_ID, id);
        this.setProperty(KEY_NAME, name);
    }

    public String getId() {
        return (String)this.properties.get(KEY_ID);
    }

    public String getName() {
        return (String)this.properties.get(KEY_NAME);
    }

    public void setProperty(String key, Object value) {
        this.properties.put(key, value);
    }

    public Object getProperty(String key) {
        return this.properties.get(key);
    }

    /**
     * The copy has its own property map, so changing it leaves this table as it is.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Table table = (Table)super.clone();
        table.properties = new LinkedHashMap<String, Object>(this.properties);
        return table;
    }
}

package com.pelvonia.asteria.mc.webapi.connection.definition.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of properties that is stored in the connection entry as a param map of the same
 * name.
 */
public class Category {

    private String name;
    private String displayName;
    private String key;
    private String value;
    private List<Property> properties = new ArrayList<Property>();

    /**
     * The name also serves as display name until one is set.
     */
    public Category(String name) {
        this.name = name;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }
}

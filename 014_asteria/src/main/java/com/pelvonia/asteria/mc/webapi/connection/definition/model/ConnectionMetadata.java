package com.pelvonia.asteria.mc.webapi.connection.definition.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of one connection type, read from a connection definition document. The /connection/form
 * API serializes it with Gson, so the field names are the keys the client sees.
 */
public class ConnectionMetadata {

    private String name;
    private String displayName;
    private String entry;
    private boolean testEnabled = true;
    private String requiredLicense;
    private boolean needsConvertTimeout = false;
    private List<Property> properties = new ArrayList<Property>();
    private List<Category> categories = new ArrayList<Category>();
    private List<PropertyListener> propertyListeners = new ArrayList<PropertyListener>();

    public ConnectionMetadata() {
    }

    public String getName() {
        return name;
    }

    /**
     * The name also serves as display name until one is set.
     */
    public void setName(String name) {
        this.name = name;
        if (displayName == null) {
            displayName = name;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Class name of the ConnectionEntry implementation for this type.
     */
    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public boolean isTestEnabled() {
        return testEnabled;
    }

    public void setTestEnabled(boolean testEnabled) {
        this.testEnabled = testEnabled;
    }

    /**
     * License name the type needs; an empty string means none.
     */
    public String getRequiredLicense() {
        return requiredLicense;
    }

    public void setRequiredLicense(String requiredLicense) {
        this.requiredLicense = requiredLicense;
    }

    /**
     * Whether the "timeout" property is kept in milliseconds in the entry and shown in seconds.
     */
    public boolean needsConvertTimeout() {
        return needsConvertTimeout;
    }

    public void setNeedsConvertTimeout(boolean needsConvertTimeout) {
        this.needsConvertTimeout = needsConvertTimeout;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void addCategories(Category category) {
        categories.add(category);
    }

    public List<PropertyListener> getPropertyListeners() {
        return propertyListeners;
    }

    public void addPropertyListener(PropertyListener propertyListener) {
        propertyListeners.add(propertyListener);
    }
}

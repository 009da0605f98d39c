/*
 * A mutable tree node of a connection definition: each property carries scalar settings plus two
 * lists, child properties and choice items, which callers fill through the add methods after
 * construction. It starts visible and not required, and the name and type have no setters.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One property of a connection definition. A "group" property holds child properties, a
 * "choice" property holds its choice items.
 */
public class Property {

    private String name;
    private String type;
    private String displayName;
    private boolean visible = true;
    private boolean required = false;
    /**
     * Stays null until set, so readers must handle a missing default.
     */
    private String defaultValue;
    /**
     * Both lists start empty rather than null, and nothing ties their use to the type string, so
     * any property can hold children and choice items at once.
     */
    private List<Property> properties = new ArrayList<Property>();
    private List<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();

    /**
     * The name also serves as display name until one is set.
     */
    public Property(String name, String type) {
        this.name = name;
        this.type = type;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the field itself, so changes made through it alter this property.
     */
    public List<Property> getProperties() {
        return properties;
    }

    /**
     * No null or duplicate check; adding the same instance twice lists it twice.
     */
    public void addProperty(Property property) {
        properties.add(property);
    }

    public List<ChoiceItem> getChoiceItems() {
        return choiceItems;
    }

    public void addChoiceItem(ChoiceItem choiceItem) {
        choiceItems.add(choiceItem);
    }
}

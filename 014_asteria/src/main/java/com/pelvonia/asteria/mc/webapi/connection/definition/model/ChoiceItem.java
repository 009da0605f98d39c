package com.pelvonia.asteria.mc.webapi.connection.definition.model;

/**
 * One selectable value of a "choice" property.
 */
public class ChoiceItem {

    private String name;
    private String displayName;
    private boolean defaultSelected = false;

    /**
     * The name also serves as display name until one is set.
     */
    public ChoiceItem(String name) {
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

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    public void setDefaultSelected(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
    }
}

package com.pelvonia.asteria.mc.webapi.connection.definition.model;

/**
 * A property named by a Case, shown or hidden when the case applies. Visible unless set otherwise.
 */
public class Target {

    private String name;
    private boolean visible = true;

    public Target(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

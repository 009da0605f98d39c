/*
 * Lets a connector's owner supply the Properties that receive its input slot properties.
 */
package com.pelvonia.asteria.flowbuilder2.base;

public interface LinkNamePropertiesHolder {
    public Properties getLinkNameProperties();
}

/*
 * Mutable contract for a mapping addressed by component, state and connector names, the same three
 * parts that ConnectorNameTokenizer extracts.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

interface ComponentMapping {
    public void setComponentName(String name);

    public String getComponentName();

    public void setStateName(String s);

    public String getStateName();

    public void setConnectorName(String con);

    public String getConnectorName();
}

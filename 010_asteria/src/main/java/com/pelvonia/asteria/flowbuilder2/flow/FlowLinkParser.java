/*
 * Binds the generic link parser to a Flow as its holder, and resolves the connector at either end
 * of a link on that flow's components.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.LinkParser;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;

public class FlowLinkParser extends LinkParser implements FlowConstants {

    public FlowLinkParser(Flow flow) {
        super("http://www.pelvonia.com/asteria/flowengine", flow);
    }

    public Flow getFlow() {
        return (Flow)getBaseHolder();
    }

    public void setFlow(Flow flow) {
        setBaseHolder(flow);
    }

    /**
     * A null connector name is looked up as "default". A false bInput looks in the component's
     * input connector set; a true one looks in the output set chosen by state. A missing set gives
     * null.
     */
    protected Connector getConnector(BaseObject obj, String state, String name, boolean bInput) {
        if (name == null)
            name = "default";

        Component c = (Component)obj;
        if (!bInput) {
            ConnectorSet cs = c.getInputConnectorSet();
            return cs == null ? null : cs.getConnector(name);

        } else {
            ConnectorSet cs = c.getOutputConnectorSet(state);
            return cs == null ? null : cs.getConnector(name);
        }
    }
}

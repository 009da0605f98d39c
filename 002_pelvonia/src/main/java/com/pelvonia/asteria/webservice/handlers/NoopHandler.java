package com.pelvonia.asteria.webservice.handlers;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * A predefined handler when Doc/Lit.
 * 
 */
public class NoopHandler extends BasicHandler
{
    public static final String HANDLER_NAME = "NOOP_HANDLER";

    /**
     * invoke does nothing.
     *
     * @param msgContext MessageContext of currently recving msg
     */
    public void invoke(MessageContext msgContext)
            throws AxisFault
    { }
}

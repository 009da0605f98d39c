package com.pelvonia.asteria.webservice;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.w3c.dom.Element;

/**
 * AxisFault subclass so faults from this package can be caught on their own; every constructor
 * only forwards its arguments to the matching AxisFault constructor.
 */
public class AsteriaFault extends AxisFault {

    public AsteriaFault(String code, String faultString, String actor, Element []details) {
        super(code, faultString, actor, details);
    }

    public AsteriaFault(QName code, String faultString, String actor, Element []details) {
        super(code, faultString, actor, details);
    }

    public AsteriaFault(QName faultCode, QName[] faultSubCode, String faultString, String faultActor, String faultNode, Element[] faultDetails) {
        super(faultCode, faultSubCode, faultString, faultActor, faultNode, faultDetails);
    }

    /**
     * Protected, so only subclasses can wrap an arbitrary exception as a fault.
     */
    protected AsteriaFault(Exception target) {
        super(target);
    }

    /**
     * constructor for raising faults with just a string
     *
     * @param s string message
     */
    public AsteriaFault(String s) {
        super(s);
    }

    /**
     * constructor for raising faults with nothing
     */
    public AsteriaFault() {
    }

    /**
     * constructor for raising faults with a string and exception
     *
     * @param string     string message
     * @param throwable causative exception
     */
    public AsteriaFault(String string, Throwable throwable) {
        super(string, throwable);
    }
}

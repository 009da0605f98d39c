/*
 * Wraps a SOAP fault as a flow exception in state STATE_SOAPFAULT, optionally carrying the fault
 * envelope as an XML stream. Built from an AxisFault, it wraps the fault in a new envelope of the
 * given SOAP version, which is SOAP 1.1 by default. Built from a received SOAPFault, it can reuse
 * that fault's own envelope. Serialization writes a plain ComponentException in its place.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;

import java.io.ObjectStreamException;

import org.apache.axis.AxisFault;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.soap.SOAPConstants;

public class SOAPFaultException extends WebServiceComponentException {
	public static final int STATE_SOAPFAULT = 1;
	
	public SOAPFaultException(AxisFault e) {
		this(e, SOAPConstants.SOAP11_CONSTANTS);
	}
	public SOAPFaultException(AxisFault e, SOAPConstants sc) {
		super(e);
		setState(STATE_SOAPFAULT);
		SOAPEnvelope envelope = new SOAPEnvelope(sc);
		envelope.addBodyElement(new SOAPFault(e));
		try {
        	setStream(new StreamDataXML(envelope.getAsDocument()));
		}
		catch (Exception ex) {
			// If the envelope cannot be rendered, the exception is still created, only without a
			// stream.
			ex.printStackTrace();
		}
	}
	public SOAPFaultException(SOAPFault fault, boolean bSetStream) {
		super(fault.getFault());
		setState(STATE_SOAPFAULT);
		if (bSetStream) {
			try {
	        	setStream(new StreamDataXML(fault.getEnvelope().getAsDocument()));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	public AxisFault getFault() {
		return (AxisFault)getOriginalException();
	}
	/**
	 * Java serialization writes the returned object instead, so only the message and component
	 * carry over.
	 */
	private Object writeReplace() throws ObjectStreamException {
		ComponentException ret = new ComponentException(getMessage());
		ret.setComponent(getComponent());
		return ret;
	}
}

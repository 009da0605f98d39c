/*
 * Sends an XML input stream to a document-style SOAP operation and turns the exchange into an
 * output stream. Both check and invoke accept only streams with type code 256. invoke gets a
 * prepared Call from the inherited createCall and sends the input as body entries. If the Call
 * throws an AxisFault, createSOAPFaultException turns it into the thrown exception. After the
 * call, the shared _info.outputType decides whether the request or the response is returned. For
 * the default response form, createResponseTypeStream returns either the single returned body
 * element or the whole response Body as a document.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.webservice.WSDLWrapper;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.webservice.client.Call;
import com.pelvonia.asteria.webservice.client.Service;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPBodyElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SOAPDocumentInvoker extends SOAPInvoker {

	public SOAPDocumentInvoker(
			Service service, OperationInfo info, WSDLWrapper wrapper) {
		super(service, info, wrapper);
	}
	
	public void check(StreamFactory isf, StreamFactory osf)
		throws FlowException {
		super.check(isf, osf);
		// check validates only the input factory; an input type code other than 256 is rejected
		// with error code 6 and the type's name.
		if (isf.getType() != 256)
			throw new WebServiceComponentException(6, StreamType.toString(isf.getType()));
	}
	
	public StreamDataObject invoke(
		ExecuteContext context, StreamDataObject is, StreamFactory osf)
		throws FlowException {

		// The runtime stream is checked again before the cast below, since check saw only the
		// factory.
		if (is.getType() != 256)
			throw new WebServiceComponentException(6, StreamType.toString(is.getType()));
		
		// The Call is created outside the try because the AxisFault handler reads its message
		// context.
		Call call = createCall(context);
		StreamDataXML ixml = (StreamDataXML)is;
		
		Object ret = null;
		try {
			if (context.isDebugInfoEnabled())
				context.debugInfo("Start invoke");

			Element root = ixml.getDocument().getDocumentElement();
			Object[] params = null;
			// If the root is already a SOAP 1.1 Body, each element child becomes its own body
			// entry and text or comment nodes between them are skipped; for example, Body holding
			// a and b sends two entries, a and b.
			if ("http://schemas.xmlsoap.org/soap/envelope/".equals(root.getNamespaceURI()) &&
				"Body".equals(root.getLocalName())) {
				ArrayList list = new ArrayList();
				Node node = root.getFirstChild();
				while (node != null) {
					if (node.getNodeType() == Node.ELEMENT_NODE)
						list.add(new SOAPBodyElement((Element)node));
					node = node.getNextSibling();
				}
				params = list.toArray();
			} else {
				// Any other root is sent whole as a single body entry.
				params = new Object[]{new SOAPBodyElement(root)};
			}
			
			ret = call.invoke(params);
	        
			if (context.isDebugInfoEnabled())
				context.debugInfo("End invoke");
		}
		catch (AxisFault e) {
			throw createSOAPFaultException(call.getMessageContext(), e);
		}
		catch (Exception e) {
			// Failures other than SOAP faults are wrapped without a fault stream.
			throw new WebServiceComponentException(e);
		}

		// outputType values below 2 return the request that was sent instead of the response.
		if (_info.outputType < 2)
			return createRequestStream(call, osf);
        
		return createResponseStream(context, call, ret, osf);
	}

	protected StreamDataObject createResponseTypeStream(Call call, Object ret, StreamFactory osf) throws Exception {
		Message msg = call.getMessageContext().getResponseMessage();
		// With no response message, nothing can be returned, so error code 7 is raised.
		if (msg == null)
			throw new WebServiceComponentException (7);

        Vector vec = (Vector)ret;
        // A result of exactly one body element becomes the document on its own; zero or several
        // elements fall through to the whole Body.
        if (vec.size() == 1) {
            SOAPBodyElement bodyEl = (SOAPBodyElement)vec.get(0);
            return new StreamDataXML(bodyEl.getAsDocument());
        }
        
        SOAPBody body = (SOAPBody)msg.getSOAPEnvelope().getBody();
        if (body == null)
            throw new WebServiceComponentException (7);

        return new StreamDataXML(body.getAsDocument());
    }
}

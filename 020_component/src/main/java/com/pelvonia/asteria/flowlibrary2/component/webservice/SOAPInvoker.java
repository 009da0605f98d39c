/*
 * Base for invokers that call a SOAP operation through a Call and map the exchange onto flow
 * streams. createCall builds the Call from the shared _info, using the port, the operation, an
 * optional connection entry and an endpoint override. It then adds the configured request headers
 * and any stored cookies. Subclasses invoke the Call and pass it to createRequestStream or
 * createResponseStream. Header values are matched to leaf fields of the WSDL header definitions
 * through slash-separated paths from getHeaderNameOrPath. Cookies are kept per endpoint, in the
 * request map or the session depending on the cookie scope.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.webservice.WSDLWrapper;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.webservice.client.Call;
import com.pelvonia.asteria.webservice.client.Service;
import com.pelvonia.imime.ByteBufferOutputStream;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.UnstructuredParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.SOAPHeader;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.soap.SOAPConstants;

abstract class SOAPInvoker extends Invoker {
    /**
     * Drops the first segment of the field name and joins the rest; with bPath, prefixes are kept
     * and joined by "/", otherwise the part up to each ":" is removed and "_" joins them. Example:
     * "Header/ns:Auth/ns:User" gives "ns:Auth/ns:User" or "Auth_User". A one-segment name gives
     * "", and empty segments from doubled slashes are skipped by StringTokenizer.
     */
    public static String getHeaderNameOrPath(FieldXML f, boolean bPath) {
        StringTokenizer st = new StringTokenizer(f.getName(), "/");
        String[] parts = new String[st.countTokens()];
        int idx = 0;
        while (st.hasMoreTokens())
            parts[idx++] = st.nextToken();

        StringBuilder buf = new StringBuilder();

        for (int i = 1; i < parts.length; i++) {
            if (i != 1)
                buf.append(bPath ? "/" : "_");
            String name = parts[i];
            if (!bPath) {
                idx = name.indexOf(':');
                if (idx != -1)
                    name = name.substring(idx + 1);
            }
            buf.append(name);
        }

        return buf.toString();
    }

    /**
     * Source of the header field definitions; when it is null, no request headers are added and no
     * response headers are read.
     */
    protected WSDLWrapper _wrapper;
    
    protected SOAPInvoker(Service service, OperationInfo info, WSDLWrapper wrapper) {
		super(service, info);
		_wrapper = wrapper;
	}

    public void check(StreamFactory isf, StreamFactory osf) throws FlowException {
        super.check(isf, osf);
    }

    /**
     * Builds request headers from header properties that have a non-null value and a "Path"
     * attribute; any other property is left out.
     */
    private void applyRequestHeaders(Call call) throws ServiceException, SOAPException {
        ExtendedCategoryProperty prop = getRequestHeaders();
        if ((_wrapper == null) || (prop == null))
            return;

        Map<String, Value> valueMap = new HashMap<String, Value>();
        Iterator it = prop.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            Value value = prop.getValue(name);
            if (value.isNull())
                continue;
            String path = prop.getAttributeMap(name).get("Path");
            if (path != null)
                valueMap.put(path, value);
        }
        
        // With nothing to send, the header definition is never looked up.
        if (valueMap.size() == 0)
        	return;

        Map<String, SOAPHeaderElement> elementMap = new HashMap<String, SOAPHeaderElement>();
        XMLFieldDefinition fd = _wrapper.getInputHeaderDefinition(_info.serviceName, _info.portName, _info.operationName);
        for (int i = 0; i < fd.getFieldCount(); i++) {
            FieldXML f = (FieldXML)fd.getField(i);
            // Only leaf fields carry values; the elements above them are created while walking
            // down.
            if (f.hasChildNodes())
                continue;

            String path = getHeaderNameOrPath(f, true);
            Value value = valueMap.get(path);
            if (value == null)
                continue;
            
            // Ancestors up to, but not including, the root are stacked, so pops go from the
            // outermost element inward.
            Stack<FieldXML> stack = new Stack<FieldXML>();
            while (f != fd.getRootField()) {
                stack.push(f);
                f = f.getParent();
            }
            
            SOAPHeaderElement target = null;
            while (!stack.isEmpty()) {
                f = stack.pop();

                path = getHeaderNameOrPath(f, true);
                // node type 2: attribute
                if (f.getNodeType() == 2) {
                    value = valueMap.get(path);
                    target.addAttribute(
                        f.getPrefix(), f.getNamespaceURI(), f.getLocalName(), value.strValue());
                    continue;
                }

                SOAPHeaderElement oldTarget = target;

                // Elements are shared by path, so leaves such as Auth/User and Auth/Pass reuse one
                // Auth element instead of adding it twice.
                target = elementMap.get(path);
                if (target == null) {
                    String headerValue = null;
                    // Only the leaf, popped last, gets text; intermediate elements are created
                    // empty.
                    if (stack.isEmpty())
                        headerValue = valueMap.get(path).strValue();
                    target = new SOAPHeaderElement(
                        f.getNamespaceURI(), f.getLocalName(), headerValue);
                    elementMap.put(path, target);
                    // Outermost elements become headers of the call, and deeper ones become
                    // children of the previous element.
                    if (oldTarget == null)
                        call.addHeader(target);
                    else
                        oldTarget.addChild(target);
                }
            }
        }
    }

    /**
     * Reads the response SOAP header back into the response header properties, updating each Value
     * in place with setValue and keeping its type.
     */
    private void setResponseHeaders(Message msg)
        throws ServiceException, SOAPException, ValueConvertException {
        ExtendedCategoryProperty prop = getResponseHeaders();
        if ((_wrapper == null) || (prop == null) || (prop.size() == 0))
            return;
        
        SOAPHeader header = (SOAPHeader)msg.getSOAPHeader();
        if (header == null)
            return;

        Map<String, Value> valueMap = new HashMap<String, Value>();
        Iterator it = prop.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            Value value = prop.getValue(name);
            String path = prop.getAttributeMap(name).get("Path");
            valueMap.put(path, value);
        }

        XMLFieldDefinition fd = _wrapper.getOutputHeaderDefinition(_info.serviceName, _info.portName, _info.operationName);
        for (int i = 0; i < fd.getFieldCount(); i++) {
            FieldXML f = (FieldXML)fd.getField(i);
            if (f.hasChildNodes())
                continue;

            String path = getHeaderNameOrPath(f, true);
            Value value = valueMap.get(path);
            if (value == null)
                continue;

            Stack<FieldXML> stack = new Stack<FieldXML>();
            while (f != fd.getRootField()) {
                stack.push(f);
                f = f.getParent();
            }

            // Each leaf's walk starts from the header element itself.
            MessageElement element = header;
            while (!stack.isEmpty()) {
                f = stack.pop();
                path = getHeaderNameOrPath(f, true);

                // node type 2: attribute
                if (f.getNodeType() == 2) {
                    value = valueMap.get(path);
                    if (value != null) {
                        String str = element.getAttributeNS(f.getNamespaceURI(), f.getLocalName());
                        value.setValue(value.getType(), str);
                    }
                    continue;
                }

                element = element.getChildElement(new QName(f.getNamespaceURI(), f.getLocalName()));
                // If an element on the path is missing, that leaf is skipped and its Value keeps
                // its old content.
                if (element == null)
                    break;
                
                // Intermediate elements are only descended into; text is read at the leaf.
                if (f.hasChildNodes())
                    continue;

                value = valueMap.get(path);
                if (value != null) {
                    String str = element.getValue();
                    value.setValue(value.getType(), str);
                }
            }
        }
    }

    /**
     * Holds the two cookie strings stored between calls to the same endpoint.
     */
    private static class CookieInfo {
        public String cookie;
        public String cookie2;

        public CookieInfo(String c1, String c2) {
            this.cookie = c1;
            this.cookie2 = c2; 
        }
    }
    
    /**
     * The key is the WebServiceComponent class name followed by the endpoint in parentheses, so
     * each target address keeps its own cookies.
     */
    private static String getCookiePutKey(Call call) {
        StringBuilder buf = new StringBuilder();
        buf.append(WebServiceComponent.class.getName()).
            append("(").append(call.getTargetEndpointAddress()).append(")");
        return buf.toString();
    }
    
    /**
     * Scope REQUEST looks in the context's independent map and SESSION looks in the session; any
     * other scope, or no stored entry, adds no cookie.
     */
    private void setRequestCookie(ExecuteContext context, Call call) {
        CookieScope cs = getCookieScope();
        String key = getCookiePutKey(call);
        
        CookieInfo info = null;
        if (cs == CookieScope.REQUEST) {
            info =  (CookieInfo)context.getIndependentMap().get(key);
        }
        else if (cs == CookieScope.SESSION) {
	        info =  (CookieInfo)context.getSession().get(key);
        }
        if (info == null)
            return;
        
        if (info.cookie != null)
            call.setProperty("Cookie", info.cookie);
        if (info.cookie2 != null)
            call.setProperty("Cookie2", info.cookie2);
    }

    private void setResponseCookie(ExecuteContext context, Call call) {
        CookieScope cs = getCookieScope();
        if (cs == CookieScope.NONE)
            return;
            
        MessageContext msgContext = call.getMessageContext();
        String cookie = msgContext.getStrProp("Cookie");
        String cookie2 = msgContext.getStrProp("Cookie2");

		// If the response carries neither cookie, the previously stored pair is kept.
		if ((cookie == null) && (cookie2 == null))
			return;
		
        
        String key = getCookiePutKey(call);
        // Both strings are stored as one pair, so a missing one replaces the earlier value with
        // null.
        CookieInfo info = new CookieInfo(cookie, cookie2);
        if (cs == CookieScope.REQUEST) {
            context.getIndependentMap().put(key, info);
        }
        else if (cs == CookieScope.SESSION) {
	        context.getSession().put(key, info);
        }
    }
	
    protected Call createCall(ExecuteContext context) throws FlowException {
		try {
			QName port = new QName(_info.targetNamespace, _info.portName);
			QName op = new QName(_info.targetNamespace, _info.operationName);
			Call ret = (Call)_service.createCall(port, op);
			
	        // The connection entry applies only when a connection property is set and a context is
	        // given.
	        if (!(_info.connectionProp.isNull()) && (context != null)) {
	        	HTTPConnectionEntry entry = 
	        		(HTTPConnectionEntry)context.getConnection(_info.connectionProp).getEntry();
	        	ret.setUseProxy(!entry.isDontUseSystemProxySettings());
	        	ret.setTargetEndpointAddress(entry.getURL());
	        	ret.setTimeout(new Integer(entry.getTimeout()));
	            // Credentials are set only for a non-empty username.
	            if ((entry.getUsername() != null) && (entry.getUsername().length() > 0)) {
	                ret.setUsername(entry.getUsername());
	                ret.setPassword(entry.getPassword());
	            }
	        }
        	
	        // Applied after the connection URL, so a non-empty endpoint property overrides it.
	        String url = getEndpoint();
	        if ((url != null) && (url.length() > 0))
	        	ret.setTargetEndpointAddress(url);

	        // Tells the Axis serializer not to write multi-reference values, so repeated objects
	        // are written inline.
	        ret.setProperty("sendMultiRefs", Boolean.FALSE);

			applyRequestHeaders(ret);
	        
	        // Session handling is turned on whenever cookies are kept in any scope.
	        ret.setMaintainSession(getCookieScope() != CookieScope.NONE);
	        // Runs after the endpoint is final, so the key matches the one setResponseCookie
	        // builds from the same Call.
	        setRequestCookie(context, ret);

			return ret;
		}
		catch (ServiceException e) {
			throw new WebServiceComponentException(e);
		}
		catch (SOAPException e) {
			throw new WebServiceComponentException(e);
		}
        catch (JAXRPCException e) {
            throw new WebServiceComponentException(e);
        }
	}
	
	/**
	 * outputType 1 returns the request envelope as XML; any other value returns a MIME part with
	 * Content-Type and SOAPAction fields whose body is the serialized message.
	 */
	protected StreamDataObject createRequestStream(Call call, StreamFactory osf) throws FlowException {
	    Message msg = call.getMessageContext().getRequestMessage();
	    MessageContext previous = call.getCurrentMessageContext();

        try {
	        // The call's message context is made current while the message is rendered, and the
	        // finally block restores the earlier one even on failure.
	        call.setCurrentMessageContext(call.getMessageContext());

		    if (_info.outputType == 1) {
		        SOAPEnvelope env = msg.getSOAPEnvelope();
		        return new StreamDataXML(env.getAsDocument());
		    }

		    ByteBufferOutputStream bos = new ByteBufferOutputStream();
		    msg.writeTo(bos);
	
		    Part part = new Part(110);
		    String mediaType = "text";
		    String subType = "xml";
		    // SOAP 1.2 requests are labelled application/soap+xml, others text/xml; both use
		    // utf-8.
		    if (call.getMessageContext().getSOAPConstants() == SOAPConstants.SOAP12_CONSTANTS) {
		    	mediaType = "application";
		    	subType = "soap+xml";
		    }
			ContentTypeParser ctp = new ContentTypeParser(mediaType, subType);
			ctp.setParameter("charset", "utf-8");
			part.setField("Content-Type", ctp);
			// SOAPAction is always quoted and becomes "" when the call does not use a SOAP action.
			String action = call.useSOAPAction() ? call.getSOAPActionURI() : "";
			UnstructuredParser up = new UnstructuredParser("\"" + action + "\"");
			part.setField("SOAPAction", up);
	
			part.setBody(bos.getBuffer());
			return new StreamDataMIME(part);
		}
		catch (AxisFault e) {
			throw new SOAPFaultException(e, call.getMessageContext().getSOAPConstants());
		}
		catch (Exception e) {
			throw new WebServiceComponentException(e);
		}
        finally {
	        call.setCurrentMessageContext(previous);
        }
	}
	
	/**
	 * Requires a response message, otherwise error code 7 is raised. It first copies response
	 * headers and cookies. Then outputType 2 gives a MIME stream, 3 gives the envelope as XML, and
	 * any other value is left to createResponseTypeStream.
	 */
	protected StreamDataObject createResponseStream(ExecuteContext context, Call call, Object ret, StreamFactory osf) throws FlowException {
	    Message msg = call.getMessageContext().getResponseMessage();
	    if (msg == null) {
		    throw new WebServiceComponentException(7);
	    }

	    try {
	    	setResponseHeaders(msg);
			setResponseCookie(context, call);

	        if (_info.outputType == 2) {
			    ByteBufferOutputStream bos = new ByteBufferOutputStream();
			    msg.writeTo(bos);

			    // A message with attachments is passed whole to Part with an HTTPContentParser.
			    // Without attachments, each MIME header is copied as an unstructured field.
			    if (msg.countAttachments() > 0)
			    	return new StreamDataMIME(new Part(bos.getBuffer(), new HTTPContentParser(), 110));
			    
			    Part part = new Part(110);
			    Iterator it = msg.getMimeHeaders().getAllHeaders();
			    while (it.hasNext()) {
			    	MimeHeader header = (MimeHeader)it.next();
			    	UnstructuredParser up = new UnstructuredParser(header.getValue());
			    	part.setField(header.getName(), up);
			    }
				part.setBody(bos.getBuffer());
				return new StreamDataMIME(part);
	        }
	        
			if (_info.outputType == 3)
				return new StreamDataXML(msg.getSOAPEnvelope().getAsDocument());
	        
	        return createResponseTypeStream(call, ret, osf);
	    }
		catch (AxisFault e) {
			throw createSOAPFaultException(call.getMessageContext(), e);
		}
		catch (FlowException e) {
			// Flow errors, such as error code 7 from the subclass, are passed on unchanged instead
			// of being wrapped again.
			throw e;
	    }
		catch (Exception e) {
			throw new WebServiceComponentException(e);
	    }
	}
	
	protected abstract StreamDataObject createResponseTypeStream(Call call, Object ret, StreamFactory osf) throws Exception;

	/**
	 * Prefers the first SOAPFault in the response body, together with its envelope. With no
	 * response, no fault element, or an unreadable body, it builds the exception from the
	 * AxisFault using the context's SOAP version.
	 */
	protected SOAPFaultException createSOAPFaultException(MessageContext msgContext, AxisFault fault) {
		Message resMsg = msgContext.getResponseMessage();
		if (resMsg != null) {
			try {
				List bodyElements = resMsg.getSOAPEnvelope().getBodyElements();
				for (int i = 0; i < bodyElements.size(); i++) {
					if (bodyElements.get(i) instanceof SOAPFault)
						return new SOAPFaultException((SOAPFault)bodyElements.get(i), true);
				}
			}
			catch (Exception e) {
				// an unreadable response falls back to the AxisFault below
			}
		}
		
		return new SOAPFaultException(fault, msgContext.getSOAPConstants());
	}
}

/*
 * Wraps the root element of an XML input in a new SOAP 1.1 Envelope and Body and outputs the
 * result as a new XML stream, optionally adding an encodingStyle attribute from the EncodingStyle
 * property.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encodes a XML stream with SOAPEnvelope and SOAPBody.
 */
public class SOAPDocumentEncoderComponent extends SimpleComponent {
	public static final String COMPONENT_NAME = "SOAPDocumentEncoder";
	private static final String PREFIX = "soap";
	
	public String getComponentName() {
	    return COMPONENT_NAME;
	}
	
	private StringProperty _encodingStyleProp = new StringProperty("EncodingStyle", false, true);

	public SOAPDocumentEncoderComponent() {
		getInputConnector().setAcceptType(256);
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		
		getOutputConnector().setAcceptType(256);
		
		registProperty(_encodingStyleProp);
	}
	 
	public boolean execute(ExecuteContext context) throws FlowException {
        StreamDataXML input = (StreamDataXML)getInputConnector().getStream();
    	Document doc = DOMUtil.newInstance().createDocument();
		// Declaring xmlns:soap explicitly as well places the prefix declaration on the element as
		// an attribute, which createElementNS alone does not add to the DOM.
		Element soapEnv = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", PREFIX + ":" + "Envelope");
		
        soapEnv.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
        
    	String enc = _encodingStyleProp.strValue();
    	
    	// An empty EncodingStyle adds no encodingStyle attribute.
    	if (enc.length() > 0)
    		soapEnv.setAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", PREFIX + ":" + "encodingStyle", enc);
        
    	doc.appendChild(soapEnv);
    	
    	Element soapBody = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:" + "Body");
    	
    	soapEnv.appendChild(soapBody);

    	// importNode with deep set to true copies the input root and all its descendants into the
    	// new document, leaving the input document unchanged.
    	Element content = (Element)doc.importNode(input.getDocument().getDocumentElement(), true);
    	
    	soapBody.appendChild(content);
    	setOutputStream(new StreamDataXML(doc));
    	
        return true;
	}

}

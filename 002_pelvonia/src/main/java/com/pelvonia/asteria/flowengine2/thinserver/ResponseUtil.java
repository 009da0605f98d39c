/*
 * Builds SOAP responses as DOM trees. createResponseElement makes an Envelope whose Body holds a
 * prefixed <method>Response element. The set helpers then append named child elements carrying
 * text values under it. Callers return the owner document of that element.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ResponseUtil {
	private static String getQName(String name) {
		return RequestHandler.RESPONSE_PREFIX + ":" + name;
	}

	public static Element createSOAPBodyElement() {
		Document doc = DOMUtil.newInstance().createDocument(
				RequestHandler.SOAP_NSURI, "soap:Envelope", null);
		Element envelope = doc.getDocumentElement();
		// Declares the soap prefix explicitly, because createDocument sets the qualified name but
		// adds no xmlns attribute to the output.
		envelope.setAttribute("xmlns:soap", RequestHandler.SOAP_NSURI);
		Element body = doc.createElementNS(RequestHandler.SOAP_NSURI, "soap:Body");
		envelope.appendChild(body);
		return body;
	}

	public static Element createResponseElement(String methodName) {
		Element body = createSOAPBodyElement();
		Document doc = body.getOwnerDocument();
		// For example, methodName "Logout" yields RESPONSE_PREFIX:LogoutResponse in the RPC
		// namespace.
		Element res = doc.createElementNS(RequestHandler.RPC_NSURI, getQName(methodName + "Response"));
		res.setAttribute("xmlns:" + RequestHandler.RESPONSE_PREFIX,
				RequestHandler.RPC_NSURI);
		body.appendChild(res);
		return res;
	}

	public static Element createChildElement(Element el, String name) {
		// Children reuse the response prefix and RPC namespace, so they rely on the declaration
		// placed on the response element.
		Element child = el.getOwnerDocument().createElementNS(RequestHandler.RPC_NSURI, getQName(name));
		el.appendChild(child);
		return child;
	}

	public static void setStringResponse(Element el, String name, String value) {
		Element child = createChildElement(el, name);
		DOMUtil.setChildText(child, value);
	}

	public static void setBooleanResponse(Element el, String name,
			boolean value) {
		setStringResponse(el, name, Boolean.toString(value));
	}
}

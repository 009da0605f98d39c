/*
 * Writes a SOAPTrigger into an XML element and reads one back. assignTo appends Property children
 * for the URI and operation, adds endpoint, style and use only when they are set or non-default,
 * and then appends the Related element and the common properties. parse accepts children in any
 * order, starts from the rpc/encoded defaults, and returns null when the target, URI or operation
 * is missing.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPTriggerSerializer
		extends AbstractTriggerSerializer
		implements TriggerSerializer {

	public void assignTo(Trigger trigger, Element el, boolean bExport)
	{
		Document doc = el.getOwnerDocument();
		SOAPTrigger st = (SOAPTrigger) trigger;
		Element prop;

		prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
		prop.setAttribute("name", "targetObjectURI");
		DOMUtil.setChildText(prop, st.getTargetObjectURI());
		el.appendChild(prop);

		prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
		prop.setAttribute("name", "operation");
		DOMUtil.setChildText(prop, st.getOperationName());
		el.appendChild(prop);

		// With no endpoint element, parse leaves ep null, matching the unset state.
		if (st.getEndpoint() != null) {
			prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
			prop.setAttribute("name", "endpoint");
			DOMUtil.setChildText(prop, st.getEndpoint());
			el.appendChild(prop);
		}
		// Default values are skipped, and parse restores them from its starting values.
		if (!SOAPTrigger.STYLE_RPC.equals(st.getStyle())) {
			prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
			prop.setAttribute("name", "style");
			DOMUtil.setChildText(prop, st.getStyle());
			el.appendChild(prop);
		}
		if (!SOAPTrigger.USE_ENCODED.equals(st.getUse())) {
			prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
			prop.setAttribute("name", "use");
			DOMUtil.setChildText(prop, st.getUse());
			el.appendChild(prop);
		}
		// Related and the name and description come after the SOAP properties, which parse does
		// not rely on because it matches children by name.
		el.appendChild(serializeTriggerObject(doc, st.getTriggerObject(), bExport));
		assignCommonProperties(trigger, el);
	}

	public Trigger parse(Element el)
	{
		TriggerObject to = null;
		String tns = null;
		String op = null;
		String ep = null;
		String style = SOAPTrigger.STYLE_RPC;
		String use = SOAPTrigger.USE_ENCODED;
		// A later duplicate overwrites an earlier one, and nodes outside the trigger namespace are
		// skipped.
		for (Node node = el.getFirstChild() ; node != null ; node = node.getNextSibling()) {
			if (isTarget(node, "Related")) {
				to = parseTriggerObject((Element) node);
			}
			else if (isTarget(node, "Property")) {
				Element child = (Element) node;
				String value = DOMUtil.getChildText(child);
				String name = child.getAttribute("name");
				if (name.equals("targetObjectURI")) {
					tns = value;
				}
				else if (name.equals("operation")) {
					op = value;
				}
				else if (name.equals("endpoint")) {
					ep = value;
				}
				else if (name.equals("style")) {
					style = value;
				}
				else if (name.equals("use")) {
					use = value;
				}
			}
		}
		// A Related without an owner or project also ends here, because parseTriggerObject
		// returned null.
		if (to == null || tns == null || op == null) {
			return (null);
		}
		else {
			SOAPTrigger ret = new SOAPTrigger(tns, op, to);
			ret.setEndpoint(ep);
			// A style or use text outside the two allowed values makes these setters throw
			// IllegalArgumentException out of parse.
			ret.setStyle(style);
			ret.setUse(use);
			// Name and description are read in a second pass over the same children.
			parseCommonProperties(ret, el);
			return (ret);
		}
	}

}

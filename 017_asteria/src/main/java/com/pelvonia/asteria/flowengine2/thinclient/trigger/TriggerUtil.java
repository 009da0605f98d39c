/*
 * Converts triggers to and from XML elements in the flow engine RPC namespace. serialize writes a
 * Trigger element with a type attribute, then one string parameter for each entry of the trigger's
 * map, then a Parameter element holding one typed Value for each variable when the trigger has
 * parameters. parse reads that shape back: it builds the trigger from its type and stores every
 * other child element in the map under its local name. Both directions must use the same element
 * names, or a serialized trigger will not parse back the same.
 */
package com.pelvonia.asteria.flowengine2.thinclient.trigger;

import com.pelvonia.asteria.flowengine2.thinclient.RequestUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TriggerUtil {

	private static Element createElement(Document doc, String localName){
		return doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/rpc", RequestUtil.getQName(localName));
	}

	public static Element serialize(Document doc, Trigger t){
		Element elTrigger = createElement(doc, "Trigger");
		elTrigger.setAttribute("type", t.getType().toString());

		Map<String,String> map = t.getMap();
		// Keys are sorted so that the same trigger always serializes its entries in the same
		// order, whatever order the map iterates in.
		ArrayList<String> list = new ArrayList<String>(map.keySet());
		Collections.sort(list);

		for(int i = 0; i < list.size(); i++){
			String key = list.get(i);
			String value = map.get(key);
			RequestUtil.setStringParameter(elTrigger, key, value);
		}
		VariableList params = t.getParams();
		if(params != null){
			Element elParams = createElement(doc, "Parameter");
			elTrigger.appendChild(elParams);
			for(int i = 0; i < params.size(); i++){
				String name = params.getName(i);
				Value v = params.getValue(i);
				Element elValue = createElement(doc, "Value");
				elParams.appendChild(elValue);
				elValue.setAttribute("name", name);
				elValue.setAttribute("type", v.getType().toString());
				RequestUtil.setChildText(elValue, v.strValue());
			}
		}
		return elTrigger;
	}

	public static Trigger parse(Element el){
		TriggerType type = TriggerType.strToType(el.getAttribute("type"));
		// An unrecognized type attribute yields null rather than an exception, so callers must
		// check the result.
		if(type == null){
			return null;
		}
		Trigger ret = TriggerType.createTrigger(type);

		Map<String,String> map = ret.getMap();
		Node node = el.getFirstChild();
		while(node != null){
			if(node.getNodeType() == Node.ELEMENT_NODE && "http://www.pelvonia.com/asteria/flowengine/rpc".equals(node.getNamespaceURI())){
				String localName = node.getLocalName();
				if(localName.equals("Parameter")){
					// If there are several Parameter children, each replaces the previous one, so
					// the last one wins.
					ret.setParams(parseParameter((Element)node));
				}else{
					map.put(localName, RequestUtil.getChildText((Element)node));
				}
			}
			node = node.getNextSibling();
		}
		ret.setNew(false);
		return ret;
	}

	private static VariableList parseParameter(Element el){
		VariableList ret = new VariableList();
		Node node = el.getFirstChild();
		while(node != null){
			if(RequestUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/rpc", "Value")){
				Element elValue = (Element)node;
				String name = elValue.getAttribute("name");
				String type = elValue.getAttribute("type");
				// A Value whose text cannot be converted to its declared type is dropped, and the
				// remaining values are still returned.
				try{
					Value v = new Value(Value.strToType(type), RequestUtil.getChildText(elValue));
					ret.putValue(name, v);
				}catch(ValueConvertException e){
					// values that cannot be converted are skipped
				}
			}
			node = node.getNextSibling();
		}
		return ret;
	}
}

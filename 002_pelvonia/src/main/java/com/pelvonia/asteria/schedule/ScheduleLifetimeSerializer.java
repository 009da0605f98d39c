/*
 * Converts ScheduleLifetime values to and from SOAP-encoded XML through the Apache SOAP mapping
 * registry. marshall writes a struct whose lifetimeType child holds the type's marshalled name,
 * followed by either a date or a count child chosen by that type. unmarshall reads lifetimeType
 * back, fetches the matching child and rebuilds the object with the matching constructor. Each
 * child is read through getItem, which uses getItemBean to find the element's encoding style and
 * declared type before the registry decodes it.
 */
package com.pelvonia.asteria.schedule;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.StringUtils;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScheduleLifetimeSerializer implements Serializer, Deserializer {

    @Override
	public void marshall(String inScopeEncStyle, Class javaType,
		 Object src, Object context, Writer sink, NSStack nsStack,
		 XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		 throws IllegalArgumentException, IOException {
		// This outer scope is popped at the very end, so every push inside is paired with a pop
		// before returning.
		nsStack.pushScope();
		if (src != null && !(src instanceof ScheduleLifetime)) {
		    throw new IllegalArgumentException();
		}
		if (src == null) {
		    SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
		} else {
		    ScheduleLifetime lifetime = (ScheduleLifetime) src;
		    SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
		    sink.write(StringUtils.lineSeparator);
		    nsStack.pushScope();
		    ScheduleLifetime.LifetimeType lifetimeType = lifetime.getType();
		    String typeName = lifetimeType.marshall();
		    xjmr.marshall(inScopeEncStyle, String.class, typeName, "lifetimeType", sink, nsStack, ctx);
		    sink.write(StringUtils.lineSeparator);
		    nsStack.popScope();
		    // Any type other than DATE takes the else branch and writes a count child.
		    if (lifetimeType == ScheduleLifetime.LifetimeType.DATE) {
		    	nsStack.pushScope();
		    	Date date = lifetime.getTime();
		    	if (date == null) {
		    		// A missing date is written as an explicit null element named date.
		    		SoapEncUtils.generateNullStructure(inScopeEncStyle, Date.class, "date", sink, nsStack, xjmr);
		    	} else {
		    		xjmr.marshall(inScopeEncStyle, Date.class, date, "date", sink, nsStack, ctx);
		    	}
			    sink.write(StringUtils.lineSeparator);
			    nsStack.popScope();
		    } else {
		    	nsStack.pushScope();
		        xjmr.marshall(inScopeEncStyle, Long.class, new Long(lifetime.getCount()), "count", sink, nsStack, ctx);
			    sink.write(StringUtils.lineSeparator);
		    	nsStack.popScope();
		    }
		    // Closes the element opened by generateStructureHeader, which uses context as the
		    // element name.
		    sink.write("</" + context + '>');
		}
		nsStack.popScope();
	}

    @Override
	public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
		 throws IllegalArgumentException {
		Element root = (Element) src;
		if (SoapEncUtils.isNull(root)) {
		    return new Bean(ScheduleLifetime.class, null);
		}
		// getItem throws IllegalArgumentException when the lifetimeType child is absent or does
		// not decode to a String.
		ScheduleLifetime.LifetimeType lifetimeType = ScheduleLifetime.LifetimeType.unmarshall((String)getItem(inScopeEncStyle, xjmr, ctx, root, "lifetimeType", String.class));
		if (lifetimeType == ScheduleLifetime.LifetimeType.DATE) {
			Date date = (Date)getItem(inScopeEncStyle, xjmr, ctx, root, "date", Date.class);
		    return new Bean(ScheduleLifetime.class, new ScheduleLifetime(date));
		}
		if (lifetimeType == ScheduleLifetime.LifetimeType.COUNT) {
			Long count = (Long)getItem(inScopeEncStyle, xjmr, ctx, root, "count", Long.class);
		    return new Bean(ScheduleLifetime.class, new ScheduleLifetime(count.longValue()));
		}
	    // Reached when lifetimeType is neither DATE nor COUNT.
	    throw new IllegalArgumentException();
	}

	private static Object getItem(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Element elem, String tagName, Class expectedClass) throws IllegalArgumentException {
	    // getElementsByTagName searches all descendants, not just direct children, and more than
	    // one match is rejected like a missing one.
	    NodeList matches = elem.getElementsByTagName(tagName);
	    if (matches != null && matches.getLength() == 1) {
			Bean beanItem = getItemBean(inScopeEncStyle, xjmr, ctx, (Element) matches.item(0));
			// The class must match exactly, so a subclass of the expected class or a null value
			// throws.
			if (beanItem != null && beanItem.value != null && beanItem.value.getClass().equals(expectedClass)) {
			    return beanItem.value;
			}
	    }
	    throw new IllegalArgumentException();
	}

	private static Bean getItemBean(String inScopeEncStyle, XMLJavaMappingRegistry xjmr, SOAPContext ctx, Element elem) {
	    // An encodingStyle attribute on the child overrides the encoding style inherited from the
	    // enclosing element.
	    String declEncStyle = DOMUtils.getAttributeNS(elem, "http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle");
	    String actualEncStyle = (declEncStyle != null) ? declEncStyle : inScopeEncStyle;
	    // The element's declared type decides which deserializer the registry picks.
	    QName declItemType = SoapEncUtils.getTypeQName(elem);
	    QName actualItemType = declItemType;
	    return xjmr.unmarshall(actualEncStyle, actualItemType, elem, ctx);
	}

}

/*
 * Converts ScheduleStart objects to and from a SOAP-encoded struct that has a single date member.
 * marshall writes the struct header, then the date or an explicit null structure when getTime
 * returns null, and then the closing tag. unmarshall walks the direct child elements, decodes each
 * through the mapping registry and keeps only the date.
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

public class ScheduleStartSerializer implements Serializer, Deserializer {
	public void marshall(String inScopeEncStyle, Class javaType, Object src, Object context, Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException, IOException {
		nsStack.pushScope();

		// The type check comes before any output, so a wrong class throws without writing to the
		// sink.
		if (src != null && !(src instanceof ScheduleStart)) {
			throw new IllegalArgumentException();
		}

		if (src == null) {
			SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
		} else {
			ScheduleStart ss = (ScheduleStart) src;

			// Start of struct.
			SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
			sink.write(StringUtils.lineSeparator);

			// Member: date
			nsStack.pushScope();
			Date date = ss.getTime();
			// A null date still produces a date element, marked null. unmarshall then throws if
			// the date it reads back is null.
			if (date == null) {
				SoapEncUtils.generateNullStructure(inScopeEncStyle, Date.class, "date", sink, nsStack, xjmr);
			} else {
				xjmr.marshall(inScopeEncStyle, Date.class, date, "date", sink, nsStack, ctx);
			}
			sink.write(StringUtils.lineSeparator);
			nsStack.popScope();

			// Finish off.
			sink.write("</" + context + '>');
		}
		nsStack.popScope();
	}

	public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException {
		Element root = (Element) src;
		if (SoapEncUtils.isNull(root)) {
			return new Bean(ScheduleStart.class, null);
		}

		// Stays null until a date child has been decoded, so the check after the loop also catches
		// a struct with no children.
		Date date = null;
		Element elem = DOMUtils.getFirstChildElement(root);
		// Only direct children are visited. Each one is decoded by the registry before its tag
		// name is checked, so an unknown element can fail inside the registry before the name
		// check is reached.
		while (elem != null) {
			// Get the encoding style, value, type, and name for the member.
			String declEncStyle = DOMUtils.getAttributeNS(elem, "http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle");
			// An encodingStyle declared on the element itself overrides the one inherited from the
			// enclosing scope.
			String actualEncStyle = declEncStyle != null ? declEncStyle : inScopeEncStyle;
			QName declItemType = SoapEncUtils.getTypeQName(elem);
			QName actualItemType = declItemType;
			Bean itemBean = xjmr.unmarshall(actualEncStyle, actualItemType, elem, ctx);

			// Only the date member is accepted.
			String tagName = elem.getTagName();
			if (tagName.equals("date")) {
				// If several date elements appear, each overwrites the previous one, so the last
				// one wins.
				date = (Date)itemBean.value;
			} else {
				throw new IllegalArgumentException("Unknown element '" + tagName + "' while unmarshalling a ScheduleStart");
			}
			elem = DOMUtils.getNextSiblingElement(elem);
		}
		// A missing or null date throws an exception without a message.
		if (date == null) throw new IllegalArgumentException();
		return new Bean(ScheduleStart.class, new ScheduleStart(date));
	}
}

/*
 * Extends the inherited SerializableSerializer handling of Trigger with an extra "info" element
 * for ScheduleTrigger objects. postMarshall writes the trigger's ScheduleInfo, or a null structure
 * when it has none, and unmarshall lets the base class build the bean before reading "info" back
 * into it, so both methods must use the same element name.
 */
package com.pelvonia.asteria.flowengine2.soap.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.soap.Marshaller;

import java.io.IOException;
import java.io.Writer;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.StringUtils;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TriggerSerializer2 extends SerializableSerializer {

	@Override
	protected Class getTargetClass() {
		return Trigger.class;
	}

	@Override
	protected void postMarshall(String inScopeEncStyle, Class javaType, Object src, Object context, Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
			throws IllegalArgumentException, IOException {
		// Other Trigger types get no extra element; only ScheduleTrigger carries a ScheduleInfo.
		if (!(src instanceof ScheduleTrigger)) {
			return;
		}

		ScheduleTrigger item = (ScheduleTrigger) src;
		// The scope opened here is popped at the end, keeping namespace declarations made while
		// writing "info" out of sibling elements.
		nsStack.pushScope();

		// ScheduleInfo を処理
		if (item.getScheduleInfo() == null) {
			// A missing ScheduleInfo still yields an "info" element, marked null, so the reader
			// always finds one.
			SoapEncUtils.generateNullStructure(inScopeEncStyle, ScheduleInfo.class, "info", sink, nsStack, xjmr);
		} else {
			xjmr.marshall(inScopeEncStyle, ScheduleInfo.class, item.getScheduleInfo(), "info", sink, nsStack, ctx);
		}
		sink.write(StringUtils.lineSeparator);

		// Pop the namespace scope
		nsStack.popScope();
	}

	@Override
	public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
			throws IllegalArgumentException {
		Bean ret = super.unmarshall(inScopeEncStyle, elementType, src, xjmr, ctx);
		// The cast assumes the node is an Element; any other Node type throws ClassCastException.
		Element root = (Element) src;

		if (ret.value instanceof ScheduleTrigger) {
			ScheduleTrigger trigger = (ScheduleTrigger) ret.value;
			// Reads the "info" child written by postMarshall and restores it on the trigger.
			ScheduleInfo info = (ScheduleInfo) Marshaller.getItem(inScopeEncStyle, xjmr, ctx, root, "info", ScheduleInfo.class);
			trigger.setScheduleInfo(info);
		}

		return ret;
	}
}

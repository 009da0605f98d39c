/*
 * Converts polling triggers to and from DOM elements. assignTo writes either serialized schedule
 * info or an id property, then an optional in-process mode, an optional original id, a Related
 * element holding the action, and common properties. parse reads the same children back in any
 * order and rebuilds a PollingTrigger. Subclasses supply assignPollingActionTo and
 * parsePollingAction, and these two must use matching formats for the action inside Related.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.schedule.ScheduleInfoSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.AbstractTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerSerializer;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serializer class for Polling Trigger.
 */
public abstract class PollingTriggerSerializer extends
		AbstractTriggerSerializer implements TriggerSerializer {
	private static final String V_ID = "id";
	private static final String V_INPROCESS_ACTION = "inprocessAction";
	private static final String V_ORIGINAL_ID = "originalId";

	@Override
	public void assignTo(Trigger trigger, Element el, boolean bExport) {
		Document doc = el.getOwnerDocument();

		PollingTrigger pt = (PollingTrigger) trigger;

		// On export the original id is used, otherwise the schedule id; it becomes the schedule
		// element's id attribute on export, or the id property when there is no schedule info.
		String id = bExport ? pt.getOriginalId() : pt.getScheduleId();

		if (pt.getScheduleInfo() != null) {
			ScheduleInfoSerializer ser = new ScheduleInfoSerializer(doc, "sc");
			Element elInfo = ser.serialize(pt.getScheduleInfo());

			if (bExport) {
				elInfo.setAttribute("id", id);

				// Exported schedules carry no user name
				Element elUser = DOMUtil.getChildNS(elInfo,
						"http://www.pelvonia.com/asteria/scheduler", "UserName");
				if (elUser != null) {
					elInfo.removeChild(elUser);
				}
			}

			el.appendChild(elInfo);
		} else {
			// Without schedule info only the id is stored, so parse rebuilds the trigger through
			// the id constructor.
			Element prop = doc.createElementNS(
					"http://www.pelvonia.com/asteria/flowengine/triggers",
					"Property");
			prop.setAttribute("name", V_ID);
			DOMUtil.setChildText(prop, id);
			el.appendChild(prop);
		}

		// Only wait mode is written; parse falls back to INPROCESS_SKIP when the property is
		// absent, so skip needs no element.
		if (pt.getInProcessAction() == PollingTrigger.INPROCESS_WAIT) {
			Element prop = doc.createElementNS(
					"http://www.pelvonia.com/asteria/flowengine/triggers",
					"Property");
			prop.setAttribute("name", V_INPROCESS_ACTION);
			DOMUtil.setChildText(prop, "wait");
			el.appendChild(prop);
		}

		// The original id is kept only in non-export output, and only when it differs from the
		// schedule id; otherwise parse leaves it null.
		if (!bExport && !pt.getScheduleId().equals(pt.getOriginalId())) {
			Element prop = doc.createElementNS(
					"http://www.pelvonia.com/asteria/flowengine/triggers",
					"Property");
			prop.setAttribute("name", V_ORIGINAL_ID);
			DOMUtil.setChildText(prop, pt.getOriginalId());
			el.appendChild(prop);
		}

		Element related = doc.createElementNS(
				"http://www.pelvonia.com/asteria/flowengine/triggers",
				"Related");
		assignPollingActionTo(pt.getPollingAction(), related, bExport);
		el.appendChild(related);

		assignCommonProperties(trigger, el);
	}

	@Override
	public Trigger parse(Element el) {
		String type = el.getAttribute("type");

		PollingAction action = null;
		ScheduleInfo info = null;
		String id = null;
		String orgId = null;
		int inprocessAction = PollingTrigger.INPROCESS_SKIP;

		// Children are matched by name rather than position, so their order is free; a repeated
		// property keeps its last value and unknown property names are ignored.
		for (Node node = el.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (isTarget(node, "Related")) {
				action = parsePollingAction(type, (Element) node);
			} else if (isTarget(node, "Property")) {
				Element child = (Element) node;
				String value = DOMUtil.getChildText(child);
				String name = child.getAttribute("name");

				if (name.equals(V_ID)) {
					id = value;
				} else if (name.equals(V_INPROCESS_ACTION)) {
					// Any value other than "wait" leaves the mode at skip.
					if ("wait".equals(value)) {
						inprocessAction = PollingTrigger.INPROCESS_WAIT;
					}
				} else if (name.equals(V_ORIGINAL_ID)) {
					orgId = value;
				}
			} else if (DOMUtil.isQName(node,
					"http://www.pelvonia.com/asteria/scheduler",
					"ScheduleInfo")) {
				ScheduleInfoSerializer parser = new ScheduleInfoSerializer();
				info = parser.parse((Element) node);
			}
		}

		// No trigger is built without a parsed action, or when neither schedule info nor an id
		// property was found.
		if (action == null || (info == null && id == null)) {
			return null;
		}

		PollingTrigger ret = null;

		// Schedule info wins over an id property when both are present.
		if (info != null) {
			ret = new PollingTrigger(type, info, action);
		} else {
			ret = new PollingTrigger(type, id, action);
		}

		ret.setInProcessAction(inprocessAction);
		ret.setOriginalId(orgId);

		parseCommonProperties(ret, el);

		return ret;
	}

	// ---------------------------------------------------------------
	// Abstract methods
	// ---------------------------------------------------------------
	protected abstract void assignPollingActionTo(PollingAction action,
			Element el, boolean bExport);

	protected abstract PollingAction parsePollingAction(String type, Element el);

	// ---------------------------------------------------------------
	// Overridden methods
	// ---------------------------------------------------------------
	@Override
	public void prepareImport(Element el, String username) {
		// The schedule-specific import step runs before the inherited one.
		ScheduleTriggerSerializer.prepareImportForSchedule(el, username);

		super.prepareImport(el, username);
	}
}

/*
 * Converts schedule triggers to and from DOM elements, and rewrites them for import. assignTo
 * writes one of two things: the serialized ScheduleInfo, or just an id Property. It then adds
 * optional originalId, the related trigger object, deleteOnEnd (only when false), the project
 * parameters as Value children, and the common properties. parse walks the children and rebuilds
 * the trigger. It returns null when the related object is missing, or when neither a ScheduleInfo
 * nor an id is found. prepareImportForSchedule gives an incoming element a fresh UUID and the
 * importing user. It keeps the previous ID as an originalId Property, which assignTo later emits
 * as the id on export.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.flowengine2.schedule.ScheduleInfoSerializer;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ScheduleTriggerSerializer extends AbstractTriggerSerializer implements TriggerSerializer
{
	private static final String SCHEDULE_PREFIX = "sc";
	private static final String V_ID = "id";
	private static final String V_DELETE_ON_END = "deleteOnEnd";
	private static final String V_PARAMS = "params";
	private static final String V_ORIGINAL_ID = "originalId";
	private static final String E_VALUE = "Value";
	
	@Override
	public void assignTo(Trigger trigger, Element el, boolean bExport)
	{
		Document doc = el.getOwnerDocument();
		ScheduleTrigger st = (ScheduleTrigger)trigger;

		// On export the original ID stands in for the schedule ID, so re-importing a file yields
		// the same originalId chain rather than the locally assigned UUID.
		String id = bExport ? st.getOriginalId(): st.getScheduleId();
		
		// スケジュールの作成
		if (st.getScheduleInfo() != null)
		{
			ScheduleInfoSerializer ser = new ScheduleInfoSerializer(doc, SCHEDULE_PREFIX);
			Element elInfo = ser.serialize(st.getScheduleInfo());
			if (bExport)
			{
				elInfo.setAttribute(V_ID, id);
				
				// The scheduler UserName child is removed on export; prepareImportForSchedule
				// writes the importing user back in.
				Element elUser = DOMUtil.getChildNS(elInfo, "http://www.pelvonia.com/asteria/scheduler", "UserName");
				if (elUser != null)
				{
					elInfo.removeChild(elUser);
				}
			}
			el.appendChild(elInfo);
		}
		else
		{
			// Without schedule info only the ID reference is written; parse accepts this form as
			// long as the id Property is present.
			Element prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
			prop.setAttribute("name", V_ID);
			DOMUtil.setChildText(prop, id);
			el.appendChild(prop);
		}
		
		// 元ID
		if (!bExport)
		{
			// Only written outside export and only when the two IDs differ, for example after an
			// import replaced the ID; getScheduleId must be non-null here.
			if (!st.getScheduleId().equals(st.getOriginalId()))
			{
				Element prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
				prop.setAttribute("name", V_ORIGINAL_ID);
				DOMUtil.setChildText(prop, st.getOriginalId());
				el.appendChild(prop);
			}
		}
		
		// 発火対象オブジェクト
		el.appendChild(serializeTriggerObject(doc, st.getTriggerObject(), bExport));
		
		// 終了後削除フラグ
		if (!st.isDeleteOnEnd())
		{
			Element prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
			prop.setAttribute("name", V_DELETE_ON_END);
			DOMUtil.setChildText(prop, Boolean.FALSE.toString());
			el.appendChild(prop);
		}
		
		// プロジェクトパラメータ
		if (st.getParams() != null)
		{
			// processParams returns null for an empty list, so no empty params Property is
			// emitted.
			Element prop = processParams(doc, st.getParams());
			if (prop != null)
			{
				el.appendChild(prop);
			}
		}
	
		// 共通プロパティ
		assignCommonProperties(trigger, el);
	}

	@Override
	public Trigger parse(Element el)
	{
		TriggerObject to = null;
		ScheduleInfo info = null;
		String id = null;
		String orgId = null;
		VariableList vl = null;
		// Defaults to true to match assignTo, which omits the property when the flag is true.
		boolean bDeleteOnEnd = true;
		
		for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling())
		{
			if (isTarget(node, "Related"))
			{
				to = parseTriggerObject((Element)node);
			}
			else if (isTarget(node, "Property"))
			{
				Element child = (Element)node;
				String value = DOMUtil.getChildText(child);
				String name = child.getAttribute("name");
				
				if (name.equals(V_ID))
				{
					id = value;
				}
				else if (name.equals(V_PARAMS))
				{
					vl = parseParams(child);
				}
				else if (name.equals(V_DELETE_ON_END))
				{
					// Boolean.valueOf is true only for "true" ignoring case; any other text, or
					// null, gives false.
					bDeleteOnEnd = Boolean.valueOf(value).booleanValue();
				}
				else if (name.equals(V_ORIGINAL_ID))
				{
					orgId = value;
				}
			}
			else if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/scheduler", "ScheduleInfo"))
			{
				ScheduleInfoSerializer parser = new ScheduleInfoSerializer();
				info = parser.parse((Element)node);
			}
		}

		// A trigger needs its related object plus either a ScheduleInfo or an id; otherwise
		// parsing yields null.
		if (to == null || (info == null && id == null))
		{
			return null;
		}

		ScheduleTrigger ret = null;
		// When both a ScheduleInfo and an id Property are present, the ScheduleInfo wins and the
		// id is ignored.
		if (info != null)
		{
			ret = new ScheduleTrigger(info, to);
		}
		else
		{
			ret = new ScheduleTrigger(id, to);
		}
		// vl stays null when no params Property was found, so setParams receives null in that
		// case.
		ret.setParams(vl);
		ret.setDeleteOnEnd(bDeleteOnEnd);
		ret.setOriginalId(orgId);
		
		parseCommonProperties(ret, el);
		
		return ret;
	}

	@Override
	public void prepareImport(Element el, String username)
	{
		// The schedule ID and user are rewritten before the superclass's import preparation runs.
		prepareImportForSchedule(el, username);
		super.prepareImport(el, username);
	}
	
	/**
	 * Only the ScheduleInfo child is rewritten when present; otherwise only the first id Property
	 * is. getAttribute returns "" rather than null for a missing id, so a ScheduleInfo child
	 * always leads to an originalId Property.
	 */
	public static void prepareImportForSchedule(Element el, String username)
	{
		// ScheduleInfoが存在すれば、それを処理する。
		Element elScheduleInfo = DOMUtil.getChildNS(el, "http://www.pelvonia.com/asteria/scheduler", "ScheduleInfo");
		
		String newId = new UUID().toString();
		String orgId = null;
		if (elScheduleInfo != null)
		{
			// ID置換
			orgId = elScheduleInfo.getAttribute("id");
			elScheduleInfo.setAttribute("id", newId);
			
			// ユーザ名置換
			Element elUser = DOMUtil.getChildNS(elScheduleInfo, "http://www.pelvonia.com/asteria/scheduler", "UserName");
			if (elUser != null)
			{
				DOMUtil.setChildText(elUser, username);
			}
			else
			{
				// The sc prefix matches SCHEDULE_PREFIX used when serializing the schedule info.
				elUser = el.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/scheduler", "sc:UserName");
				DOMUtil.setChildText(elUser, username);
				elScheduleInfo.appendChild(elUser);
			}
		}
		else
		{
			// ScheduleIdの置換
			for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling())
			{
				if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/triggers", "Property"))
				{
					Element elProp = (Element)node;
					if (V_ID.equals(elProp.getAttribute("name")))
					{
						orgId = DOMUtil.getChildText(elProp);
						DOMUtil.setChildText(elProp, newId);
						break;
					}
				}
			}
		}
		
		// orgId stays null only when there is no ScheduleInfo child and no id Property, and then
		// nothing is appended.
		if (orgId != null)
		{
			// 元IDを追加
			Element elOrgId = el.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
			elOrgId.setAttribute("name", V_ORIGINAL_ID);
			DOMUtil.setChildText(elOrgId, orgId);
			el.appendChild(elOrgId);
		}
	}
	
	
	/** プロジェクトパラメータを処理します。 */
	private Element processParams(Document doc, VariableList vl)
	{
		if (vl == null || vl.size() == 0)
		{
			return null;
		}
		
		Element el = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
		el.setAttribute("name", V_PARAMS);
		
		for (int i=0; i<vl.size(); i++)
		{
			String name = vl.getName(i);
			Value v = vl.getValue(name);

			Element elValue = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", E_VALUE);
			elValue.setAttribute("name", name);
			// The type attribute is omitted for string values; parseParams falls back to the
			// string type when strToType yields null.
			if (v != null && !Value.TYPE_STRING.toString().equals(v.getType().toString()))
			{
				elValue.setAttribute("type", v.getType().toString());
			}
			// A null value still produces a named Value element, just without text.
			if ((v != null) && (!v.isNull()))
			{
				DOMUtil.setChildText(elValue, v.strValue());
			}
			el.appendChild(elValue);
		}
		
		return el;
	}
	
	
	/** プロジェクトパラメータを解析します。 */
	private VariableList parseParams(Element el)
	{
		VariableList vl = new VariableList();

		for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling())
		{
			if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/triggers", E_VALUE))
			{
				Element elValue = (Element)node;
				String name = elValue.getAttribute("name");
				Value.Type type = Value.strToType(elValue.getAttribute("type"));
				if (type == null)
				{
					type = Value.TYPE_STRING;
				}
				String value = DOMUtil.getChildText(elValue);
				// Value elements with an empty or missing name attribute are skipped.
				if (name.length() > 0)
				{
					// 型変換に失敗した場合、文字列型になる。
					try
					{
						vl.putValue(name, new Value(type, value));
					}
					catch (ValueConvertException e)
					{
						// If the text cannot be converted to the declared type, the same text is
						// kept as a string value instead of failing.
						vl.putValue(name, new Value(value));
					}
				}
			}
		}
		
		return vl;
	}
}

/*
 * Writes a Flow into a DOM Element, the counterpart of FlowParser. The base serializer emits the
 * holder content, with components written by ComponentSerializer. Variables and SystemVariables
 * child elements are then appended only when non-empty, using the element and attribute names the
 * parser reads back.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolderSerializer;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectSerializer;
import com.pelvonia.asteria.flowbuilder2.component.ComponentSerializer;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.namedef.NameDef;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlowSerializer
		extends BaseHolderSerializer
		implements FlowConstants
{
	public FlowSerializer(Document doc) { super(doc); }

	protected BaseObjectSerializer createObjectSerializer()
	{
		return new ComponentSerializer(getDocument());
	}

	public Element serialize(Flow flow)
	{
		Element elFlow = createElement("Flow");
		processBaseHolder(flow, elFlow);
		VariableDefinition vd = flow.getFlowVariables();
		if (vd.size() > 0)
		{
			Element elVar = createElement("Variables");
			vd.assignTo(elVar);
			// Any name attribute written by assignTo is removed, so the Variables element carries
			// none.
			elVar.removeAttribute("name");
			elFlow.appendChild(elVar);
		}
		NameDef[] sv = flow.getSystemVariables();
		if (sv != null && sv.length > 0)
		{
			Element elSysVar = createElement("SystemVariables");
			for (int i = 0; i < sv.length; i++)
			{
				Element elField = createElement("Field");
				// Only each system variable's name is stored; on load FlowParser rebuilds the
				// NameDef from that name.
				elField.setAttribute("name", sv[i].getName());
				elSysVar.appendChild(elField);
			}
			elFlow.appendChild(elSysVar);
		}
		return elFlow;
	}
}

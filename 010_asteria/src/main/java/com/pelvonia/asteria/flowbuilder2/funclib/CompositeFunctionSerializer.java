/*
 * Writes a CompositeFunction as a Function element in the flow-engine namespace, carrying name and
 * id attributes. processBaseHolder appends frame info, a Variables element only when there are
 * variables, the properties and the model, then an empty Mappings element in the mapper namespace
 * and the description. Descriptions, layers, objects and links are then written inside Mappings
 * rather than directly under Function.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.description.Description;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompositeFunctionSerializer extends MappingSerializer
                                         implements FlowConstants {
	public CompositeFunctionSerializer(Document doc) {
		super(doc);
	}


	public Element serialize(Mappings map) {
		CompositeFunction func = (CompositeFunction)map;

		setNamespace("fe", "http://www.pelvonia.com/asteria/flowengine");

		Element elFunc = createElement("Function");
		processBaseHolder(map, elFunc);

		return elFunc;
	}

	protected void processBaseHolder(BaseHolder holder, Element el) {
		CompositeFunction func = (CompositeFunction)holder;

        setNamespace("fe", "http://www.pelvonia.com/asteria/flowengine");

        // Name and id are written as attributes before any child so the element carries its
        // identity whatever content follows.
        el.setAttribute("name", func.getName());
    	el.setAttribute("id", func.getId());

		processFrameInfo(func, el);

        VariableDefinition vd = func.getVariables();
        if (vd.size() > 0) {
        	Element elVar = createElement("Variables");
        	vd.assignTo(elVar);
        	// Any name attribute that assignTo writes is dropped, so the Variables element carries
        	// only the variable content.
        	elVar.removeAttribute("name");
        	el.appendChild(elVar);
        }

		processProperties(el, func);

		processModel(func, el);

		// The prefix switches to the mapper namespace before Mappings is created, so that element
		// is in the mapper namespace.
		setNamespace("mp", "http://www.pelvonia.com/asteria/mapper");
		Element elMap = createElement("Mappings");
		el.appendChild(elMap);

        // The description is appended to the Function element after Mappings and marked not
        // visible.
        Description desc = holder.getDescription();
        if (desc != null) {
		    Element elDesc = getDescriptionSerializer().serialize(desc);
		    elDesc.setAttribute("visible", Boolean.FALSE.toString());
		    el.appendChild(elDesc);
        }

		processDescriptions(func, elMap);

		processLayers(func, elMap);

        processObjects(func, elMap);

        processLinks(func, elMap);
	}

}

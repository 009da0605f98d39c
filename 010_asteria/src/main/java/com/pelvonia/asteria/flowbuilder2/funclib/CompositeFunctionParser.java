/*
 * Reads a composite function from XML into a CompositeFunction by extending the generic mapping
 * parser. A Variables element is assigned into the function's existing variable definition, a
 * Mappings element in the mapper namespace builds the tables and switches the target namespace
 * before its children are parsed, and an Unknown element builds the tables before base handling.
 * postProcess calls init last, so loading values does not trigger model rebuilds.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

public class CompositeFunctionParser extends MappingParser
                                     implements FlowConstants {
	public CompositeFunctionParser(CompositeFunction func, FunctionLib owner) {
		super(func, owner);

		setTargetNamespace("http://www.pelvonia.com/asteria/flowengine");
	}


	protected void processOtherElement(Element el, BaseHolder holder)
	    			throws ParseException {
		if (isTarget(el, "Variables")) {
		    VariableDefinition vd;
            vd = ((CompositeFunction)holder).getVariables();
            vd.assign(el);
        } else if (DOMUtil.isQName(el, "http://www.pelvonia.com/asteria/mapper", "Mappings")) {
        	CompositeFunction func = (CompositeFunction)holder;
        	// The variable root is built from the variables read so far; since listeners are
        	// attached only in postProcess, variables read after this point would not rebuild it.
        	func.prepareTable();

			setTargetNamespace("http://www.pelvonia.com/asteria/mapper");
        	processChildElements(el, func);
		} else if (isTarget(el, "Unknown")) {
			CompositeFunction func = (CompositeFunction)holder;
			func.prepareTable();
			super.processOtherElement(el, func);
        } else {
            super.processOtherElement(el, holder);
        }
	}

	protected void postProcess(BaseHolder holder) {
		super.postProcess(holder);

		CompositeFunction func = (CompositeFunction)holder;

		func.init();
	}

}

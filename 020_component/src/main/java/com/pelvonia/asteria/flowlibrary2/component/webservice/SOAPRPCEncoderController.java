/*
 * Design-time event listener that binds the encoder's Field(Input) category property to the field
 * definition of the component's default input stream. It does this when a component is created,
 * and repeats it for a clone so the copy follows its own stream.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

public class SOAPRPCEncoderController extends BaseObjectAdapter{

	public void created(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();
		
		StreamDefinition sd = ((ComponentInputConnector)c.getDefaultInputConnector()).getStreamDefinition();
		CategoryProperty cp = (CategoryProperty) c.getAdditionalProperty("Field(Input)");
		// This check runs only with assertions enabled; otherwise a null sd fails at the next line
		// with a NullPointerException.
		assert(sd != null && cp != null);
		
		cp.setSyncFieldDefinition(sd.getFieldDefinition());
	}
	
	public void cloned(BaseObjectCloneEvent e) {
		created(e);
	}
	
}

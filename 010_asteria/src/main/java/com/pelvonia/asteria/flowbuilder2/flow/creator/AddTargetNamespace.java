/*
 * Offers target namespace choices in an editable combo, so the user can also type one. Each init
 * clears it and lists a fixed service URN first. When the context is a ServerHomeNode, it then
 * adds the target object URI of each "soap" trigger, skipping any URI already listed.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

class AddTargetNamespace
	extends AddComponent {

	public AddTargetNamespace(String keyword) {
		super(keyword, new JComboBox());
		
		((JComboBox)_component).setEditable(true);
	}

	public void init(RootContext rc) {
		JComboBox c = (JComboBox)_component;
		c.removeAllItems();
		
		List list = new ArrayList();
		list.add("urn:asteria-service-flowservice");
		
		if(rc instanceof ServerHomeNode) {
			Trigger[] triggers = ((ServerHomeNode)rc).getTriggers("soap");
			if(triggers != null) {
				for(int i=0; i<triggers.length; i++) {
					// Every "soap" trigger is taken to be a SOAPTrigger.
					SOAPTrigger st = (SOAPTrigger)(Object)triggers[i];
					if(!list.contains(st.getTargetObjectURI()))
						list.add(st.getTargetObjectURI());
				}
			}
		}
		
		for(int i=0; i<list.size(); i++)
			c.addItem(list.get(i));
	}
}

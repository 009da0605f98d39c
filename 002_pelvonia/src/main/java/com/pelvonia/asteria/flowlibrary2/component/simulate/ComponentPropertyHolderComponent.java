/*
 * Pass-through flow component: execute hands the input stream on and reports success. clone also
 * copies properties: each Cloneable property that super.clone did not register under the same name
 * is cloned and registered on the copy, and other properties are skipped.
 */
package com.pelvonia.asteria.flowlibrary2.component.simulate;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.Property;

public class ComponentPropertyHolderComponent extends SimpleComponent {

	@Override
	public String getComponentName() {
		return "ComponentPropertyHolderComponent";
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		passStream();
		return true;
	}

	@Override
	public Object clone() {
		ComponentPropertyHolderComponent cmp = (ComponentPropertyHolderComponent)super.clone();
		int len = this.getPropertyCount();
		for (int pp = 0; pp < len; pp ++) {
			Property prop = getProperty(pp);
			if (cmp.getProperty(prop.getName()) == null) {
				if (prop instanceof Cloneable) {
					cmp.registerProperty((Property)prop.clone());
				}
			}
		}
		return cmp;
	}
	
	
}

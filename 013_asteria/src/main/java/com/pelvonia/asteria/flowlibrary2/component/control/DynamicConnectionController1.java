/*
 * Reacts to a property change by setting the component's Connection property to the new value as
 * its connection type. Outside loading and undo/redo, it also resets the selected connection to
 * the first choice offered for that type.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.property.ConnectionProperty;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.undo.UndoManager;

public class DynamicConnectionController1 implements PropertyChangeListener {

	@Override
	public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
	}

	@Override
	public void propertyChanged(PropertyChangeEvent e) {
		String newValue = e.getProperty().getValueAsString();
		BaseObject c = (BaseObject)e.getProperty().getOwner();

		ConnectionProperty conProp = (ConnectionProperty)PropertyUtil.getNakedProperty(c.getProperty("Connection"));

		if (conProp != null) {
			conProp.setConnectionType(newValue);
			// While loading, only the type is set, so the connection value being loaded is kept.
			if (c.isLoading()) {
				return;
			}
			
			UndoManager um = UndoManager.getCurrentUndoManager();
			if (um != null && um.inProcess()) {
				return;	// 取り消し/やり直し時にはUndochain動作不要
			}
			
			// ConnectionPropertyを設定
			Object value = null;
			// With no choices for the new type, the value is set to null.
			Object[] items = conProp.getChoiceItems();
			if (items != null && items.length > 0) {
				value = items[0];
			}

			try {
				conProp.setValue(value);
			}
			catch(PropertyException ex) {
			}
		}
	}
}

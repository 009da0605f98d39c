/*
 * Keeps a JDBC SQL call component's stream pass-through settings in step with its mode property.
 * propertyChanging first runs StreamPassThroughProperty.check on the stream format the new mode
 * would need, and that check can veto the change. propertyChanged then sets up the default output
 * connector, the pass-through icon and the LoopProcess property to match. Modes "SQL" and
 * "Procedure" pass the input stream through; any other value, including null, does not.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.property.StreamPassThroughProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import javax.swing.undo.UndoableEdit;

public class JDBCSQLCallPassThroughController implements PropertyChangeListener {
	
	public void propertyChanged(PropertyChangeEvent event) {
		Component component = (Component)event.getProperty().getOwner();
		ComponentOutputConnector outputConnector = (ComponentOutputConnector)component.getDefaultOutputConnector();
		String mode = (String)event.getNewValue();
		String passThrough = null;
		Property loopProp = component.getProperty("LoopProcess");
		// The match is case-sensitive, so "sql" counts as a mode without pass-through.
		boolean isPassThroughMode = "SQL".equals(mode) || "Procedure".equals(mode);

		if (isPassThroughMode) {
			// ストリーム引継ぎ可
			loopProp.setVisible(false);
			outputConnector.setAcceptStreamFormat(1023);
			outputConnector.setStreamPassThrough("default");
			component.setDrawStreamPassThroughIcon(true);
			
			try {
				// Looping is turned off while LoopProcess is hidden, and the undo edit is added to
				// the event, so undoing the mode change also restores the old LoopProcess value.
				UndoableEdit undo = loopProp.setValue(Boolean.FALSE);
				if (undo != null) event.addUndo(undo);
			}
			catch (PropertyException ex) {ex.printStackTrace();}
		}
		else {
			// ストリーム引継ぎ不可
			loopProp.setVisible(true);
			// Leaving pass-through mode shows LoopProcess again but keeps whatever value it has.
			outputConnector.setAcceptStreamFormat(16);
			outputConnector.setStreamPassThrough(null);
			component.setDrawStreamPassThroughIcon(false);
		}
	}

	public void propertyChanging(PropertyChangeEvent event)
		throws PropertyChangeVetoException
	{
		Component component = (Component)event.getProperty().getOwner();
		ComponentOutputConnector outputConnector = (ComponentOutputConnector)component.getDefaultOutputConnector();
		String mode = (String)event.getNewValue();

		boolean isPassThroughMode = "SQL".equals(mode) || "Procedure".equals(mode);

		// ストリーム引継ぎ設定のチェック
		int streamFormat = isPassThroughMode ?
			ComponentUtil.getInputConnectorStreamFormat((ComponentInputConnector)component.getDefaultInputConnector()) : 16;
		// In pass-through mode the format comes from the default input connector. Otherwise the
		// fixed 16 is checked, the same value propertyChanged sets on the output connector.
		StreamPassThroughProperty.check(outputConnector,streamFormat,event.getProperty().getDisplayName());
	}
}

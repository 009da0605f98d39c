/*
 * Copies a property's new value into its owner's description text, but only while that description
 * still matches the old value or is empty, so a description edited by hand is left alone. Changes
 * during loading, or while the undo manager is processing, are ignored. Each sync adds a
 * DescriptionChangeCommand to the event so that it undoes together with the property change.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.command.DescriptionChangeCommand;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionFactory;
import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.undo.UndoManager;

public class DescriptionSynchronizer implements PropertyChangeListener, Cloneable
{

	/* (non-Javadoc)
	 * @see com.pelvonia.gui.property.event.PropertyChangeListener#propertyChanged(com.pelvonia.gui.property.event.PropertyChangeEvent)
	 */
	public void propertyChanged(PropertyChangeEvent e)
	{
		if(!(e.getProperty().getOwner() instanceof DescriptionHolder)) return;
		
		DescriptionHolder dh = (DescriptionHolder)e.getProperty().getOwner();
		
		if(dh instanceof BaseObject)
		{
			if(((BaseObject)dh).isLoading()) return;
		}

		UndoManager um = UndoManager.getCurrentUndoManager();
		if(um != null && um.inProcess()) return;

		String ov = (e.getOldValue() == null ? null : e.getOldValue().toString());
		String nv = (e.getNewValue() == null ? null : e.getNewValue().toString());
		
		boolean bSync = false;

		// Example: a value changing from "A" to "B" syncs when the description reads "A" but not
		// when it reads "note"; with no old value, only a missing or empty description syncs.
		if(ov == null)
		{
			bSync = (dh.getDescription() == null || dh.getDescription().getText() == null || dh.getDescription().getText().length() == 0);
		}
		else
		{
			bSync = (dh.getDescription() != null && ov.equals(dh.getDescription().getText()));
		}
		
		if(!bSync) return;

		//
		// Sync
		//
		Description desc = dh.getDescription();
		
		// A missing description is created, shown and placed at its default location before the
		// text is set.
		if(desc == null)
		{
			desc = DescriptionFactory.newInstance("");
			dh.setDescription(desc);
			dh.setDescriptionVisible(true);
			dh.setDescriptionLocationToDefault();
		}

		// The clone keeps the text as it was before setText, for the undo command.
		Description old = (Description)desc.clone();
		desc.setText(nv);

		e.addUndo(new DescriptionChangeCommand(desc, old));
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.gui.property.event.PropertyChangeListener#propertyChanging(com.pelvonia.gui.property.event.PropertyChangeEvent)
	 */
	public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException
	{
	}
	
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}
}

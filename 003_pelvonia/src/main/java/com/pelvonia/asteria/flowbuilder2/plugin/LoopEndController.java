/*
 * After a change to a property it listens on, tells the current flow panel to refresh its
 * loop-start state. Components still loading and contexts without a flow panel are skipped.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

public class LoopEndController
	implements PropertyChangeListener, CommonMark
{
	public LoopEndController()
	{
	}


	public void propertyChanged(PropertyChangeEvent e)
	{
		Component c = (Component)e.getProperty().getOwner();
		// Changes made while the component loads are ignored, so loading a flow does not fire one
		// refresh per property.
		if (c == null || c.isLoading()) return;
		
		Context ctx = Application.getInstance().getCurrentContext();
		if (ctx == null || !ctx.hasFrameContent()) return;
		
		FlowPanel panel = (FlowPanel)ctx.getFrameContent().getPanel();
		if (panel == null) return;

		panel.fireLoopStartChange();
	}
	
	/**
	 * Never vetoes, so every change is accepted.
	 */
	public void propertyChanging(PropertyChangeEvent e)
		throws PropertyChangeVetoException
	{
	}
	
	public boolean isCommon()
	{
		return true;
	}
	
}

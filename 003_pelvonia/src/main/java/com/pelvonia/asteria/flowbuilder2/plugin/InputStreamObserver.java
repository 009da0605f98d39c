/*
 * Base for per-component helpers that must react when the stream definition reaching the
 * component's default input changes. Linking registers this observer on the upstream output
 * connector and reports that connector's current definition as new. Unlinking unregisters it and
 * reports the definition as removed. Later changes on a linked connector arrive through
 * passThroughStreamChanged. Subclasses implement inputStreamChanged, which receives null for
 * whichever side does not exist.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectCloneEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.ComponentOutputConnectorEvent;
import com.pelvonia.asteria.flowbuilder2.event.ComponentOutputConnectorListener;
import com.pelvonia.asteria.flowbuilder2.event.DefaultComponentEditorDisplayable;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

public abstract class InputStreamObserver extends BaseObjectAdapter
	implements ComponentOutputConnectorListener, DefaultComponentEditorDisplayable
{
	private Component _component = null;

	public void created(BaseObjectEvent e)
	{
		// Remembers the owning component for subclasses; cloned goes through the same path, so a
		// copy points to its own component.
		_component = (Component)e.getBaseObject();
	}
	
	public void cloned(BaseObjectCloneEvent e)
	{
		created(e);
	}

	public void destroyed(BaseObjectEvent e)
	{
		Component c = (Component)e.getBaseObject();
		ComponentInputConnector icon = (ComponentInputConnector)c.getDefaultInputConnector();
		// With no default input or no links, there are no registrations to remove.
		if (icon == null || icon.getLinkCount() <= 0) return;
		
		// Mirrors linked: each upstream output connector on the default input drops this listener,
		// so it stops notifying a destroyed component.
		for(int i = 0; i < icon.getLinkCount(); ++i)
		{
			ComponentOutputConnector ocon = (ComponentOutputConnector)icon.getLink(i).getStartConnector();
			ocon.removeComponentOutputConnectorListener(this);
		}
	}
	
	public Component getComponent()
	{
		return _component;
	}

	public void linked(LinkEvent e)
	{
		Link link = e.getLink();
		Component c = (Component)e.getObject();
		ComponentOutputConnector ocon = (ComponentOutputConnector)link.getStartConnector();
		ComponentInputConnector icon = (ComponentInputConnector)link.getEndConnector();

		// Links ending at any other input connector are ignored, so only the default input's
		// stream is observed.
		if (icon != c.getDefaultInputConnector())
		{
			return;
		}
		
		ocon.addComponentOutputConnectorListener(this);
		
		StreamDefinition sd = ocon.getStreamDefinition();
		// Reports the upstream definition at link time as a change from null, so subclasses see
		// the initial stream without waiting for an event.
		if (sd != null) inputStreamChanged(null, sd);
	}
	
	public void unlinked(LinkEvent e)
	{
		Link link = e.getLink();
		Component c = (Component)e.getObject();
		ComponentOutputConnector ocon = (ComponentOutputConnector)link.getStartConnector();
		ComponentInputConnector icon = (ComponentInputConnector)link.getEndConnector();

		if (icon != c.getDefaultInputConnector())
		{
			return;
		}

		ocon.removeComponentOutputConnectorListener(this);
		
		StreamDefinition sd = ocon.getStreamDefinition();
		// The reverse of linked: the lost definition is reported as changing to null.
		if (sd != null) inputStreamChanged(sd, null);
	}

	public void passThroughStreamChanged(ComponentOutputConnectorEvent e)
	{
		StreamDefinition oldSd = e.getOldStreamDefinition();
		StreamDefinition newSd = e.getNewStreamDefinition();
		
		// Skips events where nothing changed, meaning the same definition object or null on both
		// sides.
		if ((oldSd == null && newSd == null) || (oldSd == newSd)) return;
		
		inputStreamChanged(oldSd, newSd);
	}
	
	public abstract void inputStreamChanged(StreamDefinition oldSd, StreamDefinition newSd);
}

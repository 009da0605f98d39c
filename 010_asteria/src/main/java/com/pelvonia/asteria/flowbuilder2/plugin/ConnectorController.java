/*
 * Keeps a component's numbered connectors in step with a count property. When the count changes,
 * connectors cloned from the component's default connector are appended, or the trailing ones are
 * removed along with their links, and then the component icon is rebuilt. The instance works on
 * the input connector set or on output set 0, as chosen by the "mode" attribute read in setup.
 * Each step adds its own undoable edit to the change event. Nothing runs while an undo is being
 * processed, so undo and redo restore state through those edits rather than through this listener.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.ConnectorCommand;
import com.pelvonia.asteria.flowbuilder2.command.IconChangeCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.util.TileIcon;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.util.MetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class ConnectorController implements PropertyChangeListener, MetaData
{
	private static final String A_MODE = "mode";

	private static final String A_STREAM_TYPE = "streamType";
	
	/**
	 * True when the controller manages input connectors; it is set from the "mode" attribute,
	 * matched against "input" ignoring case, or through setInput.
	 */
	private boolean _bInput;

	protected boolean isInput()
	{
		return _bInput;
	}

	protected void setInput(boolean input)
	{
		_bInput = input;
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.gui.util.MetaData#setup(org.w3c.dom.Element)
	 */
	public void setup(Element el)
	{
		_bInput = el.getAttribute(A_MODE).equalsIgnoreCase("input");
	}
	
	/* (non-Javadoc)
	 * @see com.pelvonia.gui.property.event.PropertyChangeListener#propertyChanged(com.pelvonia.gui.property.event.PropertyChangeEvent)
	 */
	public void propertyChanged(PropertyChangeEvent e)
	{
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		super.clone();
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * For a count above 1, a TileIcon is built from the metadata icon with a list of cnt entries;
	 * for 0 or 1 the plain metadata icon is used. Draw info is rebuilt and every link on every
	 * connector is validated again after the icon changes, and the returned command holds both
	 * icons for undo.
	 */
	private UndoableEdit updateIcon(Component c, int cnt)
	{
		Icon oldIcon = c.getIcon();
		Icon icon;

		if(cnt > 1)
		{
			icon = new TileIcon(c.getMetaData().getIcon(), Collections.nCopies(cnt, ""), false);
		}
		else
		{
			icon = c.getMetaData().getIcon();
		}

		c.setIcon(icon);
		c.setupDrawInfo();
		
		Connector con;
		Iterator it = c.getConnectors();
		
		while(it.hasNext())
		{
			con = (Connector)it.next();

			for(int i = 0; i < con.getLinkCount(); i++)
			{
				con.getLink(i).validate();
			}
		}
		
		return new IconChangeCommand(c, oldIcon, icon);
	}

	protected ComponentConnector createOutputConnector(Component c, int idx)
	{
		ComponentOutputConnector def = (ComponentOutputConnector)c.getDefaultOutputConnector();
		ComponentOutputConnector con = (ComponentOutputConnector)def.clone();
		// Names are one-based, so the connector at index 2 is named "3".
		con.setName(Integer.toString(idx + 1));
		con.setup();
		return con;
	}

	protected ComponentConnector createInputConnector(Component c, int idx)
	{
		ComponentInputConnector def = (ComponentInputConnector)c.getDefaultInputConnector();
		ComponentInputConnector con = (ComponentInputConnector)def.clone();
		con.setName(Integer.toString(idx + 1));
		con.setup();
		return con;
	}
	
	public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException
	{
		if(PluginUtil.inUndoProcess()) return;
		
		// The count property carries Long values; a change from 2 to 4 passes oldCount 2 and
		// newCount 4.
		int oldCount = ((Long)e.getOldValue()).intValue();
		int newCount = ((Long)e.getNewValue()).intValue();
		
		if(oldCount != newCount)
		{
			doConnectorChange(e, oldCount, newCount);
			Component c = (Component)e.getProperty().getOwner();
			// The icon edit is added after the connector edits, so it reflects the final count.
			e.addUndo(updateIcon(c, newCount));
			c.fireStateChanged();
			c.fireStructureChanged();
		}
	}
	
	protected void doConnectorChange(PropertyChangeEvent e, int oldCount, int newCount) throws PropertyChangeVetoException
	{
		Component c = (Component)e.getProperty().getOwner();
		ConnectorSet cs = _bInput ? c.getInputConnectorSet() : c.getOutputConnectorSet(0);

		Connector[] cons = cs.getConnectors();
		// The set must already hold exactly oldCount connectors, because removal picks connectors
		// from cons by position.
		assert(oldCount == cons.length);

		if(newCount > oldCount)
		{
			List<Connector> list = new ArrayList<Connector>();
			
			// Growing from 2 to 4 creates indexes 2 and 3, named "3" and "4", appended in that
			// order.
			for(int i = oldCount; i < newCount; i++)
			{
				ComponentConnector con = _bInput ? createInputConnector(c, i) : createOutputConnector(c, i);
				cs.addSubConnector(con);
				list.add(con);
			}
			
			e.addUndo(new ConnectorCommand(c, cs, list, oldCount - 1, true));
		}
		else if(newCount < oldCount)
		{
			List<Connector> list = new ArrayList<Connector>();
			List<Link> linkList = new ArrayList<Link>();
			Connector con;
			
			// Shrinking from 4 to 2 takes cons[3] and then cons[2]; each connector's links are
			// gathered from last to first.
			for(int i = oldCount - 1; i > newCount - 1; i--)
			{
				con = cons[i];
				list.add(con);

				for(int j = con.getLinkCount() - 1; j >= 0; j--)
				{
					linkList.add(con.getLink(j));
				}
			}

			if(linkList.size() > 0)
			{
				// ask before removing the links of the dropped connectors; anything but the first answer vetoes
				if(MessageDialog.showConfirm(2276, 0) != 0)
				{
					// The veto is thrown before any link or connector is removed, so the set and
					// the flow stay unchanged.
					throw new PropertyChangeVetoException();
				}
				
				FlowContext fc = (FlowContext)Application.getInstance().getCurrentContext();
				// Links are removed from the current flow before their connectors leave the set,
				// and that removal gets its own undo edit.
				e.addUndo(CoreUtil.removeLinks(fc.getFlow(), linkList));
			}
			
			for(int i = 0; i < list.size(); i++)
			{
				cs.removeSubConnector(list.get(i));
			}
			
			e.addUndo(new ConnectorCommand(c, cs, list, newCount - 1, false));
		}
	}
	

}

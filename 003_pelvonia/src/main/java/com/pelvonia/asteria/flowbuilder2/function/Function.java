/*
 * Base class for function objects placed on a flow. It adds function input and output connectors,
 * a "Link" property category created on demand, a default description position and quick-icon
 * actions. The connector length is read once from the UI profile when the class loads and is
 * shared by all instances. init runs the inherited setup and then calls setup on every input
 * connector, so those connectors must be FunctionInputConnector instances, as
 * FunctionMetaDataParser creates them. A clone starts without link-name properties and builds its
 * own on first use.
 */
package com.pelvonia.asteria.flowbuilder2.function;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.LinkNamePropertiesHolder;
import com.pelvonia.asteria.flowbuilder2.base.Properties;
import com.pelvonia.asteria.flowbuilder2.base.SimpleObject;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIcon;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconItem;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconProvider;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.FunctionQuickIconMenu;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.Menu;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.description.Description;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

public class Function
	extends SimpleObject
	implements LinkNamePropertiesHolder, QuickIconProvider
{
	/**
	 * Defaults to 8 and is replaced at class load by the profile value "Function.connectorLength",
	 * which also falls back to 8.
	 */
	private static int CONNECTOR_LENGTH = 8;
	static
	{
		UserProfile profile = UIProfile.getInstance();
		CONNECTOR_LENGTH = profile.getInt("Function.connectorLength", 8);
	}

	/**
	 * Stays null until getLinkNameProperties is first called; hasLinkNameProperties reports
	 * whether that has happened.
	 */
	private Properties _linkNameProps = null;

	public Function(FunctionMetaData meta)
	{
		super(meta);
	}

    /**
     * 이 객체의 BaseObjectMetaData 객체를 이용,
     * 해당 객체가 가진 기본 Input, Output connector객체를 초기화 한다.
     * 이러한 초기화작업시 각 기본 connector에서 link 정보등이 setup될 수 있도록 하기 위함.
     */
    protected void init()
    {
		super.init();
		ConnectorSet cs = getInputConnectorSet();
		if (cs != null)
		{
			// Each connector is cast to FunctionInputConnector; a function with no input connector
			// set, such as one parsed with inputCount "0", skips this loop.
			Connector[] cons = cs.getConnectors();
			for (int i = 0; i < cons.length; i++)
			{
				((FunctionInputConnector)cons[i]).setup();
			}
		}
	}

	protected final int getConnectorLength() { return CONNECTOR_LENGTH; }

	protected void doClone(BaseObject obj)
	{
		Function ret = (Function)obj;
		// The clone's field is cleared before the inherited clone step, so the copy does not keep
		// this object's link-name Properties and creates its own "Link" category when first asked.
		ret._linkNameProps = null;
		super.doClone(ret);
	}

	protected void loaded(Object ownerObject, BaseHolder ownerHolder)
	{
		super.loaded(ownerObject, ownerHolder);
		// Only a Project owner runs its load helper check on the loaded function; any other owner
		// gets just the inherited handling.
		if (ownerObject instanceof Project)
		{
			((Project)ownerObject).getLoadHelper().check(this);
		}
	}

	public String getDisplayCategoryName(String name)
	{
		// Only the "Link" category has a display label; every other name maps to an empty string.
		if ("Link".equals(name))
		{
			return UI.LABEL_LINK;
		}
		return "";
	}

	public Properties getLinkNameProperties()
	{
		// The first call creates the Properties and registers them as category "Link"; later calls
		// return the same object, so the category is added once.
		if (_linkNameProps == null)
		{
			_linkNameProps = new Properties(this);
			addCategory("Link", _linkNameProps);
		}
		return _linkNameProps;
	}

	public boolean hasLinkNameProperties()
	{
		return (_linkNameProps != null);
	}

	public void setDescriptionLocationToDefault()
	{
		Description desc = getDescription();
		if (desc != null)
		{
			Rectangle r = getBounds();
			// 기본위치가 ICON과 Name 아래
			int x = r.x;
			// Bounds at (10, 20) with height 40 place the description at (10, 60). The
			// state-change event fires only when a description exists.
			int y = r.y + r.height;
			desc.setLocation(x, y);
			fireStateChanged();
		}
	}

	public FlowProperty getReplaceTargetProperty(int idx)
	{
		// Scans the properties and returns the first FlowProperty whose replace-link index equals
		// idx, skipping other property types. It returns null when nothing matches.
		for (Iterator it = getProperties(true); it.hasNext();)
		{
			Object o = it.next();
			if ((o instanceof FlowProperty) == false) continue;
			FlowProperty prop = (FlowProperty)o;
			if (prop.getReplaceLinkIndex() == idx) { return prop; }
		}
		return null;
	}

    @Override
    public List<QuickIconItem> getQuickIconItems()
    {
        // A new list is built on each call, always in the order help, edit, copy, delete.
        List<QuickIconItem> items = new ArrayList<QuickIconItem>();
        items.add(new QuickIconItem(QuickIcon.HELP_ICON, QuickIcon.ActionType.Help, UI.LABEL_HELP, Color.orange));
        items.add(new QuickIconItem(QuickIcon.EDIT_ICON, QuickIcon.ActionType.Edit, UI.LABEL_EDIT, Color.green));
        items.add(new QuickIconItem(QuickIcon.COPY_ICON, QuickIcon.ActionType.Copy, UI.LABEL_COPY, Color.blue));
        items.add(new QuickIconItem(QuickIcon.DELETE_ICON, QuickIcon.ActionType.Delete, UI.LABEL_DELETE, Color.red));
        return items;
    }

    @Override
    public Menu getQuickIconMenu(Point point, JPanel panel, int itemCount)
    {
        return FunctionQuickIconMenu.newInstance(point, getIconBounds(), panel, itemCount);
    }
}

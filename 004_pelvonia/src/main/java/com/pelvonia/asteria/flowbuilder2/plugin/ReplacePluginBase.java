/*
 * Base for popup-menu plugins that swap a flow component for another. setup reads the submenu
 * caption and two flags from the configuration element. processObject turns a configuration
 * element into a named map of property values appended to _list, and menuPopup builds a submenu
 * with one action per map through the subclass's createReplaceAction. setupReplace copies the
 * layer, icon location, description and property values from the original onto the replacement.
 * Values from the map take precedence over copied ones, and this object's match method can serve
 * as the filter deciding which properties are copied.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.event.DefaultComponentEditorDisplayable;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.util.NamedMap;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyFilter;
import com.pelvonia.gui.property.PropertyGroup;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.util.MetaData;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract class <code>ReplacePluginBase</code> is the base class for plugins which replace a BaseObject with another component.
 * It adds a popup menu with one item per configured replacement.
 */
public abstract class ReplacePluginBase extends BaseObjectAdapter implements MetaData, PropertyFilter, DefaultComponentEditorDisplayable {
	/**
	 * Holds NamedMap entries in the order processObject added them, and menu items follow that
	 * order.
	 */
	protected List _list = new ArrayList();
	private String _caption;
	/**
	 * Defaults to true, so hidden properties are not copied unless the configuration turns this
	 * off.
	 */
	private boolean _bIgnoreInvisible = true;
	private boolean _bCalcEnabled = true;
	
	/**
	 * An absent attribute leaves the default, because DOM getAttribute returns an empty string for
	 * it. Any present value other than true, ignoring case, sets the flag false.
	 */
	public void setup(Element el) {
		_caption = el.getAttribute("caption");
		String s = el.getAttribute("ignoreInvisible");
		if ( s.length()>0 ) {
			_bIgnoreInvisible = Boolean.valueOf(s).booleanValue();
		}
		s = el.getAttribute("calcEnabled");
		if ( s.length()>0 ) {
			_bCalcEnabled = Boolean.valueOf(s).booleanValue();
		}
	}
	
	protected void processObject(Element el) {
		// Only child elements named Property count. Each one's text is stored under its name
		// attribute.
		NamedMap map = new NamedMap(el.getAttribute("name"));
		for ( Node node=el.getFirstChild(); node!= null; node = node.getNextSibling() ) {
			if ( node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("Property") ) {
				String name = ((Element)node).getAttribute("name");
				String value = DOMUtil.getChildText((Element)node);
				map.put(name, value);
			}
		}
		_list.add(map);
	}
	
	protected boolean isCalcEnabled() {
		return _bCalcEnabled;
	}
	
	public boolean match(Property prop) {
		// When the flag is on, hidden properties fail the match, so a replacement keeps its own
		// value for them.
		if ( _bIgnoreInvisible && !prop.isVisible() ) return false;
		return true;
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Returning null leaves that replacement out of the menu.
	 */
	protected abstract Action createReplaceAction(BaseObjectUndoableEvent e, NamedMap map);

	public void menuPopup(BaseObjectMenuEvent e) {
		// The submenu is added even when the holder is not editable, but disabled.
		JMenu menu = new JMenu(_caption);
		if ( e.isBaseHolderEditable() ) {
			processMenu(e, menu);
		} else {
			menu.setEnabled(false);
		}
		e.addMenuItem(menu);
	}
	
	protected void processMenu(BaseObjectMenuEvent e, JMenu menu) {
		NamedMap map;
		for ( int i=0; i<_list.size(); i++ ) {
			map = (NamedMap)_list.get(i);
			Action action = createReplaceAction(e, map);
			if ( action != null ) {
				JMenuItem item = menu.add(action);
				// Sets the item height to the action icon's height while keeping the width the
				// item computes itself.
				item.setPreferredSize( new Dimension( item.getPreferredSize().width, item.getIcon().getIconHeight() ));
			}
		}
		if ( menu.getItemCount() == 0 ) {
			menu.setEnabled(false); // disable whole menu if no actions are included.
		}
	}

	/**
	 * For each replacement property, a value from propMap wins and is set from its string.
	 * Otherwise, if the filter allows it, the value is copied from the original property with the
	 * same name, falling back to the same display name. Properties matched by neither are left
	 * alone.
	 */
	protected void setupReplace(BaseObject original, BaseObject replace, Map propMap, PropertyFilter filter) {
		replace.setLayer(original.getLayer());
		replace.setIconLocation(original.getIconLocation());
		if ( original.getDescription() != null ) {
			replace.setDescription((Description)original.getDescription().clone());
		}
		Iterator it = replace.getProperties();
		while ( it.hasNext() ) {
			Property prop2 = (Property)it.next();
			String value = (String)propMap.get(prop2.getName());
			if ( value != null ) {
				try {
					prop2.setValueAsString(value, false);
				}
				catch ( PropertyException ex ) {
					ex.printStackTrace();
				}
				continue;
			}
			if ( filter != null && !filter.match(prop2) ) continue;
			Property prop1 = original.getProperty(prop2.getName());
			if ( prop1 == null ) {
				prop1 = original.getPropertyByDisplayName(prop2.getDisplayName());
				if ( prop1 == null ) continue;
			}
			// Groups are walked child by child and the group's own value is still copied
			// afterwards. A group paired with a non-group is skipped.
			if ( prop1.getType().equals("group") ) {
				if ( !prop2.getType().equals("group") ) continue;
				processPropertyGroup((PropertyGroup)PropertyUtil.getNakedProperty(prop1), (PropertyGroup)PropertyUtil.getNakedProperty(prop2), propMap, filter);
			}
			copyPropertyValue(prop1, prop2);
		}
		// Additional properties are carried through a scratch element: the original writes itself
		// into it and the replacement reads it back. This happens only when both have the same
		// class.
		it = original.getAdditionalProperties();
		while ( it.hasNext() ) {
			AdditionalPropertyInterface prop1, prop2;
			prop1 = (AdditionalPropertyInterface)it.next();
			prop2 = replace.getAdditionalProperty(prop1.getName());
			if ( prop2 == null || !prop1.getClass().equals(prop2.getClass()) ) continue;
			Document doc = DOMUtil.newInstance().createDocument();
			Element el = doc.createElementNS("http://www.vendor.example/flow/flowengine", "dummy");
			prop1.assignTo(el);
			prop2.assign(el);
		}
	}
	
	/**
	 * Empty hook for subclasses; it does nothing here.
	 */
	protected void postSetup(BaseObject original, BaseObject replace, Map propMap, PropertyFilter filter) {
	}
	
	/**
	 * Follows the same rules as setupReplace, but matches children by name only, with no
	 * display-name fallback.
	 */
	private static void processPropertyGroup(PropertyGroup pg1, PropertyGroup pg2, Map propMap, PropertyFilter filter) {
		for ( int i=0; i<pg2.getChildCount(); i++ ) {
			Property prop2 = pg2.getChild(i);
			String value = (String)propMap.get(prop2.getName());
			if ( value != null ) {
				try {
					prop2.setValueAsString(value, false);
				}
				catch ( PropertyException ex ) {
					ex.printStackTrace();
				}
				continue;
			}
			if ( filter != null && !filter.match(prop2) ) continue;
			Property prop1 = pg1.getChild(prop2.getName());
			if ( prop1 == null ) continue;
			if ( prop1.getType().equals("group") ) {
				if ( !prop2.getType().equals("group") ) continue;
				processPropertyGroup((PropertyGroup)PropertyUtil.getNakedProperty(prop1), (PropertyGroup)PropertyUtil.getNakedProperty(prop2), propMap, filter);
			}
			copyPropertyValue(prop1, prop2);
		}
	}
	
	private static void copyPropertyValue(Property prop1, Property prop2) {
		// A macro in use on the original moves across as a macro when the target allows macros,
		// and the plain value is then not copied. Otherwise, equal types copy the value object,
		// and differing types go through the string form so that the target can parse it. A
		// rejected value only prints a stack trace.
		if ( prop1 instanceof FlowProperty && prop2 instanceof FlowProperty ) {
			FlowProperty fp1 = (FlowProperty)prop1, fp2 = (FlowProperty)prop2;
			if ( fp1.isUseMacro() && fp2.isEnableMacro() ) {
				fp2.setMacro(fp1.getMacro());
				return;
			}
		}
		try {
			if ( prop1.getType().equals(prop2.getType()) ) {
				prop2.setValue(prop1.getValue(), false);
			}
			else {
				prop2.setValueAsString(prop1.getValueAsString(), false);
			}
		}
		catch ( PropertyException ex ) {
			ex.printStackTrace();
		}
	}

}
/* end of file */

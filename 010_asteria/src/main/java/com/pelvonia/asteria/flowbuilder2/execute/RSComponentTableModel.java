/*
 * Builds a two-column table model of a component's run-time property values, taken from a
 * RunningStatus. setRunningStatus rebuilds the whole row list. It first adds visible,
 * non-exception simple properties with their recorded values. Then, for each known category, it
 * adds a caption row followed by that category's key/value rows. Values with a choice display-name
 * provider are shown by their display names. getValueAt returns the Item itself in column 0 and
 * its value in column 1, so a renderer can tell caption rows from property rows by Item type.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentProperty;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.PropertyGroup;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

class RSComponentTableModel extends AbstractTableModel {
	
	/**
	 * Rows in display order, holding only Item instances; each setRunningStatus call replaces them
	 * all.
	 */
	private List _list = new ArrayList();
	
	public void setRunningStatus(Component c, RunningStatus rs) {
		// Cleared before anything is read, so a status with neither map leaves an empty table;
		// listeners are notified once, at the end.
		_list.clear();
		Map map = rs.getSimpleProperties();
		if (map != null) {
			Iterator it = c.getProperties(true);
			while (it.hasNext()) {
				Property prop = (Property)it.next();
				if (prop.getType().equals("exception")) continue;
				if (!isPropertyVisible(c, prop)) continue;				
				String name = prop.getDisplayName();
				// The status map is keyed by the property's internal name, while the row shows its
				// display name.
				String value = (String)map.get(prop.getName());	
				// When the status recorded no value, the configured value is shown, but only for
				// component properties without macros enabled; otherwise the row keeps a null
				// value.
				if (value == null && prop instanceof ComponentProperty && !((ComponentProperty)prop).isEnableMacro()) {
					value = prop.getValueAsString();	
				}
				// Masking happens whether or not a value was found, so even a null value displays
				// as asterisks.
				if (prop.getType().equals("password")) {
					value = "********";	
				}
				ChoiceItemProvider cip = (ChoiceItemProvider)prop.getAdapter(ChoiceItemProvider.class);
				if (cip != null && cip.getChoiceItemDisplayNameProvider() != null) {
					// The string is parsed on a clone of the underlying property with its owner
					// cleared, not on the component's own property, and the parsed value is then
					// mapped to its display name.
					Property prop2 = (Property)PropertyUtil.getNakedProperty(prop).clone();
					try {
						prop2.setOwner(null);
						prop2.setValueAsString(value);
						Object o = prop2.getValue();
						value = cip.getChoiceItemDisplayNameProvider().getDisplayName(o);
					} catch (PropertyException e) {
						e.printStackTrace();
					}
				}
				_list.add(new Item(name, value));
			}
		}
		// Keys are category names; each value is a map from entry name to string value.
		map = rs.getCategoryProperties();
		if (map != null) {
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				String catName = (String)entry.getKey();
				AdditionalPropertyInterface api = c.getAdditionalProperty(catName);
				// Categories the component does not know are skipped entirely, caption included.
				if (api == null) continue;
				ChoiceItemProvider cip = null;
				Property keyProp = null;
				if (api instanceof CategoryProperty) {
					CategoryProperty catProp = (CategoryProperty)api;
					if (catProp.getKeyProperty() != null) {
						cip = (ChoiceItemProvider)catProp.getKeyProperty().getAdapter(ChoiceItemProvider.class);
						if (cip != null && cip.getChoiceItemDisplayNameProvider() != null) {
							// One key clone is made per category and reused for every entry;
							// conversion needs both the provider and the clone.
							keyProp = (Property)PropertyUtil.getNakedProperty(catProp.getKeyProperty()).clone();
						}
					}
				}
				catName = api.getDisplayName();
				// Caption row with a null value, placed before the category's entries.
				_list.add(new Item(catName));
				Map map2 = (Map)entry.getValue();
				Iterator it2 = map2.entrySet().iterator();
				while (it2.hasNext()) {
					Map.Entry entry2 = (Map.Entry)it2.next();
					String name = (String)entry2.getKey();
					String value = (String)entry2.getValue();
					if (cip != null && keyProp != null) {
						try {
							// Each entry value is parsed as a key value and converted to its
							// display name; on failure the raw string is kept.
							keyProp.setValueAsString(value);
							Object o = keyProp.getValue();
							value = cip.getChoiceItemDisplayNameProvider().getDisplayName(o);
						} catch (PropertyException e) {
							e.printStackTrace();
						}					
					}
					_list.add(new Item(name, value));
				}
			}
		}		
		fireTableDataChanged();
	}
	
	/**
	 * One table row; caption rows have TYPE_CAPTION and a null value, property rows have
	 * TYPE_PROPERTY.
	 */
	public static class Item {
		private String _name;
		private String _value;
		private int _type;
		
		public static final int TYPE_CAPTION = 1;
		public static final int TYPE_PROPERTY = 2;
		
		public Item(String name, String value) {
			_name = name;
			_value = value;
			_type = TYPE_PROPERTY;
		}
		
		public Item(String name) {
			_name = name;
			_value = null;
			_type = TYPE_CAPTION;
		}
		
		public int getType() {
			return _type;
		}
		
		public Object getName() {
			return _name;
		}

		public Object getValue() {
			return _value;
		}
		
		/**
		 * Returning the name lets a default renderer show column 0, which holds the Item itself,
		 * as its name.
		 */
		public String toString() {
			return _name;
		}
	}
	
	public String getColumnName(int col) {
		return (col == 0 ? UI.LABEL_PROPERTY_NAME : UI.LABEL_VALUE);
	}

	public Class getColumnClass(int col) {
		return (col == 0 ? Item.class : Object.class);
	}	
	
	public int getRowCount() {
		return _list.size();
	}

	public int getColumnCount() {
		return 2;
	}

	/**
	 * Column 0 yields the whole Item, matching getColumnClass, so renderers can check its type;
	 * any column other than 0 or 1 throws.
	 */
	public Object getValueAt(int row, int column) {
		Item item = (Item)_list.get(row);
		switch (column) {
			case 0: return item;
			case 1: return item.getValue();
			default: throw new IllegalStateException();
		}
	}
	
	/**
	 * A property counts as visible when its own flag is set and either it is a top-level property,
	 * or the first top-level group containing it reports it as a visible descendant; a property
	 * found in no group is treated as visible.
	 */
	private boolean isPropertyVisible(Component c, Property prop) {
		if (!prop.isVisible()) return false;
		Iterator it = c.getProperties(false);
		while (it.hasNext()) {
			Property prop2 = (Property)it.next();
			if (prop == prop2) {
				return true;
			} else {
				Property prop3 = PropertyUtil.getNakedProperty(prop2);
				if (prop3 instanceof PropertyGroup) {
					PropertyGroup group = (PropertyGroup)prop3;
					if (group.isDescendant(prop)) {
						return group.isVisibleDescendant(prop); 
					}
				}
			}
		} //while
		return true;
	}
}

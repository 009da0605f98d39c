/*
 * Holds one row of a category property: a map from column property names to cell values, plus an
 * optional macro string and mapping string. The owning CategoryProperty supplies the row's name,
 * mapping type, macro enablement and icon. Value changes go back through the owner, which gets an
 * undoable edit for each real change.
 */
package com.pelvonia.asteria.flowbuilder2.property.category;

import com.pelvonia.asteria.flowbuilder2.command.CategoryItemChangeCommand;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.gui.property.Property;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.undo.UndoableEdit;

public class CategoryItem implements Cloneable, MappingItem {
	private CategoryProperty _owner;
	/**
	 * Cell values keyed by property name; a row may hold keys for only some columns.
	 */
	private Map _map;

	private String _macro;
	private String _mapping;
	
	public CategoryItem(CategoryProperty owner) {
		_map = new HashMap();
		_macro = null;
		_mapping = null;
		_owner = owner;
	}
	
	//-----------------------------------------------------------------------------
	//Names
	public String getId() {
		return getName();
	}

	/**
	 * Takes the name from the owner's key column, or from the first column when no key property is
	 * set; returns null when there are no columns or the cell is empty.
	 */
	public String getName() {
		Property prop = _owner.getKeyProperty();
		if (prop == null) {
			if (_owner.getColumnCount() <= 0) {
				return null;
			}
			prop = _owner.getProperty(0);
		}
		Object value = _map.get(prop.getName());
		// A non-string cell value is named by its toString.
		return (value == null)? null: value.toString();
	}
	
	public String getDisplayName() {
		return getName();
	}

	public CategoryProperty getOwner() {
		return _owner;
	}
	
	//-----------------------------------------------------------------------------
	//Value
	public Object getValue(String name) {
		return _map.get(name);
	}
	
	/**
	 * Returns null when nothing changed: the same reference, or an equal value. For example, old
	 * "a" and new "a" gives null, and old null with new null gives null, but old "x" with new null
	 * stores null. Otherwise the value is stored first and the edit is passed to the owner, whose
	 * return value is handed back.
	 */
	public UndoableEdit setValue(String name, Object newValue) {
		Object oldValue = _map.get(name);
		if (newValue != oldValue && (newValue == null || !newValue.equals(oldValue))) {
			_map.put(name, newValue);
			UndoableEdit undo = new CategoryItemChangeCommand(this, name, oldValue, newValue);
			return _owner.fireItemChanged(this, name, oldValue, newValue, undo);
		}
		return null;
	}
	
	//-----------------------------------------------------------------------------
	//Mapping
	public int getMappingType() {
		return _owner.getMappingType();
	}
	
	public boolean isVisible() {
		return true;
	}
	
	//-----------------------------------------------------------------------------
	//Macro
	public String getMacro() {
		return _macro;
	}
	
	public void setMacro(String macro) {
		_macro = macro;
	}
	
	public boolean isEnableMacro() {
		return _owner != null && _owner.isEnableMacro();
	}
	
	//-----------------------------------------------------------------------------
	//Mapping
	public String getMapping() {
		return  _mapping;
	}
	
	public void setMapping(String mapping) {
		_mapping = mapping;
	}
	
	public boolean isMapping() {
		return _mapping != null;
	}
	
	//-----------------------------------------------------------------------------
	//Clone
	public Object clone(CategoryProperty owner) {
		try {
			CategoryItem ret = (CategoryItem) super.clone();
			ret._owner = owner;
			ret._map = new HashMap(_map);
			return ret;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new IllegalStateException();
		}
	}
	
	//-----------------------------------------------------------------------------
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof CategoryItem) {
			CategoryItem item = (CategoryItem) o;
			// The mapping string takes no part in equality; the owner must be the same instance.
			return equalsIgnoreOwner(item) && item._owner == _owner;
		}
		return false;
	}

	/**
	 * Compares the macro, where null equals only null, and the full value map, ignoring owner and
	 * mapping.
	 */
	public boolean equalsIgnoreOwner(CategoryItem item) {
		if (item == this) {
			return true;
		}
		if (_macro == null) {
			if (item._macro != null) {
				return false;
			}
		} else if (!_macro.equals(item._macro)) {
			return false;
		}
		return _map.equals(item._map);
	}

	//-----------------------------------------------------------------------------
	public boolean isIgnoreSerialize() {
		return false;
	}

	public Icon getIcon() {
		return _owner == null? null: _owner.getItemIcon();
	}
}

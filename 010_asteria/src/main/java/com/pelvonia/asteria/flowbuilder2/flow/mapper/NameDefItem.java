/*
 * Adapts a NameDef to MappingItem. Name and display name come from the def, the id equals the
 * name, and the mapping type is fixed at construction. The item is always visible, never ignored
 * for serialization, and has no icon.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.gui.namedef.NameDef;

import javax.swing.Icon;

public class NameDefItem implements MappingItem {

	private NameDef _def;
	private int _mappingType;

	public NameDefItem(NameDef def, int mappingType) {
		_def = def;
		_mappingType = mappingType;
	}

	public String getId() {
		return getName();
	}

	public String getName() {
		return _def.getName();
	}

	public String getDisplayName() {
		return _def.getDisplayName();
	}

	public int getMappingType() {
		return _mappingType;
	}

	public boolean isVisible() {
		return true;
	}

    public boolean isIgnoreSerialize() {
        return false;
    }

	public Icon getIcon() {
		return null;
	}
}

/*
 * Keeps a component's stream-variable field definition in step with the category items flagged as
 * stream variables, and rewrites "$local." references in mapping-layer conditions when an item is
 * renamed. The instance registers itself as its own listener, so item edits and structure changes
 * drive checkStreamVariables and checkLayer. setup hands the field definition to the owner's
 * default output connector. checkStreamVariables then updates that same object in place and never
 * reassigns it.
 */
package com.pelvonia.asteria.flowbuilder2.property.category;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyEvent;
import com.pelvonia.asteria.flowbuilder2.event.CategoryPropertyListener;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderEvent;
import com.pelvonia.asteria.flowbuilder2.event.MappingHolderListener;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import java.util.List;

public class MapperVariables extends CategoryProperty
	implements MappingHolderListener, CategoryPropertyListener {

	private static final String STREAM_VARIABLES = "streamVariables";

	/**
	 * Only clone assigns a new object to this field; every other update goes through
	 * importFieldDefinition, so the object given to the connector in setup stays the one being
	 * updated.
	 */
	private FieldDefinition _streamVariables = new FieldDefinition();

	public MapperVariables(String name) {
		super(name);
		addMappingHolderListener(this);
		addCategoryPropertyListener(this);
	}

	public void setup(BaseObject owner) {
		// Runs only when the owner changes. The owner must be a Component whose default output
		// connector is a ComponentOutputConnector, or the casts throw.
		if (this.getOwner() != owner) {
			super.setup(owner);
			Component c = (Component)owner;
			ComponentOutputConnector cn = (ComponentOutputConnector)c.getDefaultOutputConnector();
			cn.setStreamVariables(_streamVariables);
		}
	}

	/**
	 * Rebuilds the definition from the flagged items in list order. A renamed item copies its
	 * existing field under the old name, keeping that field's settings. Other items take their
	 * "Type", falling back to STRING when the type is missing, unknown or not accepted. Passing
	 * null names rebuilds without any rename.
	 */
	private void checkStreamVariables(String oldName, String newName) {
		FieldDefinition fd = new FieldDefinition();
		List list = getItemList();
		for (int i = 0; i < list.size(); i++) {
			CategoryItem item = (CategoryItem)list.get(i);
			Object sv = item.getValue(STREAM_VARIABLES);
			if (sv != null && (Boolean)sv) {
				Field f = null;
				String name = item.getName();
				if (newName != null && newName.equals(name)) {
					f = new Field(_streamVariables.getField(oldName));
					f.setName(newName);
				} else {
					FieldType ft = FieldType.STRING;
					Object type = item.getValue("Type");
					if (type != null) {
						ft = FieldType.strToType(type.toString());
					}
					if (ft == null || !fd.isAcceptType(ft)) {
						ft = FieldType.STRING;
					}
					f = fd.createField(name, ft);
				}
				fd.add(f);
			}
		}
		// Imports only on a real difference, which avoids touching the shared definition when
		// nothing changed.
		if (!fd.equals(_streamVariables)) {
			_streamVariables.importFieldDefinition(fd);
		}
	}

	/**
	 * Builds a fresh definition for the copy so it does not share fields with the original. Here
	 * an unknown type falls back to STRING without the isAcceptType check. The copy is registered
	 * as its own listener.
	 */
	public Object clone() {
		MapperVariables ret = (MapperVariables)super.clone();
		FieldDefinition fd = new FieldDefinition();
		List list = ret.getItemList();
		for (int i = 0; i < list.size(); i++) {
			CategoryItem item = (CategoryItem)list.get(i);
			Object sv = item.getValue(STREAM_VARIABLES);
			if (sv != null && (Boolean)sv) {
				String name = item.getName();
				FieldType ft = null;
				Object type = item.getValue("Type");
				if (type != null) {
					ft = FieldType.strToType(type.toString());
				}
				if (ft == null) {
					ft = FieldType.STRING;
				}
				Field f = fd.createField(name, ft);
				fd.add(f);
			}
		}
		ret._streamVariables = fd;
		ret.addMappingHolderListener(ret);
		ret.addCategoryPropertyListener(ret);
		return ret;
	}

	public void itemNameChanged(MappingHolderEvent e) {
	}
	/**
	 * A structure change carries no rename, so every field is rebuilt from its item's type.
	 */
	public void structureChanged(MappingHolderEvent e) {
		checkStreamVariables(null, null);
	}
	/**
	 * A "Name" change passes both names so the field is renamed. A streamVariables flag change
	 * passes nulls and only adds or drops fields.
	 */
	public void propertyChanged(CategoryPropertyEvent e) {
		String prop = e.getPropertyName();
		if ("Name".equals(prop)
				|| STREAM_VARIABLES.equals(prop)) {
			String oldName = null;
			String newName = null;
			if ("Name".equals(prop)) {
				oldName = (String)e.getOldValue();
				newName = (String)e.getNewValue();
			}
			checkStreamVariables(oldName, newName);
		}
		// A rename also rewrites layer conditions; a flag change does not.
		if ("Name".equals(prop)) {
			String oldName = (String)e.getOldValue();
			String newName = (String)e.getNewValue();
			checkLayer(oldName, newName);
		}
	}
	public void itemAdded(CategoryPropertyEvent e) {
	}
	public void itemRemoved(CategoryPropertyEvent e) {
	}

	/**
	 * Does nothing when there is no owner or no Mappings attribute. Conditions that are null or
	 * empty are skipped.
	 */
	private void checkLayer(String oldName, String newName) {
		Component c = (Component)getOwner();
		if (c == null) {
			return;
		}
		Mappings m = (Mappings)c.getAttribute(Mappings.KEY);
		if (m == null) {
			return;
		}
		// The lookahead stops partial matches. Renaming "a" to "b" turns "$local.a > 1 &&
		// $local.ab" into "$local.b > 1 && $local.ab". In the replacement, the backslash makes "$"
		// literal instead of a group reference.
		oldName = "\\$local." + oldName + "(?![\\p{L}\\p{N}_])";
		newName = "\\$local." + newName;
		for (int i = 0; i < m.getLayerCount(); i++) {
			Layer l = m.getLayer(i);
			String cond = l.getCondition();
			if (cond != null && cond.length() > 0) {
				String cond2 = cond.replaceAll(
						oldName, newName);
				l.setCondition(cond2);
			}
		}
	}
}

/*
 * Defines the two-column row model for ParamDialog: a read-only "name" column and an editable
 * multiline "value" column, with addItem creating a row and setting both cells before appending
 * it.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.control;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;

class ParamProperties extends CategoryProperty {
	public ParamProperties() {
		super("Param");
		StringProperty nameProp = new StringProperty("name");
		nameProp.setDisplayName(UI.LABEL_NAME);
		nameProp.setEditor(EditorCache.getInstance().getEditor("string"));
		nameProp.setEditable(false);
		addProperty(nameProp);

		StringProperty valueProp = new StringProperty("value");
		valueProp.setDisplayName(UI.LABEL_VALUE);
		valueProp.setEditor(EditorCache.getInstance().getEditor("multiline"));
		addProperty(valueProp);

		// Rows are keyed by their name column.
		setKeyProperty(nameProp);
	}
	public void addItem(String name, String value) {
		CategoryItem item = createNewItem();
		item.setValue("name", name);
		item.setValue("value", value);
		addItem(item);
	}
}

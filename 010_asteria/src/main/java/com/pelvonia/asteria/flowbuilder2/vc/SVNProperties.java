/*
 * Category table named svn with two columns: name, edited on one line, and value, edited with the
 * multiline editor. Name is the key property, which is what lets SVNPropertiesDialog look rows up
 * by name.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;

class SVNProperties extends CategoryProperty {
	public SVNProperties() {
		super("svn");
		
		StringProperty nameProp = new StringProperty("name");
		nameProp.setDisplayName(UI.LABEL_NAME);
		nameProp.setEditor(EditorCache.getInstance().getEditor("string"));
		
		addProperty(nameProp);

		StringProperty valueProp = new StringProperty("value");
		valueProp.setDisplayName(UI.LABEL_VALUE);
		valueProp.setEditor(EditorCache.getInstance().getEditor("multiline"));
		
		addProperty(valueProp);

		setKeyProperty(nameProp);
	}

	/**
	 * Fills a fresh item through the same column keys set in the constructor, then appends it as a
	 * row.
	 */
	public void addItem(String name, String value) {
		CategoryItem item = createNewItem();
		item.setValue("name", name);
		item.setValue("value", value);

		addItem(item);
	}
}

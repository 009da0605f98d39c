/*
 * Date-only form of the date-time property: it registers a date cell editor and the date-time
 * renderer for its type and uses the default date format instead of the inherited default format.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.DatetimePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.jidesoft.grid.DateCellEditor;

public class DateProperty extends DatetimeProperty {

	public static final String PROPERTY_TYPE = "date"; //$NON-NLS-1$
	
	public String getType() {
		return PROPERTY_TYPE;
	}

	static {
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, DateCellEditor.class);
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, DatetimePropertyRenderer.class);
	}

	public DateProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public DateProperty(String name) {
		super(name);
	}

	protected String getDefaultFormat() {
		return getDefaultDateFormat();
	}

}

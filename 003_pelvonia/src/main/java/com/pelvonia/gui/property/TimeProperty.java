/*
 * Datetime property for times. At class initialization it registers, under its type key, a time
 * editor built with the default time format, together with the datetime renderer.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.DatetimePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.TimePropertyEditor;

public class TimeProperty extends DatetimeProperty {
	public static final String PROPERTY_TYPE = "time";

	static {
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE,
				new TimePropertyEditor(getDefaultTimeFormat()));
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE,
				DatetimePropertyRenderer.class);
	}

	public String getType() {
		return PROPERTY_TYPE;
	}

	public TimeProperty(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public TimeProperty(String name) {
		super(name);
	}

	/**
	 * Supplies the time format as this property's default format.
	 */
	protected String getDefaultFormat() {
		return getDefaultTimeFormat();
	}
}

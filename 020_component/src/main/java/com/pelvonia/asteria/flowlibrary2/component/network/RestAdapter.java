/*
 * Editor hook that opens a RestDialog on the component carried by the edit event, with the
 * application's main frame as owner.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;

public class RestAdapter extends ComponentEditor {
	public static final String DIALOG_TITLE = "1";
	public static final String TEST_BUTTON = "2";
	public static final String PROPERTY_BUTTON = "3";
	public static final String FIELD_BUTTON = "4";

	public static final String POST_BUTTON = "5";
	/**
	 * The editable flag is passed to the dialog before it is shown, and dispose runs in finally,
	 * so the dialog is released even if showing it throws.
	 */
	protected void doAction(BaseObjectUndoableEvent e, boolean bEditable) {
		Application app = Application.getInstance();
		Component component = (Component)e.getBaseObject();
		RestDialog dlg = new RestDialog(app.getMainFrame(),component,e);
		try {
			dlg.setEditable(bEditable);
			dlg.setVisible(true);
		} finally {
			dlg.dispose();
		}
	}
}

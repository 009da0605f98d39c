/*
 * Table cell editor whose button opens a date-format dialog for the edited property near the
 * cursor, and stores the dialog's value only when the dialog is confirmed.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.asteria.flowbuilder2.util.DialogUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.util.EventObject;

import javax.swing.JFrame;

public class DateFormatPropertyEditor extends ButtonTextCellEditor {
	
	private static final long serialVersionUID = -31893897770818918L;

	protected void doButtonAction(EventObject e) {
		JFrame frame = Application.getInstance().getMainFrame();
		String title = getDialogTitle();
		Property prop = getProperty();
		BaseObject obj = (BaseObject)prop.getOwner();
		// Casts the owner to BaseObject and the unwrapped property to ChoiceProperty, so other
		// property shapes fail with ClassCastException.
		DateFormatDialog dlg = new DateFormatDialog(frame, title, obj, (ChoiceProperty)PropertyUtil.getNakedProperty(prop));
		try {
			DialogUtil.showWindowNearCursorSafely(dlg);
			if (dlg.isOK()) {
				this.setCellEditorValue(dlg.getValue());
			}
		} finally {
			dlg.dispose();
		}
		
		// Editing stops whether the dialog was confirmed or cancelled; a cancelled dialog leaves
		// the earlier value.
		this.stopCellEditing();
	}
}

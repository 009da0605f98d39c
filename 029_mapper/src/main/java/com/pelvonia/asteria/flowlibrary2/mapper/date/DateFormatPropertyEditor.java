/*
 * Opens DateFormatDialog from the cell's button with the owning BaseObject and the unwrapped
 * ChoiceProperty, stores the dialog's value only when OK was pressed, and always ends cell editing
 * afterwards.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.util.EventObject;

import javax.swing.JFrame;

/** 日付形式(エディタ)クラスです。
 * 
 */
public class DateFormatPropertyEditor extends ButtonTextCellEditor {
	protected void doButtonAction(EventObject e) {
		JFrame frame = Application.getInstance().getMainFrame();

		String title = getDialogTitle();

		Property prop = getProperty();
		BaseObject obj = (BaseObject)prop.getOwner();

		// getNakedProperty unwraps the table property so it can be cast to ChoiceProperty.
		DateFormatDialog dlg = new DateFormatDialog(frame, title, obj, (ChoiceProperty)PropertyUtil.getNakedProperty(prop));
		try {
			dlg.setVisible(true);

			if (dlg.isOK()) {
				setCellEditorValue(dlg.getValue());
			}
		} finally {
			dlg.dispose();
		}

		// Editing ends on Cancel as well, leaving the cell's previous value in place.
		stopCellEditing();
	}
}

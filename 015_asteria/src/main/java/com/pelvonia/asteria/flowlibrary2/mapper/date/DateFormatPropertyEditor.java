/*
 * Cell editor for date-format properties. Its button opens DateFormatDialog on the property's
 * underlying ChoiceProperty, writes the dialog's value back only when OK was pressed, and then
 * ends editing.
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

/**
 * 日付フォーマットプロパティエディタ.
 * 日付フォーマットを指定するプロパティ用 PropertyCellEditor。<br>
 * 既存の日付フォーマット以外のフォーマットを指定できるようにするダイアログを制御します。
 */
public class DateFormatPropertyEditor extends ButtonTextCellEditor {
    /** シリアルバージョンUID */
    private static final long serialVersionUID = -31893897770818918L;
    
    
    /**
     * 日付フォーマットダイアログ起動処理
     */
    protected void doButtonAction(EventObject e) {
        JFrame frame = Application.getInstance().getMainFrame();
        String title = getDialogTitle();
        Property prop = getProperty();
        BaseObject obj = (BaseObject)prop.getOwner();
        DateFormatDialog dlg = new DateFormatDialog(frame, title, obj, (ChoiceProperty)PropertyUtil.getNakedProperty(prop));
        try {
            // The dialog is modal, so setVisible blocks until it closes; the finally block
            // disposes of it even if reading the result throws.
            dlg.setVisible(true);
            if (dlg.isOK()) {
                setCellEditorValue(dlg.getValue());
            }
        } finally {
            dlg.dispose();
        }
        // Editing is stopped after Cancel as well, and in that case no new value has been set.
        stopCellEditing();
    }
}

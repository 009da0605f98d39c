/*
 * A table cell editor whose button opens XPathDialog to edit an XPathProperty.
 * getTableCellEditorComponent records the screen point at the edited cell's bottom-right corner,
 * and doButtonAction depends on it, so that method must run first. The button action fills the
 * dialog from the property (XML definition, sample document, current path, variable names) and
 * reads the result right after setVisible returns. On OK it writes the path back as the cell value
 * and stores or clears the sample. _size carries the dialog size from one opening to the next.
 */
package com.pelvonia.asteria.flowbuilder2.property.xpath;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * フィールドパス指定プロパティエディタ.
 */
public class XPathPropertyEditor extends ButtonTextCellEditor {

    /** ダイアログの大きさ */
    private Dimension _size = null;
    /** 配置場所 */
    private Point _point = null;

    /**
     * コンストラクタ.
     */
    public XPathPropertyEditor() {
        setClickCountToStart(2);
    }

    /**
     * ボタン押下アクションを行います.
     * @param e アクションイベント
     */
    protected void doButtonAction(EventObject e) {
        // The cast requires the property returned by PropertyUtil.getNakedProperty to be an
        // XPathProperty.
        XPathProperty prop = (XPathProperty)
            PropertyUtil.getNakedProperty(getProperty());
        XPathDialog dlg = new XPathDialog(Application.getInstance().getMainFrame(),
            getProperty().getDisplayName());
        try {
            // Only the first opening packs the dialog to its preferred size. After that the
            // finally block keeps whatever size the user last left.
            if (_size == null) {
                dlg.pack();
                _size = dlg.getSize();
            }
            // Aligns the dialog's right edge with the cell's right edge and its top with the
            // cell's bottom. With the corner at (800,300) and a 400x250 size, the bounds are
            // (400,300,400,250).
            dlg.setBounds(
                _point.x - _size.width, _point.y,
                _size.width, _size.height);
            dlg.setXML(prop.getXML());
            try {
                // If the sample fails to import, the trace is printed and the dialog still opens
                // without a sample.
                dlg.setSampleInstance(prop.getSampleInstance());
            } catch (ImportException ex) {
                ex.printStackTrace();
            }
            dlg.setXPath(prop.getValueAsString());
            dlg.setVariables(getVariables(prop));
            // The option to save the sample starts checked only if a sample actually loaded.
            dlg.setSaveSampleInstance(dlg.getSampleInstance() != null);
            dlg.setVisible(true);
            if (dlg.isOK()) {
                setCellEditorValue(dlg.getXPath());
                Document doc = null;
                if (dlg.isSaveSampleInstance()) {
                    doc = dlg.getSampleInstance();
                }
                // Passing null when saving is unchecked clears any sample stored earlier.
                prop.setSampleInstance(doc);
            }
        } finally {
            // Runs even if filling the dialog throws, so the size is still remembered and the
            // dialog is disposed.
            _size = dlg.getSize();
            dlg.dispose();
        }
        stopCellEditing();
    }

    /**
     * 使用できる変数名の一覧を作成します.
     * @param prop プロパティ
     * @return 変数名の配列
     */
    private String[] getVariables(XPathProperty prop) {
        // Builds the names in a fixed order: flow variables, then local, then additional. For flow
        // "count", local "item" and additional "pos", the result is
        // {"$flow.count","$local.item","$pos"}. Flow variables are included only when the current
        // context yields a FlowContext.
        Application app = Application.getInstance();
        ArrayList list = new ArrayList();

        FlowContext flowContext = ContextUtil.getFlowContext(app.getCurrentContext());
        if (flowContext != null) {
            VariableDefinition flowVars = flowContext.getFlow().getFlowVariables();
            for (int i = 0; i < flowVars.size(); i++) {
                list.add("$flow." + flowVars.getField(i).getName());
            }
        }
        String[] localVars = prop.getLocalVariables();
        if ((localVars != null) && (localVars.length > 0)) {
            for (int i = 0; i < localVars.length; i++) {
                list.add("$local." + localVars[i]);
            }
        }
        String[] additionalVars = prop.getAdditionalVariables();
        if ((additionalVars != null) && (additionalVars.length > 0)) {
            for (int i = 0; i < additionalVars.length; i++) {
                list.add("$" + additionalVars[i]);
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * セルエディタを取得します.
     * @param table JTable
     * @param value 新しい値
     * @param isSelected 選択状態
     * @param row 変更対象となるセルの行
     * @param column 変更対象となるセルの列
     * @return テーブルの各セルに描画するコンポーネント
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Passing true includes the cell's spacing. The corner is converted from table coordinates
        // to screen coordinates because doButtonAction positions the top-level dialog with them.
        Rectangle cellRect = table.getCellRect(row, column, true);
        Point point = new Point(
            (cellRect.x + cellRect.width),
            (cellRect.y + cellRect.height));
        SwingUtilities.convertPointToScreen(point, table);
        _point = point;
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

}

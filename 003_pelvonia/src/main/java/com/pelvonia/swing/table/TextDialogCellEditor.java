/*
 * Cell editor whose button opens a modal single-line or multi-line text dialog, filled with the
 * cell's text, and stores the dialog's text back when OK is chosen. The owner falls back to a
 * static default window shared by every instance, and the title falls back to getDialogTitle().
 * Subclasses adjust the dialog through setupDialog just before it appears, and editing stops after
 * the dialog closes.
 */
package com.pelvonia.swing.table;

import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.swing.table.dialog.AbstractTextDialog;

import java.awt.Window;
import java.util.EventObject;

/**
 *　テーブル・セルにテキストダイアログを提供するエディタ
 */
public class TextDialogCellEditor extends ButtonTextCellEditor {
    // Static Fields ----------------------------------------------------------
    private static Window DEFAULT_OWNER = null;   // メイン・ウィンドウの指定

    // Static Functions -------------------------------------------------------
    public static void setDefaultOwner(Window w) { DEFAULT_OWNER = w; }
    /**
     * The default owner is static, so setting it affects every editor created without its own
     * owner.
     */
    public static Window getDefaultOwner() { return DEFAULT_OWNER; }

    // Fields -----------------------------------------------------------------
    private Window _owner = null;
    private String _title = null;
    private boolean _bMultiLine;

    // Constructors -----------------------------------------------------------
    public TextDialogCellEditor(boolean bMultiLine) {
        this(null, null, bMultiLine);
    }
    public TextDialogCellEditor(Window owner, String title, boolean bMultiLine) {
        super();
        _owner = owner;
        _title = title;
        _bMultiLine = bMultiLine;
    }

    // Methods ----------------------------------------------------------------
    protected void doButtonAction(EventObject e) {
        // An owner given to the constructor takes precedence over the shared default, and both may
        // be null.
        Window w = (_owner != null) ? _owner : DEFAULT_OWNER;
        String t = _title;
        if (t == null) {
            t = getDialogTitle();
        }
        AbstractTextDialog dlg = AbstractTextDialog.
                                    createDialog(w, t, _bMultiLine);

        // The finally block disposes the dialog even if setup or display throws, so no window is
        // left behind.
        try {
            String s = getValueAsString();
            // A null cell value leaves the dialog's text empty.
            if (s != null) dlg.setValue(s);
            dlg.getTextComponent().setFont(getFont());
            setupDialog(dlg);
            // The dialog is created modal, and isOK is read right after this call, once the dialog
            // has closed.
            UIUtil.showWindowFitOntoScreen(dlg);
            if (dlg.isOK()) {
                setCellEditorValue(dlg.getValue());
            }
        } finally {
            dlg.dispose();
        }
        // Editing stops after both OK and cancel; on cancel the value is not set here.
        stopCellEditing();
    }

    // サブクラス用。 doButtonAction()で呼び出されるので、ここで
    // ダイアログを初期化すればセルの値を画面に依存させることが可能。
    // 表示直前＝セルの値を取得した後、に呼び出される。
    protected void setupDialog(AbstractTextDialog dlg) { }
}

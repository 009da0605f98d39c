/*
 * Cell editor whose button opens the file chooser, stores the chosen File as the cell value when
 * the user approves, and then ends editing.
 */
package com.pelvonia.swing.table;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JFileChooser;

/**
 * ボタン（？）を押すとFileChooseを起動して選択された
 * ファイル・パスをtextに設定するエディタ
 */
public class FilePathCellEditor extends ButtonTextCellEditor {
    // Fields -----------------------------------------------------------------
    private JFileChooser _chooser;
    private Component _parent;

    // Constructors -----------------------------------------------------------
    public FilePathCellEditor() { this(null, new JFileChooser()); }
    public FilePathCellEditor(JFileChooser chooser) { this(null, chooser); }
    public FilePathCellEditor(Component parent, JFileChooser chooser) {
        super();
        _parent = parent;
        _chooser = chooser;
    }

    // Methods ----------------------------------------------------------------
    public JFileChooser getFileChooser() { return _chooser; }

    protected void doButtonAction(EventObject e) {
        // _parent is null when either of the first two constructors is used, in which case the
        // chooser opens without a parent component.
        if (_chooser.showOpenDialog(_parent) == JFileChooser.APPROVE_OPTION) {
            setCellEditorValue(_chooser.getSelectedFile());
        }
        // Editing ends whether the dialog was approved or cancelled; on cancel this method leaves
        // the value unchanged.
        stopCellEditing();
    }
}

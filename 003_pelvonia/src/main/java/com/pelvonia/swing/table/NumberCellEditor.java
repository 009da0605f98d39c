/*
 * Cell editor that edits numbers in a JNumberField, exposing that field's input settings and typed
 * value accessors by delegating to it.
 */
package com.pelvonia.swing.table;

import com.pelvonia.swing.JNumberField;

import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.DefaultCellEditor;

/**
 * 数値入力用テーブル・セル・エディタ
 */
public class NumberCellEditor extends DefaultCellEditor {
    // Fields -----------------------------------------------------------------
    private JNumberField _text;

    // Methods ----------------------------------------------------------------
    public NumberCellEditor() {
        super(new JNumberField());
        // The field can only be taken back from getComponent, because the super constructor must
        // run before any field can be stored.
        _text = (JNumberField)getComponent();
        // A zero margin lets the text fit inside the table row height.
        _text.setMargin(new Insets(0,0,0,0));
    }

    public boolean isAllowDouble() { return _text.isAllowDouble(); }
    public void setAllowDouble(boolean bAllowDouble) {
        _text.setAllowDouble(bAllowDouble);
    }

    public boolean isAllowNegative() { return _text.isAllowNegative(); }
    public void setAllowNegative(boolean b) {_text.setAllowNegative(b);}

    /**
     * 値の取得
     *
     * @see javax.swing.CellEditor#getCellEditorValue()
     */
    public long longValue() { return _text.longValue(); }
    /**
     * These read the field directly, so they reflect the text currently typed rather than going
     * through getCellEditorValue.
     */
    public double doubleValue() { return _text.doubleValue(); }
    public BigDecimal decimalValue() { return _text.decimalValue(); }
}

/*
 * Base for the modal text dialogs that table cell editors open. A subclass builds its text
 * component and main component, then calls init, which adds OK and Cancel buttons, Escape handling
 * and the layout. Both buttons share one listener that records whether OK was pressed and hides
 * the dialog; a hide listener then runs doOKAction only for OK. _bOK is reset each time the dialog
 * is shown, so isOK reports how the latest showing ended. createDialog chooses the multi-line or
 * single-line subclass.
 */
package com.pelvonia.swing.table.dialog;

import com.pelvonia.gui.resource.Resource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * 表セル用テキストダイアログ。サブクラスは、init()で初期化。
 * createDialog()を使用すると、デフォルトのシングル／マルチ用　
 * が返される。
 */
public abstract class AbstractTextDialog extends JDialog {
    // Fields -----------------------------------------------------------------
    private JButton _btnOK = new JButton(Resource.getString("Common.OK"));
    private JButton _btnCancel = new JButton(Resource.getString("Common.CANCEL"));
    private JTextComponent _text = null;
    /**
     * True only after OK closed the dialog since it was last shown.
     */
    private boolean _bOK = false;

    // Constructors -----------------------------------------------------------
    protected AbstractTextDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }
    protected AbstractTextDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Must run once from the subclass constructor before use: until then _text is null, and
     * getValue or setValue would throw NullPointerException.
     */
    protected void init(Component main, JTextComponent text) {
        _text = text;

        JPanel panel = new JPanel(new FlowLayout());

        // Actions ------------------------------------------------------------
        ActionListener l = new ActionListener() {     // イベント共通処理
            public void actionPerformed(ActionEvent e) {
                // Closing the window by its frame button never reaches this listener, so _bOK
                // stays false and the result counts as a cancel.
                _bOK = e.getSource() == _btnOK;
                AbstractTextDialog.this.setVisible(false);
            }
        };
        _btnOK.addActionListener(l);
        _btnCancel.addActionListener(l);

        panel.add(_btnOK);
        panel.add(_btnCancel);
        getContentPane().add(panel, BorderLayout.SOUTH);
        // doOKAction runs after the dialog hides, and only when OK closed it.
        addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                if (_bOK) {
                    doOKAction(e);
                }
            }
        });

        // With no constraint, main goes into the center of the content pane's BorderLayout, above
        // the button row.
        getContentPane().add(main);
        getRootPane().setDefaultButton(_btnOK);

        // Escape pressed while the text has focus clicks Cancel, so it goes through the same
        // listener and leaves _bOK false.
        _text.addKeyListener(new KeyAdapter() {   // キャンセル・キー
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    _btnCancel.doClick();
                }
            }
        });

        // pack sizes the dialog to the preferred sizes of the main component and the button row.
        pack();
    }

    public void setVisible(boolean b) {
        // The reset happens only when showing, so isOK still holds the result after hiding.
        if (b) _bOK = false;    // 常にリセット
        super.setVisible(b);
    }

    // Methods ----------------------------------------------------------------
    public JTextComponent getTextComponent() { return _text; }
    public boolean isOK() { return _bOK; }
    public void setValue(String value) { _text.setText(value); }
    public String getValue() { return _text.getText(); }

    protected JButton getOKButton() { return _btnOK; }
    protected JButton getCancelButton() { return _btnCancel; }

    /**
     * Hook for subclasses; the default does nothing.
     */
    protected void doOKAction(EventObject e) { }

    // Methods ----------------------------------------------------------------
    public static AbstractTextDialog createDialog(Window owner, String title, boolean bMultiLine) {
        // bMultiLine picks the subclass, and each subclass's createDialog creates the dialog as
        // modal.
        if (bMultiLine) {
            return MultiLineTextDialog.createDialog(owner, title);
        } else {
            return SingleLineTextDialog.createDialog(owner, title);
        }
    }
}

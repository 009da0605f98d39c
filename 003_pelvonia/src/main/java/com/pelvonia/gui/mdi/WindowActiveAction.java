/*
 * One Window-menu entry per internal frame. The label is the index digit followed by the frame
 * title, and the same digit is the mnemonic. Choosing the entry de-iconifies the frame if needed
 * and then selects it.
 */
package com.pelvonia.gui.mdi;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;

/**
 * 選択可能なウインドウのリスト項目です。
 *
 */
public class WindowActiveAction extends AbstractAction {

    private JInternalFrame _frame;

    /**
     * コンストラクタ
     *
     * @param frame InternalFrameオブジェクト
     * @param index ウインドウのindex
     */
    public WindowActiveAction(JInternalFrame frame, int index) {
        _frame = frame;
        // Index 2 with title "Doc" gives "2 Doc" and mnemonic value 50, the character code '2',
        // which matches KeyEvent.VK_2.
        String name = (char)('0' + index) + " " + frame.getTitle();
        putValue(Action.NAME, name);
        putValue(Action.MNEMONIC_KEY, new Integer('0' + index));
    }

    /**
     * 指定したウインドウをアクティブにします。
     *
     * @param e ActionEventオブジェクト
     */
    public void actionPerformed(ActionEvent e) {
        try {
            // De-iconified first so the frame being selected is not left as an icon; a vetoed
            // change is ignored and the frame stays as it was.
            if (_frame.isIcon()) {
                _frame.setIcon(false);
            }
            _frame.setSelected(true);
        } catch (PropertyVetoException e1) {
        }
    }
}

/*
 * Context menu for a message pane with a single action that empties the pane's message list. The
 * pane passes itself in so the action can reach its model.
 */
package com.pelvonia.asteria.flowbuilder2.message;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.jide.DockingMenuCustomizer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

public class MessagePopupMenu extends JPopupMenu
{
    private MessagePane _pane;

    public MessagePopupMenu(MessagePane pane)
    {
        _pane = pane;

        add(new ClearAction());

        DockingMenuCustomizer.customize(this, pane);
    }

    private class ClearAction extends AbstractAction
    {
        public ClearAction()
        {
            int mnemonicCode = KeyEvent.VK_C;
            // The label ends with the mnemonic letter in parentheses, here C, and the same key
            // code is set as the mnemonic.
            putValue(Action.NAME, UI.POPUPMENU_CLEAR_MESSAGE + "(" + (char)mnemonicCode + ")");
            putValue(Action.MNEMONIC_KEY, new Integer(mnemonicCode));
        }

        public void actionPerformed(ActionEvent e)
        {
            MessageListModel model = _pane.getModel();
            model.clear();
        }
    }
}

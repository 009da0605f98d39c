/*
 * Scrolling view of messages that wraps a JList over a bounded MessageListModel. Added messages
 * are scrolled into view so the newest stays visible. Double clicks and the Enter key go to the
 * selected message's doubleClick. A right click opens a popup menu that is built fresh each time,
 * and the buffer size is saved to and restored from the user profile under one key.
 */
package com.pelvonia.asteria.flowbuilder2.message;

import com.pelvonia.asteria.gui.profile.UserProfile;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class MessagePane extends JScrollPane
{
    //------------------------------------------------------------------------
    // Constructions
    //------------------------------------------------------------------------

    public void collectProfile(UserProfile profile)
    {
        profile.set("Message.bufferSize", getModel().getMaxSize());
    }

    public void setupProfile(UserProfile profile)
    {
        // 500 is used when the profile has no stored buffer size; a smaller value trims the
        // existing messages at once.
        getModel().setMaxSize(profile.getInt("Message.bufferSize", 500));
    }

    public MessagePane(int size)
    {
        // The list becomes the viewport view, and getList and getModel recover it from there by
        // casting.
        super(new JList(new MessageListModel(size)));

        JList list = (JList)getViewport().getView();
        list.addMouseListener(new MouseListener());
        list.setCellRenderer(new Renderer());

        // Bound on the scroll pane for the case where focus is on it or on a descendant such as
        // the list, so Enter jumps from the keyboard.
        InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Jump");

        ActionMap amap = getActionMap();
        amap.put("Jump", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                Message msg = (Message)getList().getSelectedValue();
                if (msg != null)
                {
                    // No mouse event exists on this path, so null is passed to the message.
                    msg.doubleClick(null);
                }
            }
        });
    }

    //------------------------------------------------------------------------
    // Public Operations
    //------------------------------------------------------------------------

    public JList getList()
    {
        return (JList)getViewport().getView();
    }

    public MessageListModel getModel()
    {
        JList list = (JList)getViewport().getView();
        return (MessageListModel)list.getModel();
    }

    public void addMessage(Message msg)
    {
        getModel().addMessage(msg);
        // Scrolls to the last row, which holds the message just added after any trimming.
        getList().ensureIndexIsVisible(getModel().getSize() - 1);
    }

    //------------------------------------------------------------------------
    // Private Operations
    //------------------------------------------------------------------------

    private class MouseListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            int mod = e.getModifiers();
            // Only a left-button double click jumps, and it acts on whatever row the list reports
            // as selected.
            if ((mod & InputEvent.BUTTON1_MASK) != 0)
            {
                if (e.getClickCount() == 2)
                {
                    Message msg = (Message)getList().getSelectedValue();
                    if (msg != null)
                    {
                        msg.doubleClick(e);
                    }
                }
            }
        }

        public void mousePressed(MouseEvent e)
        {
            // The popup trigger is checked on both press and release because platforms differ in
            // which event carries it.
            if (e.isPopupTrigger())
            {
                showPopup(e);
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                showPopup(e);
            }
        }
    }

    private void showPopup(MouseEvent e)
    {
        MessagePopupMenu menu = new MessagePopupMenu(this);
        menu.show((Component)e.getSource(), e.getX(), e.getY());
    }

}

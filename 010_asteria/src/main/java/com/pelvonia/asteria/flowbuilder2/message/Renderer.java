/*
 * Draws each message row with the standard list renderer, then colors unselected rows by severity
 * and adds a jump icon to messages that can navigate. The three colors are read once from the UI
 * profile when the class loads, with black, orange and red passed as fallbacks.
 */
package com.pelvonia.asteria.flowbuilder2.message;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

class Renderer extends DefaultListCellRenderer
{
    private static final Icon JUMP_ICON = IconConstants.getImageIcon("messageJump16.png");

    private static Color INFO_COLOR;
    private static Color WARN_COLOR;
    private static Color ERROR_COLOR;
    static
    {
        UserProfile profile = UIProfile.getInstance();
        INFO_COLOR = ParserUtil.strToColor(profile.getString("Message.info.color"), Color.black);
        WARN_COLOR = ParserUtil.strToColor(profile.getString("Message.warn.color"), Color.orange);
        ERROR_COLOR = ParserUtil.strToColor(profile.getString("Message.error.color"), Color.red);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The base call sets the text from the message's toString and clears the icon, so only
        // rows that can jump get an icon.
        Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value instanceof Message)
        {
            Message msg = (Message)value;

            // set font color by message type
            if (!isSelected)
            {
                Color color = null;
                switch (msg.getType())
                {
                    case Message.INFO:
                        color = INFO_COLOR;
                        break;
                    case Message.WARNING:
                        color = WARN_COLOR;
                        break;
                    case Message.ERROR:
                        color = ERROR_COLOR;
                        break;
                }

                ret.setForeground(color);
            }

            // set icon
            if (msg.canJump())
            {
                setIcon(JUMP_ICON);
            }
        }

        return ret;
    }
}

/*
 * Holds one line of text for the message list together with a severity code, which defaults to
 * INFO. Subclasses override canJump and doubleClick to go to what the message refers to; here
 * neither does anything. toString returns the text, so a list renderer can display the message
 * directly.
 */
package com.pelvonia.asteria.flowbuilder2.message;

import java.awt.event.MouseEvent;

public class Message
{
    //------------------------------------------------------------------------
    // Constant Members
    //------------------------------------------------------------------------

    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    //------------------------------------------------------------------------
    // Instance Variables
    //------------------------------------------------------------------------

    private String _msg;
    private int _type;

    //------------------------------------------------------------------------
    // Constructions
    //------------------------------------------------------------------------

    public Message(String msg)
    {
        this(msg, Message.INFO);
    }

    public Message(String msg, int type)
    {
        _msg = msg;
        _type = type;
    }

    //------------------------------------------------------------------------
    // Public Operations
    //------------------------------------------------------------------------

    public int getType()
    {
        return _type;
    }

    /**
     * The message pane calls this on a double click or on Enter; the Enter path passes null, so
     * overrides must not rely on the event.
     */
    public void doubleClick(MouseEvent e)
    {
    }

    public String toString()
    {
        return _msg;
    }

    public String getMessage()
    {
        return _msg;
    }

    protected void setMessage(String text)
    {
        _msg = text;
    }

    public boolean canJump()
    {
        return false;
    }

}

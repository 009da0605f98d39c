/*
 * Keeps messages in arrival order in a bounded list and notifies Swing list listeners of each
 * change. New messages go to the tail. When the count passes the maximum, the oldest entries are
 * dropped from the head, so index 0 holds the oldest kept message.
 */
package com.pelvonia.asteria.flowbuilder2.message;

import java.util.LinkedList;

import javax.swing.AbstractListModel;

public class MessageListModel extends AbstractListModel
{
    //------------------------------------------------------------------------
    // Instance Variables
    //------------------------------------------------------------------------

    public int _maxSize;
    public LinkedList _list = new LinkedList();

    //------------------------------------------------------------------------
    // Constructions
    //------------------------------------------------------------------------

    public MessageListModel(int maxSize)
    {
        _maxSize = maxSize;
    }

    //------------------------------------------------------------------------
    // Public Operations
    //------------------------------------------------------------------------

    public int getMaxSize()
    {
        return _maxSize;
    }

    public void setMaxSize(int maxSize)
    {
        if (_maxSize != maxSize)
        {
            _maxSize = maxSize;
            if (_list.size() > _maxSize)
            {
                // Example: with 10 messages and a new maximum of 6, cnt is 4, so the first four
                // are removed and listeners get one removal event for indexes 0 to 3.
                int cnt = _list.size() - _maxSize;
                while (_list.size() > _maxSize)
                {
                    _list.removeFirst();
                }
                fireIntervalRemoved(this, 0, cnt - 1);
            }
        }
    }

    public void addMessage(Message msg)
    {
        // The add is announced before trimming, so listeners briefly see maxSize + 1 rows. For
        // example, with a maximum of 3 the fourth message is reported at index 3, and then index 0
        // is reported removed.
        _list.add(msg);
        fireIntervalAdded(this, _list.size() - 1, _list.size() - 1);

        if (_list.size() > _maxSize)
        {
            _list.removeFirst();
            fireIntervalRemoved(this, 0, 0);
        }
    }

    //------------------------------------------------------------------------
    // Override Operations
    //------------------------------------------------------------------------

    // implements AbstractListModel

    public Object getElementAt(int idx)
    {
        return _list.get(idx);
    }

    public int getSize()
    {
        return _list.size();
    }

    public void clear()
    {
        // The size is read before clearing so the removal event can cover the old range; an empty
        // list fires no event.
        int len = _list.size();
        if (len > 0)
        {
            _list.clear();
            fireIntervalRemoved(this, 0, len - 1);
        }
    }

}

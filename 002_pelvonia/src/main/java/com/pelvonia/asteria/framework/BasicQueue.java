/*
 * Thread-safe FIFO queue of arbitrary objects backed by a linked list, where each public method
 * locks the queue's own monitor. Producers call add, which wakes all waiting threads. Consumers
 * either poll with get, which returns null when the queue is empty, or block in one of the
 * waitQueue methods. Both waitQueue methods end by delegating to get while still holding the lock.
 */
package com.pelvonia.asteria.framework;

import java.util.LinkedList;
import java.util.List;

/****
 * <PRE>
 *
 * The FIFO queue object.
 *
 * この FIFO Queue オブジェクトは、thread-safe な同期を提供します。
 *
 * </PRE>
 *****************************************************************************/

public class BasicQueue
{
    /** empty queue かどうかチェックします。 */
    public synchronized boolean isEmpty()
    {
        return _list.isEmpty();
    }

    /** queue の長さを返します。 */
    public synchronized int size()
    {
        return _list.size();
    }

    /** queue に要素を追加します。 */
    public synchronized void add(Object o)
    {
        _list.add(o);
        // Wakes every thread blocked in either waitQueue method; each rechecks the list after it
        // reacquires the lock.
        notifyAll();
    }

    /** 先頭の要素を queue から削除して返します。 */
    public synchronized Object get()
    {
        if (this.size() == 0)
            return null;

        // remove(0) takes the head of the linked list; a queued null element also comes back as
        // null, the same result as an empty queue.
        return _list.remove(0);
    }

    /** 新しいエントリが追加されるまで待ち続けます。 */
    public synchronized Object waitQueue()
    {
        try
        {
            while (_list.size() == 0)
                wait();

            return this.get();
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting ends the call with null instead of an element.
            return null;
        }
    }

    /**
     * オブジェクトが追加されるまで待ち続けるか、
     * timeout milliseconds 後に返ります。
     */
    public synchronized Object waitQueue(long timeout)
    {
        if (_list.size() != 0)
            return this.get();

        try
        {
            // A single timed wait; whether it ends by timeout, interrupt or a wakeup after another
            // consumer took the element, the list is rechecked below. A timeout of 0 waits with no
            // time limit.
            wait(timeout);
        }
        catch (InterruptedException e)
        {
            /*NOP*/
        }

        if (_list.size() != 0)
            return this.get();
        else
            return null;
    }

    /** 内部データを取得します。 */
    List<Object> getList()
    {
        // Returns the backing list itself, not a copy, so changes made through it change the
        // queue.
        return _list;
    }

    private List<Object> _list = new LinkedList<Object>();

}

package com.pelvonia.asteria.schedule;

import java.util.LinkedList;
import java.util.List;

/**
 * Queue (FIFO) for execution schedule list.
 * 
 */
public class ScheduleExecQueue {

	private List<ScheduleItem> _execlist = new LinkedList<ScheduleItem>();
	/**
	 * A value of 0 means no size limit.
	 */
	private int _queuesize = 0;

	/**
	 * Class constructor.
	 * 
	 * No queue size limit..Create<code>ScheduleExecQueue</code>.
	 * 
	 */
	public ScheduleExecQueue() {
		this(0);
	}

	/**
	 * Class constructor.
	 * 
	 * Creates <code>ScheduleExecQueue</code> including queue size limit.
	 * Returns false when an item is
	 * stored if <code>queuesize</code> exceeds queue size limit.
	 * 
	 * @param queuesize
	 *            queue size limit
	 */
	public ScheduleExecQueue(int queuesize) {
		super();

		this._queuesize = queuesize;
	}

	/**
	 * Stores a schedule item.
	 * 
	 * @param item
	 *            schedule item
	 * @return if queue size limit eceeded return false, otherwise true.
	 */
	synchronized boolean put(ScheduleItem item) {

		// When the queue is full, put returns false at once instead of waiting.
		if ((_queuesize != 0) && (_execlist.size() >= _queuesize)) {
			return false;
		}

		_execlist.add(item);
		// Wakes any thread blocked in get.
		notifyAll();
		return true;
	}

	/**
	 * Returns a schedule item.
	 * 
	 * @return a schedule item
	 * @exception InterruptedException
	 *                if the thread waiting for an item is interrupted
	 */
	public ScheduleItem get() throws InterruptedException {
		// Blocks until an item is available, so it never returns null.
		return get(0);
	}

	/**
	 * Returns a schedule item.
	 * 
	 * Waits for <code>timeout</code> milliseconds to store an item in queue.
	 * 
	 * @param timeout
	 *            timeout in milliseconds
	 * @return a schedule item
	 * @exception InterruptedException
	 *                if the thread waiting for an item is interrupted
	 */
	public synchronized ScheduleItem get(long timeout) throws InterruptedException {

		while (!exist()) {
			// With timeout 0 the loop waits again after each wake-up. With a nonzero timeout it
			// waits only once.
			wait(timeout);
			if (timeout != 0)
				break;
		}
		// Returns null if the queue is still empty after a timed wait.
		return exist() ? _execlist.remove(0) : null;
	}

	/**
	 * Returns whether or not there is a schedule item.
	 * 
	 * @return whether or not there is a schedule item
	 */
	public synchronized boolean exist() {

		return !(_execlist.size() == 0);
	}
}

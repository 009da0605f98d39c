package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.schedule.ScheduleInfo;

/**
 * Polling Trigger class.
 */
public class PollingTrigger extends ScheduleTrigger {
	/**
	 * Constant value for running action with in-process skip mode.
	 */
	public static final int INPROCESS_SKIP = 1;
	/**
	 * Constant value for running action with in-process waiting mode.
	 */
	public static final int INPROCESS_WAIT = 2;

	/**
	 * May be null. isRelated, getAllTriggerObjects and removeTriggerObject allow for that, but the
	 * other delegating methods need a non-null action.
	 */
	private PollingAction _action = null;
	/**
	 * _bInProcess and _bWait are only changed while holding this object's monitor. At most one
	 * execution runs, and at most one thread waits for it.
	 */
	private boolean _bInProcess = false;
	private boolean _bWait = false;
	/**
	 * Only PollingWorker reads this mode. execute() itself waits for a running execution whatever
	 * the mode is.
	 */
	private int _inprocessAction = INPROCESS_SKIP;

	static final long serialVersionUID = 3742827616445331707L;

	/**
	 * Creates polling trigger specifying its type, schedule information, and
	 * polling action.
	 * 
	 * @param type
	 *            trigger type
	 * @param info
	 *            scheduling information
	 * @param action
	 *            polling action
	 */
	public PollingTrigger(String type, ScheduleInfo info, PollingAction action) {
		super(type, info);
		_action = action;
	}

	/**
	 * Creates polling trigger specifying its type, trigger ID, and polling
	 * action.
	 * 
	 * @param type
	 *            trigger type
	 * @param id
	 *            trigger ID
	 * @param action
	 *            polling action
	 */
	public PollingTrigger(String type, String id, PollingAction action) {
		super(type, id);
		_action = action;
	}

	/**
	 * Returns polling action.
	 * 
	 * @return polling action
	 */
	public PollingAction getPollingAction() {
		return _action;
	}

	/**
	 * Sets polling action.
	 * 
	 * @param action
	 *            polling action
	 */
	public void setPollingAction(PollingAction action) {
		_action = action;
	}

	@Override
	public Object getRelatedObject() {
		return _action;
	}

	@Override
	public String getOwnerName() {
		return _action.getOwnerName();
	}

	@Override
	public TriggerObject getTriggerObject() {
		return _action.getTriggerObject();
	}

	@Override
	public String[] getKeyStrings() {
		return _action.getKeyStrings();
	}

	/**
	 * Checks whether this trigger is in-process or not.
	 * 
	 * @return <code>true</code> if this trigger is in-process
	 */
	public synchronized boolean isInProcess() {
		return _bInProcess;
	}

	/**
	 * Executes polling action after certain conditions are checked.
	 */
	public void execute() {
		synchronized (this) {
			// Rechecked after every wake-up, since waking alone does not mean the running
			// execution has finished.
			while (_bInProcess) {
				if (_bWait) {
					// If there is one more waiting thread, do not wait.
					PollingWorker.log.info(305, this);
					return;
				}

				try {
					_bWait = true;
					wait();
				} catch (InterruptedException ie) {
					// An interrupted waiter returns without running. The finally clears _bWait so
					// a later caller may wait.
					return;
				} finally {
					_bWait = false;
				}
			}

			// Set inside the same lock as the check, so two threads cannot both claim the run.
			_bInProcess = true;
		}

		PollingWorker.log.info(304, this);

		// The action runs outside the lock, so isInProcess and new callers are not blocked during
		// a long poll. Throwable is caught so the flag below is always cleared; otherwise every
		// later call would wait forever.
		try {
			_action.execute(this);
		} catch (Throwable th) {
			PollingWorker.log.error(th);
		}

		synchronized (this) {
			_bInProcess = false;
			// notify is enough because at most one thread is ever waiting.
			notify();
		}
	}

	@Override
	public boolean isRelated(ProjectId pid) {
		if (_action == null) {
			return false;
		}
		return _action.isRelated(pid);
	}

	@Override
	public TriggerObject[] getAllTriggerObjects() {
		if (_action == null) {
			return null;
		}
		return _action.getAllTriggerObjects();
	}

	@Override
	public void removeTriggerObject(TriggerObject to) {
		if (_action == null) {
			return;
		}
		_action.removeTriggerObject(to);
	}

	/**
	 * Returns flag indicating in-process flow exection.
	 * 
	 * @return INPROCESS_SKIP or INPROCESS_WAIT
	 * @see #INPROCESS_SKIP
	 * @see #INPROCESS_WAIT
	 */
	public int getInProcessAction() {
		return _inprocessAction;
	}

	/**
	 * Sets flag indicating in-process flow execution.
	 * 
	 * @param n
	 *            INPROCESS_SKIP or INPROCESS_WAIT
	 * @see #INPROCESS_SKIP
	 * @see #INPROCESS_WAIT
	 */
	public void setInProcessAction(int n) {
		_inprocessAction = n;
	}

	@Override
	public String getDetailString() {
		StringBuilder buf = new StringBuilder(128);
		// For example, a trigger of type "pop" named "inbox" gives "[pop]inbox". Without a name,
		// the schedule ID follows the brackets.
		buf.append('[').append(getType()).append(']');

		if (getName() != null) {
			buf.append(getName());
		} else {
			buf.append(getScheduleId());
		}

		return buf.toString();
	}
}

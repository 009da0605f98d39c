package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * TelnetScript implements a linear set of instructions an application wishes to carry out.  Tasks are executed fully in 
 * order and in a linear fashion.  Scripts are useful when multiple tasks must be executed in order.
 * @see com.elrorio.inet.telnet.TelnetTask
 * @see com.elrorio.inet.telnet.Telnet
 */
public class TelnetScript implements Serializable {
	/**
	 * Tasks form a list linked through prevTask and nextTask; head is null exactly when the script
	 * is empty.
	 */
	TelnetTask head = null;
	TelnetTask tail = null;

	Telnet telnet = null;

	private transient Vector listeners = new Vector();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		listeners = new Vector();
	}

	private String terminator;

	/**
	 * Constructor for TelnetScript.
	 */
	public TelnetScript(Telnet telnet) {
		this.telnet = telnet;
	}

	/**
	 * Constructor for TelnetScript that sets the default terminator for all commands sent using this
	 * script.
	 */
	public TelnetScript(Telnet telnet, String terminator) {
		this(telnet);
		this.terminator = terminator;
	}

	/**
	 * Returns true if this script contains no tasks
	 */
	public boolean isEmpty() {
		return head == null;
	}

	/**
	 * This method erases any tasks from the script.
	 */
	public void clear() {
		// This only unlinks the tasks; none of them is cancelled here.
		head = null;
		tail = null;
	}

	/**
	 * This method adds a task to the end of the script.  If the script has no tasks, it begins
	 * executing once added.
	 */
	public void addTask(TelnetTask task) {
		synchronized (this) {
			task.setScript(this);

			// When set, the script terminator replaces any terminator already set on the task.
			if (terminator != null) {
				task.setTerminator(terminator);
			}

			// A new task is started here only if it is the first one or the previous task is
			// already complete; otherwise it is just linked behind the tail. Only a task without a
			// start prompt is executed right away.
			if (!isEmpty()) {
				task.prevTask = tail;
				task.nextTask = null;
				tail = task;
				tail.prevTask.nextTask = tail;

				//check to see if we need to initiate the task.
				if (task.prevTask.isComplete()) {
					tail.setStatus(1);
					telnet.addTelnetListener(tail);
					if (tail.getStartPrompt() == null) {
						tail.execute();
					}
				}
			}
			else {
				//initiate the new task
				head = task;
				tail = head;

				//this script is ready for a task
				head.setStatus(1);

				//register the task as a listener before its command goes out, so the reply is not missed
				telnet.addTelnetListener(head);

				//send the task immediately
				if (head.getStartPrompt() == null) {
					head.execute();
				}
			}

		}
	}

	/**
	 * retrieves a task from this script.
	 */
	public TelnetTask getTask(String name) {
		// Returns the first task whose name equals name. Unnamed tasks never match, and null comes
		// back when none does.
		synchronized (this) {
			TelnetTask task = null;

			TelnetTask tmp = head;
			while (tmp != null) {
				String taskName = tmp.getName();
				if (taskName != null && taskName.equals(name)) {
					task = tmp;
					break;
				}
				tmp = tmp.nextTask;
			}
			return task;
		}
	}

	/**
	 * Adds a TelnetScriptListener to the script
	 */
	public synchronized void addTelnetScriptListener(TelnetScriptListener listener) {
		listeners.addElement(listener);
	}

	/**
	 * Removes a TelnetScriptListener from the script
	 */
	public synchronized void removeTelnetScriptListener(TelnetScriptListener listener) {
		if (listeners.contains(listener)) {
			listeners.removeElement(listener);
		}
	}

	/**
	 * fireTaskStart.
	 */
	protected void fireTaskStart(TelnetTask task) {
		Vector thisList;

		TelnetTaskStartEvent thisEvent = new TelnetTaskStartEvent(this, task);

		synchronized (this) {
			// Every fire method copies the listener list under the lock and runs the callbacks
			// outside it. A listener may add or remove listeners during a callback without
			// changing the current dispatch.
			thisList = (Vector) listeners.clone();
		}
		for (int elem = 0; elem < thisList.size(); elem++) {
			((TelnetScriptListener) thisList.elementAt(elem)).taskStart(thisEvent);
		}

	}

	/**
	 * fireTaskTimeout.
	 */
	protected void fireTaskTimeout(TelnetTask task) {
		Vector thisList;

		TelnetTaskTimeoutEvent thisEvent = new TelnetTaskTimeoutEvent(this, task);

		synchronized (this) {
			thisList = (Vector) listeners.clone();
		}
		for (int elem = 0; elem < thisList.size(); elem++) {
			((TelnetScriptListener) thisList.elementAt(elem)).taskTimeout(thisEvent);
		}

	}

	/**
	 * fireTaskEnd.
	 */
	protected void fireTaskEnd(TelnetTask task) {
		telnet.debug("Firing TelnetScript.fireTaskEnd");
		Vector thisList;

		TelnetTaskEndEvent thisEvent = new TelnetTaskEndEvent(this, task);

		synchronized (this) {
			thisList = (Vector) listeners.clone();
		}

		for (int elem = 0; elem < thisList.size(); elem++) {
			((TelnetScriptListener) thisList.elementAt(elem)).taskEnd(thisEvent);
		}
		telnet.debug("Firing TelnetScript.fireTaskEnd complete.");

	}

	/**
	 * fireTaskFailed.
	 */
	protected void fireTaskFailed(TelnetTask task, Exception exception) {
		Vector thisList;
		TelnetTaskFailedEvent thisEvent = new TelnetTaskFailedEvent(this, task, exception);

		synchronized (this) {
			thisList = (Vector) listeners.clone();
		}
		for (int elem = 0; elem < thisList.size(); elem++) {
			((TelnetScriptListener) thisList.elementAt(elem)).taskFailed(thisEvent);
		}

	}

	/**
	 * Returns true if this script has completed its list of tasks.
	 * @return boolean
	 */
	public boolean isComplete() {
		synchronized (this) {
			// An empty script counts as complete; otherwise only the last task decides.
			if (tail != null) {
				return tail.isComplete();
			}
			else {
				return true;
			}
		}
	}

}

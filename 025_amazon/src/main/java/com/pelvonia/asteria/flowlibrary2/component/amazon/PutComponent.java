/*
 * Abstract base for writing components that can undo their writes on rollback. With RollbackDelete
 * on, init creates the delete list and execute registers the component as a transaction. A
 * subclass records what it wrote with addDeleteEntry. rollback runs deleteProcess and then empties
 * the list, while commit only empties it, keeping the writes.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;

import java.util.ArrayList;

public abstract class PutComponent extends AmazonComponent implements Transaction {
	protected BooleanProperty _rollbackDelete;
	protected ExceptionProperty _alreadyExists;

	/**
	 * Created in init only when RollbackDelete is on, and set back to null by term.
	 */
	protected ArrayList<DeleteEntry> _deleteList = null;

	protected static final String CODE_ALREADY_EXISTS = "2";
	/**
	 * Same value as STATE_NOT_FOUND in GetComponent.
	 */
	protected static final int STATE_ALREADY_EXISTS = 0x02;

	public PutComponent() {
		registerPutProperties();
	}

	protected void registerPutProperties() {
		_rollbackDelete = new BooleanProperty("RollbackDelete", false, false, false);
		_alreadyExists = new ExceptionProperty("AlreadyExistException", STATE_ALREADY_EXISTS);

		registerComponentProperties(_rollbackDelete, _alreadyExists);
	}

	protected boolean isRollbackDelete() {
		return _rollbackDelete.booleanValue();
	}

	/**
	 * Must only be called when isRollbackDelete() is true; otherwise the list is null and this
	 * throws NullPointerException.
	 */
	protected void addDeleteEntry(DeleteEntry ent) {
		_deleteList.add(ent);
	}

	public void init(ExecuteContext context) throws FlowException {
		if (isRollbackDelete())
			_deleteList = new ArrayList<DeleteEntry>();
	}

	public void term(ExecuteContext context) {
		terminateServiceInteraface(context);
		// Dropping the list here means init must run again before the next commit or rollback.
		_deleteList = null;
	}

	@Override
	public void commit(ExecuteContext context) throws FlowException {
		if (isRollbackDelete())
			_deleteList.clear();
	}

	@Override
	public void rollback(ExecuteContext context) throws FlowException {
		if (!isRollbackDelete())
			return;

		// The list is cleared even if a delete fails, so the next rollback does not repeat it.
		try {
			deleteProcess(context);
		} finally {
			_deleteList.clear();
		}
	}

	/**
	 * Does nothing here; a subclass overrides it to remove what it wrote.
	 */
	protected void deleteProcess(ExecuteContext context) throws FlowException {
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		if (isRollbackDelete())
			context.addTransaction(this);
		return doExecute(context);
	}

	protected abstract boolean doExecute(ExecuteContext context) throws FlowException;
}

/*
 * Abstract base for reading components that can put off deleting what they read until the flow
 * transaction commits. When CommitDelete is on, init creates the delete list and execute and
 * executeLoop register the component as a transaction. Subclasses record items with
 * addDeleteEntry. commit runs deleteProcess and then empties the list, while rollback only empties
 * it, so nothing is deleted. Subclasses supply doExecute and doExecuteLoop and may override
 * doInit, doTerm and deleteProcess.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;

import java.util.ArrayList;

public abstract class GetComponent extends AmazonComponent implements Transaction {
	protected BooleanProperty _loop;
	protected BooleanProperty _zeroException;
	protected BooleanProperty _commitDelete;
	protected ExceptionProperty _notFound;

	/**
	 * Null unless CommitDelete was on when init ran.
	 */
	protected ArrayList<DeleteEntry> _deleteList = null;

	protected static final String CODE_NOT_FOUND = "2";
	protected static final int STATE_NOT_FOUND = 0x02;

	public GetComponent() {
		registerGetProperties();
	}

	protected void registerGetProperties() {
		_loop = new BooleanProperty("LoopProcess", false, false, false);
		// Defaults: no looping, an exception on a zero count, no delete at commit.
		_zeroException = new BooleanProperty("CountZeroException", false, false, true);
		_commitDelete = new BooleanProperty("CommitDelete", false, false, false);

		_notFound = new ExceptionProperty("NotFoundException", STATE_NOT_FOUND);

		registerComponentProperties(_loop, _zeroException, _commitDelete, _notFound);
	}

	protected boolean isLoopProcess() {
		return _loop.booleanValue();
	}

	public boolean loopPossibility() {
		// Returns false while _loop has not been assigned yet.
		return (_loop != null) ? isLoopProcess() : false;
	}

	protected boolean isCommitDelete() {
		return _commitDelete.booleanValue();
	}

	protected boolean addDeleteEntry(DeleteEntry ent) {
		// When the list is absent (CommitDelete was off at init), the entry is dropped and false
		// is returned.
		return (_deleteList == null) ? false : _deleteList.add(ent);
	}

	public void init(ExecuteContext context) throws FlowException {
		// The list is created before doInit, so subclass initialisation can already see it.
		if (isCommitDelete())
			_deleteList = new ArrayList<DeleteEntry>();

		doInit(context);
	}

	public void term(ExecuteContext context) {
		terminateServiceInteraface(context);
		doTerm(context);
	}

	/**
	 * Does nothing here; a subclass overrides it to delete the entries held in _deleteList.
	 */
	protected void deleteProcess(ExecuteContext context) throws FlowException {
	}

	protected void doInit(ExecuteContext context) {
		/* Nothing if subclass don't override */
	}

	protected void doTerm(ExecuteContext context) {
		/* Nothing if subclass don't override */
	}

	@Override
	public void commit(ExecuteContext context) throws FlowException {
		if (!isCommitDelete())
			return;

		// The list is cleared even if deleting fails, so the same entries are not tried again at
		// the next commit.
		try {
			deleteProcess(context);
		} finally {
			_deleteList.clear();
		}
	}

	@Override
	public void rollback(ExecuteContext context) throws FlowException {
		// Items that were read are kept; only the pending deletes are discarded.
		if (isCommitDelete())
			_deleteList.clear();
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// Registration happens only with CommitDelete on, since only then do commit and rollback
		// have work to do.
		if (isCommitDelete())
			context.addTransaction(this);
		return doExecute(context);
	}

	public int executeLoop(ExecuteContext context) throws FlowException {
		if (isCommitDelete())
			context.addTransaction(this);
		return doExecuteLoop(context);
	}

	protected abstract boolean doExecute(ExecuteContext context) throws FlowException;

	protected abstract int doExecuteLoop(ExecuteContext context) throws FlowException;
}

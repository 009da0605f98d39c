/*
 * Provides a configurable transaction participant that logs each phase through the ExecuteContext
 * and can be made to fail on demand. Setters store the sleep time and six failure flags before the
 * phases run. prepare may sleep first. Then prepare, commit and rollback each throw a
 * RuntimeException when their error flag is set, or otherwise a TransactionException when their
 * exception flag is set. If both flags are set, the RuntimeException is thrown.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import javax.transaction.xa.Xid;

public class TransactionTest extends AbstractExtendedTransaction {
    /**
     * Held in milliseconds, while setSleepTime takes seconds.
     */
    private long _sleep = 0;
    private boolean _bPrepareError;
    private boolean _bCommitError;
    private boolean _bRollbackError;
    private boolean _bPrepareException;
    private boolean _bCommitException;
    private boolean _bRollbackException;

    public TransactionTest(String name) {
        super(name);
    }

    /**
     * Passes the name, recovery policy and priority unchanged to the superclass.
     */
    public TransactionTest(String name, int recoveryPolicy, int priority) {
        super(name, recoveryPolicy, priority);
    }

    public void start(ExecuteContext context, Xid xid) throws FlowException {
        context.info("TransactionTest start: " + getTransactionName());
    }

    public long getSleepTime() {
        return _sleep;
    }

    /**
     * Converts seconds to milliseconds: setSleepTime(3) stores 3000, and getSleepTime then returns
     * 3000, not 3.
     */
    public void setSleepTime(long seconds) {
        _sleep = seconds * 1000L;
    }

    public boolean isPrepareError() {
        return _bPrepareError;
    }

    public void setPrepareError(boolean prepareError) {
        _bPrepareError = prepareError;
    }

    public boolean isCommitError() {
        return _bCommitError;
    }

    public void setCommitError(boolean commitError) {
        _bCommitError = commitError;
    }

    public boolean isRollbackError() {
        return _bRollbackError;
    }

    public void setRollbackError(boolean rollbackError) {
        _bRollbackError = rollbackError;
    }

    public boolean isPrepareException() {
        return _bPrepareException;
    }

    public void setPrepareException(boolean prepareException) {
        _bPrepareException = prepareException;
    }

    public boolean isCommitException() {
        return _bCommitException;
    }

    public void setCommitException(boolean commitException) {
        _bCommitException = commitException;
    }

    public boolean isRollbackException() {
        return _bRollbackException;
    }

    public void setRollbackException(boolean rollbackException) {
        _bRollbackException = rollbackException;
    }

    /**
     * Runs in a fixed order: log, optional sleep, error flag check, exception flag check.
     */
    public void prepare(ExecuteContext context) throws FlowException {
        context.info("TransactionTest prepare: " + getTransactionName() + ": sleep - " + _sleep);
        // A zero or negative value skips the sleep entirely.
        if (_sleep > 0) {
            // An interrupt cuts the sleep short and is caught with nothing done, so prepare goes
            // on to the flag checks and the thread's interrupt status is not set again.
            try {
                Thread.sleep(_sleep);
            } catch (InterruptedException e) {
            }
        }
        // Checked before the exception flag, so this unchecked exception wins when both prepare
        // flags are set.
        if (_bPrepareError) {
            throw new RuntimeException("Prepare error");
        }
        if (_bPrepareException) {
            throw new TransactionException("Prepare exception");
        }
    }

    /**
     * Unlike prepare, commit never sleeps; the error flag is checked before the exception flag.
     */
    public void commit(ExecuteContext context) throws FlowException {
        context.info("TransactionTest commit: " + getTransactionName());
        if (_bCommitError) {
            throw new RuntimeException("Commit error");
        }
        if (_bCommitException) {
            throw new TransactionException("Commit exception");
        }
    }

    /**
     * Uses the same order as commit: log, then the error flag, then the exception flag.
     */
    public void rollback(ExecuteContext context) throws FlowException {
        context.info("TransactionTest rollback: " + getTransactionName());
        if (_bRollbackError) {
            throw new RuntimeException("Rollback error");
        }
        if (_bRollbackException) {
            throw new TransactionException("Rollback exception");
        }
    }
}

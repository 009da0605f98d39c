/*
 * Extends the engine's Transaction with a name, a recovery policy, a priority, start and prepare
 * steps keyed by an Xid, and optional serializable recovery data.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import javax.transaction.xa.Xid;

public interface ExtendedTransaction extends Transaction {
    /**
     * Priorities are plain ints, and HIGH has the smallest value of the three.
     */
    int PRIORITY_HIGH = 1000;
    int PRIORITY_NORMAL = 5000;
    int PRIORITY_LOW = 10000;

    int RECOVERY_NEVER = 0;
    int RECOVERY_AVAILABLE = 1;
    int RECOVERY_REQUIRED = 2;

    String getTransactionName();

    int getRecoveryPolicy();

    int getPriority();

    void start(ExecuteContext context, Xid xid) throws FlowException;

    void prepare(ExecuteContext context) throws FlowException;

    RecoveryData getRecoveryData();
}

/*
 * Base for ExtendedTransaction implementations that stores the name, recovery policy and priority,
 * and supplies do-nothing start and prepare steps and null recovery data, so subclasses override
 * only what they need.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import javax.transaction.xa.Xid;

public abstract class AbstractExtendedTransaction implements ExtendedTransaction {
    private String _name;
    /**
     * The one-argument constructor leaves these at RECOVERY_NEVER and PRIORITY_NORMAL.
     */
    private int _recoveryPolicy = RECOVERY_NEVER;
    private int _priority = PRIORITY_NORMAL;

    protected AbstractExtendedTransaction(String name) {
        _name = name;
    }

    protected AbstractExtendedTransaction(String name, int recoveryPolicy, int priority) {
        this(name);
        _recoveryPolicy = recoveryPolicy;
        _priority = priority;
    }

    public String getTransactionName() {
        return _name;
    }

    public int getRecoveryPolicy() {
        return _recoveryPolicy;
    }

    public int getPriority() {
        return _priority;
    }

    public void start(ExecuteContext context, Xid xid) throws FlowException {}

    public void prepare(ExecuteContext context) throws FlowException {}

    /**
     * Null makes RecoveryFile.addTransaction write the SERIALIZE_NO marker with no payload for
     * this transaction.
     */
    public RecoveryData getRecoveryData() {
        return null;
    }

}

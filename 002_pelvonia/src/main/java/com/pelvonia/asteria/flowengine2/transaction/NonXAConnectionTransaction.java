/*
 * Treats a non-XA connection as a transaction that commits or rolls back directly on that
 * connection, with no recovery support and high priority.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ConnectionTransaction;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;

public class NonXAConnectionTransaction extends ConnectionTransaction {
    public NonXAConnectionTransaction(String username, Connection con) {
        // Policy and priority are fixed here and cannot be chosen by the caller.
        super(username, con, RECOVERY_NEVER, PRIORITY_HIGH);
    }

    /**
     * A ConnectionException is logged to the context's debug output with the transaction name,
     * then rethrown wrapped as FlowConnectionException; rollback below follows the same pattern.
     */
    public void commit(ExecuteContext context) throws FlowException {
        try {
            _con.commit(context);
        } catch (ConnectionException e) {
            context.debugInfo("NonXA commit failed: " + getTransactionName(), e);
            throw new FlowConnectionException(e);
        }
    }

    public void rollback(ExecuteContext context) throws FlowException {
        try {
            _con.rollback(context);
        } catch (ConnectionException e) {
            context.debugInfo("NonXA rollback failed: " + getTransactionName(), e);
            throw new FlowConnectionException(e);
        }
    }

}

/*
 * Serializable state that RecoveryFile writes for a transaction, later handed an Xid, a
 * TransactionStatus and a commit-or-rollback choice to finish that transaction.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.flowengine2.execute.RecoveryContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.io.Serializable;

import javax.transaction.xa.Xid;

public interface RecoveryData extends Serializable {
    String getTransactionName();
    void recover(RecoveryContext context, Xid xid, TransactionStatus status, boolean commit) throws FlowException;
}

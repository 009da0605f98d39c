/*
 * Wraps a causing exception together with the transaction status at which it failed, so a caller
 * that catches it can read that status back through getTransactionStatus.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.flowlibrary2.FlowException;

import javax.transaction.xa.XAException;

/**
 * トランザクション処理時のエラー情報を保介します。
 *
 */
public class TransactionStatusException extends FlowException {
    private static final long serialVersionUID = 2286318576931989420L;

    /**
     * Status as given by the thrower, for example PREPARED when an XA prepare fails.
     */
    private TransactionStatus	_status;

    public TransactionStatusException(Exception e, TransactionStatus s) {
	super(e);
	_status = s;
    }
    public TransactionStatusException(XAException e, TransactionStatus s) {
	super(e);
	_status = s;
    }

    public TransactionStatus getTransactionStatus() {
	return _status;
    }
}

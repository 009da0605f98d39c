package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.connection.xa.XAUtil;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import javax.transaction.xa.XAException;

/**
 * トランザクション処理時のエラー情報を保介します。
 *
 */
public class TransactionException extends FlowException {
    private static final long serialVersionUID = -1798128180919555851L;

    /**
     * The text comes from the ExecuteInfo message table for the given code; unused arguments are
     * null.
     */
    private static String getFormattedMessage(int code, Object o1, Object o2, Object o3) {
	String msg = ExecuteInfo.getInstance().getMessage(code, o1, o2, o3);
	return msg;
    }

    /**
     * トランザクションエラーを構築します。
     * @param code エラーコード
     * @param o1 付加情報1
     */
    public TransactionException(int code, Object o1) {
	super(getFormattedMessage(code, o1, null, null));
    }

    /**
     * トランザクションエラーを構築します。
     * @param code エラーコード
     * @param o1	付加情報1
     * @param o2	付加情報2
     */
    public TransactionException(int code, Object o1, Object o2) {
	super(getFormattedMessage(code, o1, o2, null));
    }

    /**
     * トランザクションエラーを構築します。
     * @param code エラーコード
     * @param o1	付加情報1
     * @param o2	付加情報2
     * @param o3	付加情報3
     */
    public TransactionException(int code, Object o1, Object o2, Object o3) {
	super(getFormattedMessage(code, o1, o2, o3));
    }

    /**
     * トランザクションエラーを構築します。
     * @param e	例外
     */
    public TransactionException(Exception e) {
	super(e);
    }

    /**
     * XAトランザクションエラーを構築します。
     * @param e	XA例外
     */
    public TransactionException(XAException e) {
	// The XA error code is folded into the message, and the XAException is kept as the original.
	super(buildMessage(e));
	setOriginalException(e);
    }

    /**
     * トランザクションエラーを構築します。
     * @param msg	メッセージ
     */
    public TransactionException(String msg) {
	super(msg);
    }

    private static String buildMessage(XAException e) {
	String msg = e.getMessage();
	// Falls back to toString when the exception has no message.
	if (msg == null) {
	    msg = e.toString();
	}
	String code = XAUtil.getErrorCodeStr(e);
	// Appends the code in parentheses only if the message does not already contain it, so it never
	// appears twice.
	if (!msg.contains(code)) {
	    msg += "(" + code + ")";
	}
	return msg;
    }
}

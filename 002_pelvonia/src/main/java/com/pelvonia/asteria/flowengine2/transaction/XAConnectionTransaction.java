/*
 * Drives one XA branch on a connection: start associates an Xid with the resource, prepare ends
 * and prepares it, and commit or rollback settles it and clears the state. Calls must follow that
 * order; prepare, commit and rollback return at once when no xid is held. _bError makes commit and
 * rollback throw without touching the resource. getRecoveryData captures user, connection type and
 * name in a serializable Data, whose recover opens a fresh connection, scans the resource's
 * in-doubt xids and then ends, commits or rolls back the given xid, tolerating some errors.
 */
package com.pelvonia.asteria.flowengine2.transaction;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.xa.XAResourceProvider;
import com.pelvonia.asteria.connection.xa.XAUtil;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ConnectionTransaction;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.RecoveryContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;

import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA用の接続トランザクション
 */
public class XAConnectionTransaction extends ConnectionTransaction implements XAResourceProvider {
    /**
     * transient, so it is not serialized; the fields below track a single branch between start and
     * commit or rollback.
     */
    private transient XAResource	_xres;
    private Xid				_xid = null;
    /**
     * -1 means no successful prepare; otherwise it holds prepare's return value, compared with
     * XA_OK before committing or rolling back.
     */
    private int				_prepareResult = -1;
    private boolean			_bPrepared = false;
    private boolean			_bError = false;

    /**
     * XA用の接続トランザクションを構築します。
     * @param username ユーザ名
     * @param con コネクション
     */
    public XAConnectionTransaction(String username, Connection con) {
	super(username, con, 2, 1000);
	// The connection must implement XAResourceProvider; the cast fails otherwise.
	_xres = ((XAResourceProvider)con).getXAResource();
    }

    /**
     * XAリソースを取得します。
     * @return XAリソース
     */
    public XAResource getXAResource() {
	return _xres;
    }

    /**
     * コミット・ロールバック時にエラーを発生させます。
     * @param b trueの場合発生させます。
     */
    public void setError(boolean b) {
	_bError = b;
    }

    /**
     * XAトランザクション開始
     * @param context	コンテキスト
     * @param xid	XID
     */
    public void start(ExecuteContext context, Xid xid) throws FlowException {
	if (context.isDebugInfoEnabled()) {
	    context.debugInfo("XA start: " + getTransactionName());
	}
	// Resetting _bPrepared makes a later rollback take the not-prepared path until prepare
	// succeeds.
	_xid			= xid;
	_bPrepared		= false;
	try {
	    int flag = XAResource.TMNOFLAGS;
	    _xres.start(xid, flag);
	} catch (XAException e) {
	    context.debugInfo("XA start failed: " + XAUtil.getErrorCodeStr(e), e);
	    // XAER_DUPID means the resource already knows this xid; that case is logged and start
	    // returns normally.
	    if (e.errorCode != XAException.XAER_DUPID) {
		throw new TransactionException(e);
	    }
	}
    }

    /**
     * XAトランザクション準備完了
     * @param context コンテキスト
     */
    public void prepare(ExecuteContext context) throws FlowException {
	if (_xid == null)	return;
	if (context.isDebugInfoEnabled()) {
	    context.debugInfo("XA prepare start: " + getTransactionName());
	}
	try {
	    // The branch must be ended with TMSUCCESS before it can be prepared.
	    _xres.end(_xid, XAResource.TMSUCCESS);
	    _prepareResult = _xres.prepare(_xid);
	    _bPrepared = true;
	    if (context.isDebugInfoEnabled()) {
		context.debugInfo("XA prepare succeeded: " + getTransactionName() + ": " + XAUtil.getStatusStr(_prepareResult));
	    }
	} catch (XAException e) {
	    context.debugInfo("XA prepare failed: " + XAUtil.getErrorCodeStr(e), e);
	    // Status PREPARED tells the caller the failure came at prepare time; _bPrepared stays
	    // false.
	    throw new TransactionStatusException(e, TransactionStatus.PREPARED);
	}
    }

    /**
     * XAトランザクションコミット
     * @param context コンテキスト
     */
    public void commit(ExecuteContext context) throws FlowException {
	if (_xid == null)	return;
 	if (context.isDebugInfoEnabled()) {
	    context.debugInfo("XA commit start: " + getTransactionName() + ": " + XAUtil.getStatusStr(_prepareResult));
	}

	// The throw comes before the finally block, so the xid and prepare state are kept.
	if (_bError) {
	    throw new TransactionException("Commit Error: " + getTransactionName());
	}

	try {
	    // XA_RDONLY means the branch needs no commit; -1 from a missing prepare also skips the
	    // call, and success is logged either way.
	    if (_prepareResult == XAResource.XA_OK) {
		_xres.commit(_xid, false);
	    }
	    context.debugInfo("XA commit succeeded");
	} catch (XAException e) {
	    context.debugInfo("XA commit failed: " + XAUtil.getErrorCodeStr(e), e);
	    throw new TransactionException(e);
	} finally {
	    // Clearing the state makes a repeated commit or rollback return early.
	    _xid			= null;
	    _prepareResult		= -1;
	    _bPrepared			= false;
	}
    }

    /**
     * XAトランザクションロールバック
     * @param context コンテキスト
     */
    public void rollback(ExecuteContext context) throws FlowException {
	if (_xid == null)	return;
 	if (context.isDebugInfoEnabled()) {
	    String status = "Not prepared";
	    if (_bPrepared) {
		status = XAUtil.getStatusStr(_prepareResult);
	    }
	    context.debugInfo("XA rollback start: " + getTransactionName() + ": " + status);
	}

	if (_bError) {
	    throw new TransactionException("Rollback Error: " + getTransactionName());
	}

	// An unprepared branch is still associated, so it is ended with TMFAIL first; forget replaces
	// rollback where XAUtil reports it supported.
	if (!_bPrepared) {
	    try {
		_xres.end(_xid, XAResource.TMFAIL);
		if (XAUtil.isForgetSupported(_xres)) {
		    _xres.forget(_xid);
		} else {
		    _xres.rollback(_xid);
		}
		context.debugInfo("XA rollback succeeded");
	    } catch (XAException e) {
		// On a DB2 resource any error here counts as success; the finally block still clears the
		// state.
		if (isDB2(_xres)) {
		    // DB2の場合はエラーを無視
		    context.debugInfo("XA rollback succeeded");
		    return;
		}
		context.debugInfo("XA rollback failed: " + XAUtil.getErrorCodeStr(e), e);
		throw new TransactionException(e);
	    } finally {
		_xid			= null;
		_prepareResult		= -1;
		_bPrepared		= false;
	    }
	    return;
	}

	try {
	    // A read-only or missing prepare result leaves nothing to roll back.
	    if (_prepareResult == XAResource.XA_OK) {
		_xres.rollback(_xid);
	    }
	    context.debugInfo("XA rollback succeeded");
	} catch (XAException e) {
	    context.debugInfo("XA rollback failed: " + XAUtil.getErrorCodeStr(e), e);
	    throw new TransactionException(e);
	} finally {
	    _xid			= null;
	    _prepareResult	= -1;
	    _bPrepared		= false;
	}
    }

    /**
     * トランザクションのリカバリーデータを取得します。
     * @return リカバリーデータ
     */
    public RecoveryData getRecoveryData() {
	// Only names are captured, so the data can be stored and replayed after this connection is
	// gone.
	String username = getUserName();
	String type = getConnection().getEntry().getConnectionType();
	String name = getTransactionName();
	return new Data(username, type, name);
    }

    /**
     * XidのグローバルトランザクションIDを比較します。
     * @param xid1 比較元
     * @param xid2 比較先
     * @param bCompareBranchId 使用しません
     * @return 同じ場合はtrue
     */
    private static boolean compareXid(Xid xid1, Xid xid2, boolean bCompareBranchId) {
	// Only global transaction ids are compared, so any branch of the same global transaction
	// matches.
	return Arrays.equals(xid1.getGlobalTransactionId(), xid2.getGlobalTransactionId());
    }

    /**
     * @param o
     * @return o.getClass().getName()にoracleが含まれる場合true
     */
    private static boolean isOracle(Object o) {
	return o.getClass().getName().indexOf("oracle") != -1;
    }

    /**
     * Vendor checks match a substring of the resource's class name.
     */
    private static boolean isPostgres(Object o) {
	return o.getClass().getName().indexOf("postgresql") != -1;
    }

    private static boolean isDB2(Object o) {
	return o.getClass().getName().indexOf("com.ibm.db2") != -1;
    }

    // **************************************************************************
    private static class Data implements RecoveryData { 
	private static final long serialVersionUID = -2518817812263566920L;

	/**
	 * User, connection type and name are enough for recover to open a fresh connection from the
	 * engine's connection manager.
	 */
	private String _username;
	private String _conType;
	private String _conName;

	public Data(String username, String conType, String conName) {
	    _username = username;
	    _conType  = conType;
	    _conName  = conName;
	}

	/*
	 * XAトランザクション名を取得します。
	 * @return トランザクション名
	 */
	public String getTransactionName() {
	    return _conName;
	}

	/*
	 * リカバリーを行います。
	 * @param context	リカバリーコンテキスト
	 * @param xid	Xid
	 * @param status	処理が終了した状態のEASが渡されます
	 * @param bCommit	コミットする場合true
	 */
	public void recover(RecoveryContext context, Xid xid, TransactionStatus status, boolean bCommit) throws FlowException {
	    // Recovery runs in two phases: the first opens the connection and scans the in-doubt xids
	    // to see whether this transaction is among them; the second ends, commits or rolls it
	    // back.
	    Connection		con	= null;
	    XAResource		xres	= null;
	    boolean		bExists	= false;		// トランザクションが既に存在するかどうか
	    try {
		User		user	= FlowEngine.getUser(_username);
		ConnectionManager cm	= FlowEngine.getConnectionManager(user);
		con			= cm.getConnection(_conType, _conName);
		if (!(con instanceof XAResourceProvider)) {
		    throw new ConnectionException(2009, user.getCanonicalName(), _conName);
		}
		xres	= ((XAResourceProvider)con).getXAResource();
		if (xres == null) {
		    // XAリソースが取得できない場合は接続エラーとします。
		    throw new ConnectionException(2009, user.getCanonicalName(), _conName);
		}
		// TMSTARTRSCAN together with TMENDRSCAN asks for the whole list in one call.
		Xid[] xids = xres.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
		int len = (xids == null) ? 0 : xids.length;
		context.info("recover xid count: " + len);
		if (len != 0) {
		    for (int i = 0; i < xids.length; i++) {
			context.info("Found xid[" + i + "]:" + XAUtil.toString(xids[i]));
			context.info(xids[i].getClass().getName());
			// bExists only feeds the error tolerance below; a missing xid is still ended,
			// committed or rolled back.
			boolean same = XAConnectionTransaction.compareXid(xid, xids[i], false);
			if (same) {
			    bExists = true;
			}
		    }
		}
	    } catch (AACException e) {
		throw new TransactionException(e);
	    } catch (ConnectionException e) {
		// con is still null when getConnection itself failed.
		if (con != null) {
		    try {
			con.close();
		    } catch (ConnectionException e1) {
		    }
		}
		throw new TransactionException(e);
	    } catch (XAException e) {
		// On an Oracle resource with error code -3 the scan failure only warns; bExists stays
		// false and the second phase still runs.
		if (isOracle(xres) && e.errorCode == -3) {
		    // Oracleの場合は接続エラーとはしない（ロールバックエラーとする）
		    context.warn(1071);
		} else {
		    try {
			con.close();
		    } catch (ConnectionException e1) {
		    }
		    throw new TransactionException(e);
		}
	    } catch (ResourceNotFoundException e) {
		throw new TransactionException(e);
	    }

	    String method = "rollback";
	    try {
		// A STARTED transaction was never ended, so it is ended with TMFAIL before it is
		// discarded; after forget a rollback is also tried and its error dropped.
		if (status == TransactionStatus.STARTED) {
		    xres.end(xid, XAResource.TMFAIL);
		    if (XAUtil.isForgetSupported(xres)) {
			method = "forget";
			xres.forget(xid);
			try {
			    xres.rollback(xid);
			} catch (XAException e) {
			    // rollback のエラーは無視
			}
		    } else {
			xres.rollback(xid);
		    }
		} else {
		    // Other statuses follow the caller's choice: a two-phase commit, or a rollback.
		    if (bCommit) {
			method = "commit";
			xres.commit(xid, false);
		    } else {
			xres.rollback(xid);
		    }
		}
		context.info("recover succeed: method = " + method);
	    } catch (XAException e) {
		context.info("recover error: method = " + method + "(" + XAUtil.getErrorCodeStr(e) + ")");
		boolean	bError	= true;
		// An error is only logged when the resource reports the xid unknown, or when the scan
		// missed it and the resource is Postgres or the status is STARTED. Example: a STARTED xid
		// absent from the scan whose end call fails is logged, not thrown.
		if (e.errorCode == XAException.XAER_NOTA ) {
		    // トランザクションが存在しない場合
		    bError = false;
		}

		if (!bExists && isPostgres(xres)) {
		    bError = false;
		}

		if (!bExists && status == TransactionStatus.STARTED) {
		    bError = false;
		}

		TransactionException te = new TransactionException(e);
		if (bError) {
		    throw te;
		}
		context.info(73, te.getMessage());
	    } finally {
		try {
		    // The connection is closed whether settling succeeded, was tolerated or threw.
		    con.close();
		} catch (ConnectionException e) {
		}
	    }
	}
    }
}

/*
 * Runs a two-phase commit over the ExtendedTransaction branches joined during one flow execution.
 * addTransaction creates a global Xid for the first branch and gives each branch its own branch
 * Xid. It starts each branch through the ExecuteContext and files it in _list by priority. Once
 * any branch has recovery policy 2, each branch's progress is also written to a RecoveryFile.
 * commit prepares then commits every branch, and rollback rolls each back; when a recovery file
 * exists, doRecovery hands unfinished branches to the recovery manager. clean resets all state so
 * the instance can run the next transaction.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.connection.xa.XidImpl;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.transaction.ExtendedTransaction;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryAction;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryData;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryFile;
import com.pelvonia.asteria.flowengine2.transaction.TransactionException;
import com.pelvonia.asteria.flowengine2.transaction.TransactionStatus;
import com.pelvonia.asteria.flowengine2.transaction.TransactionStatusException;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.util.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.transaction.xa.Xid;

public class TransactionCoordinator implements Transaction
{
	/**
	 * commit compares _status numerically with PREPARE_END, so the order of these codes matters:
	 * the commit and rollback codes (above 13) block a further commit.
	 */
	private static final byte NONE=0;
	private static final byte STARTED=1;
	private static final byte PREPARE_START=11;
	private static final byte PREPARE_ERROR=12;
	private static final byte PREPARE_END=13;
	private static final byte COMMIT_START=21;
	private static final byte COMMIT_ERROR=22;
	private static final byte ROLLBACK_START=31;
	private static final byte ROLLBACK_ERROR=32;
	
	private File _baseDir;
	private XidImpl _xid = null;
	private String _tid = null;
	private RecoveryFile _txFile = null;
	/**
	 * Counter for branch Xids, pre-incremented so the first branch gets 1; clean resets it to 0.
	 */
	private int _branchId = 0;
	/**
	 * Set once any branch has recovery policy 2 and kept until clean; every RecoveryFile write is
	 * gated on it.
	 */
	private boolean _bSave = false;
	/**
	 * These counts of priority 1000 and 5000 entries serve as insert positions, which keeps _list
	 * grouped as high, then normal, then the rest.
	 */
	private int _priorityHighCount = 0;
	private int _priorityNormalCount = 0;
	private byte _status = NONE;
	private LinkedList<Info> _list = new LinkedList<Info>();
	
	/**
	 * Per-branch record of the transaction, its branch Xid and its last known status.
	 */
	static class Info
	{
		public ExtendedTransaction transaction;
		public TransactionStatus status = TransactionStatus.NONE;
		public XidImpl xid;
		public long filePos;
		
		public Info(ExtendedTransaction t,XidImpl xid)
		{
			this.transaction = t;
			this.xid = xid;
		}
	}

	public TransactionCoordinator(File dir)
	{
		_baseDir = dir;
	}
	
	public int size()
	{
		return _list.size();
	}

	public Iterator<Info> iterator()
	{
		return _list.iterator();
	}

	/**
	 * Branches already in _list were started before saving was switched on, so they are written in
	 * here with the flag true, unlike the false that addTransaction passes for a new branch.
	 */
	private void createRecoveryFile(ExecuteContext context) throws TransactionException
	{
		String username = context.getProjectOwner().getCanonicalName();
		String flowname = context.getProjectName()+"."+context.getFlowName();
		
		try
		{
			_txFile = new RecoveryFile(
					new File(_baseDir,_tid+".tx"),
					username,
					flowname,
					_tid);
			
			for(Iterator<Info> it = _list.iterator();it.hasNext();)
			{
				Info info = it.next();
				
				_txFile.addTransaction(info.transaction,info.xid,true);
			}
		}
		catch(IOException ex)
		{
			throw new TransactionException(ex);
		}
	}

	public synchronized void addTransaction(
			ExecuteContext context,
			ExtendedTransaction t) throws FlowException
	{
		int priority;
		int policy;

		// Only the first branch of a transaction creates the global id; later branches reuse it
		// until clean sets _xid back to null.
		if ( _xid == null )
		{
			_tid = new UUID().toString("");
			_xid = new XidImpl(_tid);
			context.debugInfo("Transaction start: Xid = "+_tid);
			_status = STARTED;
		}

		policy = t.getRecoveryPolicy();
		if ( policy == 2 )
		{
			_bSave = true;
		}
		
		// If policy 2 first appears on a later branch, the file is created at that point and the
		// earlier branches are copied into it.
		if ( _bSave && _txFile == null )
		{
			createRecoveryFile(context);
		}

		// Example: the third branch added gets branch id 3 under the shared global Xid.
		Info info = new Info(t,_xid.createBranchXid(++_branchId));
		
		if ( _bSave )
		{
			_txFile.addTransaction(t,info.xid,false);
		}
		
		// The finally block writes the start outcome to the recovery file even when start throws;
		// in that case the branch never reaches _list.
		boolean bStart = false;
		try
		{
			context.start(t,info.xid);
			bStart = true;
		}
		finally
		{
			if ( _bSave )
			{
				_txFile.start(bStart);
			}
		}
		
		info.status = TransactionStatus.STARTED;

		// Higher priorities are kept at the front of the list
		priority = t.getPriority();
		// Example: adding high H1, normal N1, then high H2 inserts H1 at 0, N1 at 1+0=1, H2 at 1,
		// giving [H1, H2, N1]. Any other priority throws after the branch was already started.
		switch(priority)
		{
		case 1000:
			_list.add(_priorityHighCount++,info);
			break;
		case 5000:
			_list.add(_priorityHighCount+(_priorityNormalCount++),info);
			break;
		case 10000:
			_list.add(info);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	public void commit(ExecuteContext context) throws FlowException
	{
		// With no branches, it only resets state; this check runs outside the lock.
		if ( _list.size() == 0 )
		{
			clean(true);
			return;
		}

		synchronized(this)
		{
			// A status above PREPARE_END means a commit or rollback phase was already entered, so
			// the commit is refused with error 2002.
			if ( _status > PREPARE_END ) 
			{
				throw new TransactionException(2002,_xid);
			}

			if ( _bSave )
			{
				_txFile.prepareStart();
			}
			
			// Prepare
			_status = PREPARE_START;

			for(java.util.Iterator<Info> it = _list.iterator();it.hasNext();)
			{
				Info info = it.next();
				ExtendedTransaction t = info.transaction;

				// Skipping relies on the state order of TransactionStatus, so a branch prepared by
				// an earlier attempt is not prepared twice.
				if ( info.status.state >= TransactionStatus.PREPARED.state )
				{
					continue;
				}
				
				try
				{
					context.prepare(t);
					info.status = TransactionStatus.PREPARED;
				}
				catch(TransactionStatusException ex)
				{
					info.status = ex.getTransactionStatus();
					_status = PREPARE_ERROR;
					throw ex;
				}
				catch(FlowException ex)
				{
					info.status = TransactionStatus.PREPARE_ERROR;
					_status = PREPARE_ERROR;
					throw ex;
				}
				finally
				{
					if ( _bSave )
					{
						_txFile.setStatus(info.xid,(info.status == TransactionStatus.PREPARED));
					}
				}
			}

			// Commit
			_status = COMMIT_START;
			
			if ( _bSave )
			{
				_txFile.commitStart();
			}
			
			FlowException ex = null;
			
			// Unlike prepare, this loop keeps going past failures: committed branches are removed
			// from _list, failed ones remain, and the last error is rethrown.
			for(java.util.Iterator<Info> it = _list.iterator();it.hasNext();)
			{
				Info info = it.next();
				ExtendedTransaction t = info.transaction;

				try
				{
					context.commit(t);
					info.status = TransactionStatus.COMMITED;
					it.remove();
				}
				catch(FlowException e)
				{
					_status = COMMIT_ERROR;
					info.status = TransactionStatus.COMMIT_ERROR;
					context.error(2002,t.getTransactionName());
					context.error(e);
					ex = e;
				}
				finally
				{
					if ( _bSave )
					{
						_txFile.setStatus(info.xid,(info.status == TransactionStatus.COMMITED));
					}
				}
			}

			if ( ex != null )
			{
				// Passing true asks recovery to finish the remaining branches by committing them.
				doRecovery(context,true);
				throw ex;
			}
			
			clean(true);
		}
	}

	@Override
	public void rollback(ExecuteContext context) throws FlowException
	{
		if ( _list.size() == 0 )
		{
			clean(true);
			return;
		}
		
		synchronized(this)
		{
			if ( _bSave )
			{
				_txFile.rollbackStart();
			}
			
			_status = ROLLBACK_START;

			java.util.Iterator<Info> it = _list.iterator();
			FlowException ex = null;
			while(it.hasNext())
			{
				Info info = it.next();
				ExtendedTransaction t = info.transaction;

				try
				{
					context.rollback(t);
					info.status = TransactionStatus.ROLLBACKED;
					it.remove();
				}
				catch(FlowException e)
				{
					// A branch whose prepare failed, or any failure while context.isTransaction()
					// is false, counts as rolled back; only the remaining case is kept for
					// recovery.
					if ( info.status == TransactionStatus.PREPARE_ERROR )
					{
						info.status = TransactionStatus.ROLLBACKED;
						it.remove();
					}
					else if ( context.isTransaction() )
					{
						_status = ROLLBACK_ERROR;
						info.status = TransactionStatus.ROLLBACK_ERROR;
						context.error(2003,t.getTransactionName());
						context.error(e);
						ex = e;
					}
					else
					{
						info.status = TransactionStatus.ROLLBACKED;
						it.remove();
					}
				}
				finally
				{
					if ( _bSave )
					{
						_txFile.setStatus(info.xid,(info.status == TransactionStatus.ROLLBACKED));
					}
				}
			}
			
			if ( ex != null )
			{
				doRecovery(context,false);
				throw ex;
			}
			
			clean(true);
		}
	}

	/**
	 * With bDeleteFile false, the recovery file stays on disk for the RecoveryAction that points
	 * at it.
	 */
	private void clean(boolean bDeleteFile)
	{
		_list.clear();
		if ( _txFile != null )
		{
			_txFile.close();
			if ( bDeleteFile )
			{
				_txFile.delete();
			}
			_txFile = null;
		}
		_status = NONE;
		_xid = null;
		_branchId = 0;
		_bSave = false;
		_priorityHighCount = 0;
		_priorityNormalCount = 0;
	}

	/**
	 * Hands the unfinished transactions over to the recovery manager.
	 */
	private void doRecovery(ExecuteContext context,boolean bCommit)
	{
		// Without a recovery file there is nothing to hand over, and state is not reset here.
		if ( !_bSave )
		{
			return;
		}
		
		String username = context.getProjectOwner().getCanonicalName();
		String flowname = context.getProjectName()+"."+context.getFlowName();
		
		RecoveryAction action = new RecoveryAction(
				username,
				flowname,
				_xid,
				_txFile.getFile());
		action.setCommit(bCommit);
		
		for(java.util.Iterator<Info> it = _list.iterator();it.hasNext();)
		{
			Info info = it.next();
			
			// Finished branches, and branches whose transaction supplies no recovery data, are not
			// queued.
			if ( info.status == TransactionStatus.COMMITED ||
				info.status == TransactionStatus.ROLLBACKED )
			{
				continue;
			}

			ExtendedTransaction t = info.transaction;
			RecoveryData data = t.getRecoveryData();
			
			if ( data == null )
			{
				continue;
			}
			
			action.add(info.xid,info.status,data);
		}
		
		
		// The file is kept only if at least one branch was queued; otherwise it is deleted.
		if ( action.size() > 0 )
		{
			FlowEngine.getRecoveryManager().addRecoveryAction(action);
			clean(false);
		}
		else
		{
			clean(true);
		}
	}
	
	/**
	 * Returns null for any Xid other than the current global one; otherwise it returns a text
	 * report of the owner, flow, file and the status of each branch.
	 */
	public synchronized String getTransactionStr(
			ExecuteContext context,
			Xid xid)
	{
		if ( !xid.equals(_xid) )
			return null;
		
		String username = context.getProjectOwner().getCanonicalName();
		String flowname = context.getProjectName()+"."+context.getFlowName();
		StringBuilder buf = new StringBuilder();
		
		buf.append("User: ").append(username).append('\n');
		buf.append("Flow: ").append(flowname).append('\n');
		buf.append("Xid: ").append(_xid).append('\n');
		
		if ( _txFile != null )
		{
			buf.append("File: ").append(_txFile.getFile().getName()).append('\n');
			buf.append("Timestamp: ").append(new Date(_txFile.getFile().lastModified())).append('\n');			
		}
		
		buf.append("Data:\n");
		
		for(java.util.Iterator<Info> it = _list.iterator();it.hasNext();)
		{
			Info info = it.next();
			buf.append('\t').append(info.transaction.getTransactionName()).append(": ").append(info.status).append('\n');
		}

		buf.append("Status: Running\n");
		
		return buf.toString();
	}
}

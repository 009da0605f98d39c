/*
 * Collects the transactions joined during one flow execution and ends them together.
 * ExtendedTransaction instances go to a TransactionCoordinator for two-phase handling. Other
 * transactions are kept in _list and committed or rolled back one by one after the coordinator.
 * _unstackedSet rejects duplicates and tracks what is still pending, and after a commit failure
 * checkUnstackedSet trims it to the unfinished ones.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.transaction.ExtendedTransaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.transaction.xa.Xid;

public class TransactionManager implements Transaction
{
	private TransactionCoordinator _coordinator = new TransactionCoordinator(FlowEngine.getTransactionDirectory());
	private LinkedList<Transaction> _list = new LinkedList<Transaction>();
	/**
	 * Holds every transaction added and not yet finished; add returning false filters duplicates,
	 * and size() reports its count.
	 */
	private Set<Transaction> _unstackedSet = new HashSet<Transaction>();

	public TransactionManager()
	{
	}

	public void addTransaction(
			ExecuteContext context,
			Transaction t) throws FlowException
	{
		if ( t == null )
		{
			return;
		}
		
		if ( !_unstackedSet.add(t) )
		{
			return;
		}
		
		if ( t instanceof ExtendedTransaction )
		{
			_coordinator.addTransaction(context,(ExtendedTransaction) t);
		}
		else
		{
			_list.add(t);
		}
	}

	@Override
	public void commit(ExecuteContext context) throws FlowException
	{
		try
		{
			_coordinator.commit(context);
		}
		catch(FlowException e)
		{
			e.setComponent(context.getCurrentComponent());
			context.error(2002,e);
			checkUnstackedSet();
			throw e;
		}
		
		// Each plain transaction is removed only after its commit succeeds, so on failure it and
		// the ones after it remain pending.
		while(_list.size() > 0)
		{
			Transaction t = _list.getFirst();
			try
			{
				context.commit(t);
				_list.removeFirst();
			}
			catch(FlowException e)
			{
				e.setComponent(context.getCurrentComponent());
				context.error(2002,e);
				checkUnstackedSet();
				throw e;
			}
		}
		
		_unstackedSet.clear();
	}

	public int size()
	{
		return _unstackedSet.size();
	}

	@Override
	public void rollback(ExecuteContext context) throws FlowException
	{
		// Rollback goes on past errors: each is logged, every plain entry is removed before its
		// attempt, and the last error is thrown after the set is cleared.
		FlowException fe = null;
		
		try
		{
			_coordinator.rollback(context);
		}
		catch(FlowException e)
		{
			context.error(2003,e);
			fe = e;
		}
		
		while(_list.size() > 0)
		{
			Transaction t = _list.removeFirst();
			try
			{
				context.rollback(t);
			}
			catch(FlowException e)
			{
				context.error(2003,e);
				fe = e;
			}
		}
		
		_unstackedSet.clear();
		
		if ( fe != null )
		{
			throw fe;
		}
	}
	
	/**
	 * Keeps only the transactions that are still pending.
	 */
	private void checkUnstackedSet()
	{
		// The rebuilt set keeps only entries still held by the coordinator or _list; for example,
		// branches the coordinator committed and removed drop out.
		Set<Transaction> newSet = new HashSet<Transaction>();

		if ( _coordinator.size() > 0 )
		{
			for(Iterator<TransactionCoordinator.Info> it = _coordinator.iterator();it.hasNext();)
			{
				TransactionCoordinator.Info info = it.next();
				if ( _unstackedSet.contains(info.transaction) )
				{
					newSet.add(info.transaction);
				}
			}
		}
		
		if ( _list.size() > 0 )
		{
			for(Iterator<Transaction> it = _list.iterator();it.hasNext();)
			{
				Transaction o = it.next();
				if ( _unstackedSet.contains(o) )
				{
					newSet.add(o);
				}
			}
		}
		
		_unstackedSet = newSet;
	}
	
	public synchronized String getTransactionStr(
			ExecuteContext context,
			Xid xid)
	{
		return _coordinator.getTransactionStr(context,xid);
	}

}

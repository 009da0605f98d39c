/*
 * Holds the in-memory schedule items as a set and offers lookup, listing and choice of the next
 * item to run, with every method except getList() synchronized on this object. Adding, removing
 * and rescheduling call notifyAll to wake threads waiting on this monitor. The ScheduleManager
 * persists items while rescheduling and reports whether an item's service is paused.
 */
package com.pelvonia.asteria.schedule;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ScheduleItemList
{
	private ScheduleManager _manager = null;
	private Set<ScheduleItem> _itemlist = new HashSet<>();

	public ScheduleItemList(ScheduleManager manager)
	{
		_manager = manager;
	}


	/**
	 * Sets each item's next execution time to its last one and serializes it through the manager;
	 * an empty set writes nothing and wakes no one.
	 */
	public synchronized void reschedule()
	{
		if (_itemlist.size() == 0)
			return;

		for (Iterator<ScheduleItem> itr = _itemlist.iterator(); itr.hasNext(); )
		{
			ScheduleItem item = itr.next();
			item.setNextExecDatetime(item.getLastExecDatetime());
			_manager.serializeXML(item);
		}

		notifyAll();
	}

	/**
	 * Adding an item the set already holds leaves it unchanged, but true is still returned and
	 * waiters are still woken.
	 */
	public synchronized boolean put(ScheduleItem item)
	{
		_itemlist.add(item);
		notifyAll();
		return true;
	}

	public synchronized boolean exist(String scheduleID)
	{
		return (get(scheduleID) != null);
	}

	public synchronized boolean exist(ScheduleItem item)
	{
		return _itemlist.contains(item);
	}

	/**
	 * A linear scan on schedule id; null if no item matches.
	 */
	public synchronized ScheduleItem get(String scheduleID)
	{
		ScheduleItem item;
		for (Iterator<ScheduleItem> itr = _itemlist.iterator(); itr.hasNext(); )
		{
			item = itr.next();
			if (item.getID().equals(scheduleID))
				return item;
		}
		return null;
	}

	public synchronized boolean remove(ScheduleItem item)
	{
		boolean result = _itemlist.remove(item);
		if (result)
			notifyAll();
		return result;
	}

	public synchronized int size()
	{
		return _itemlist.size();
	}

	public ScheduleItem[] getList()
	{
		return getList(null);
	}
	
	/**
	 * A null or empty username selects every item. An empty set yields null, but a non-empty set
	 * with no match yields a zero-length array.
	 */
	public synchronized ScheduleItem[] getList(String username)
	{
		if (_itemlist.size() == 0)
			return null;
		ScheduleItem[] list = new ScheduleItem[_itemlist.size()];
		ScheduleItem[] retlist;
		ScheduleItem item;
		int size = 0;
		for (Iterator<ScheduleItem> itr = _itemlist.iterator(); itr.hasNext(); )
		{
			item = itr.next();
			if (username == null || username.length() == 0 || item.getInfo().getUsername().equals(username))
				list[size++] = item;
		}

		retlist = new ScheduleItem[size];
		for (int i = 0; i < size; i++)
			retlist[i] = list[i];
		return retlist;
	}
	
	public synchronized ScheduleItem[] getListByServicename(String servicename)
	{
		if (_itemlist.size() == 0 || servicename == null)
			return null;

		ScheduleItem[] list = new ScheduleItem[_itemlist.size()];
		ScheduleItem[] retlist;
		ScheduleItem item;
		int size = 0;
		for (Iterator<ScheduleItem> itr = _itemlist.iterator(); itr.hasNext(); )
		{
			item = itr.next();
			if (servicename.equals(item.getInfo().getServicename()))
				list[size++] = item;
		}
		

		retlist = new ScheduleItem[size];
		for (int i = 0; i < size; i++)
			retlist[i] = list[i];
		return retlist;
	}

	public synchronized boolean empty()
	{
		return _itemlist.isEmpty();
	}

	/**
	 * Only items that are SCHEDULED, not temporarily paused and not service-paused compete. The
	 * earliest next execution time wins, so times 500 and 300 pick the item at 300; on a tie the
	 * strict comparison keeps the first item met in the set's order.
	 */
	synchronized ScheduleItem getNextExecItem()
	{
		if (_itemlist.size() == 0)
			return null;

		long ntime = Long.MAX_VALUE;
		ScheduleItem item;
		ScheduleItem retitem = null;

		for (Iterator<ScheduleItem> itr = _itemlist.iterator(); itr.hasNext(); )
		{
			item = itr.next();

			if ((item.getStatus() == ScheduleItem.Status.SCHEDULED)
			 && !item.getTempPause()
			 && !_manager.isServicePauseItem(item)
			 && (item.getNextExecDatetime().getTime() < ntime))
			{
					retitem = item;
					ntime = item.getNextExecDatetime().getTime();
			}
		}

		return retitem;
	}
}

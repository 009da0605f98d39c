/*
 * Swing list model that shows the child diffs of one holder diff, filtered by four status flags.
 * Both setDiff and setStatus rebuild the list through calcList, which first empties it and fires a
 * removal event, then re-adds the matching children and fires one add event. A holder that is
 * itself added or deleted shows no children at all.
 */
package com.pelvonia.asteria.flowdiff.list;

import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class BaseHolderDiffListModel  extends AbstractListModel
{
	private BaseHolderDiff _diff;
	private List<Object> _list = new ArrayList<Object>();
	private boolean _bAdded;
	private boolean _bDeleted;
	private boolean _bModified;
	private boolean _bNotModified;

	public Object getElementAt(int idx) 
	{
		return _list.get(idx);
	}

	public int getSize() 
	{
		return _list.size();
	}

	public void setDiff(BaseHolderDiff diff)
	{
		// A diff that is the same reference skips the rebuild, so a caller wanting a refresh must
		// pass a different value first, as DiffListPane.reset does with null.
		if (_diff != diff)
		{
			_diff = diff;
			calcList();
		}
	}
	
	public void setStatus(
		boolean bAdd, boolean bDel, boolean bMod, boolean bNot)
	{
		_bAdded = bAdd;
		_bDeleted = bDel;
		_bModified = bMod;
		_bNotModified = bNot;
		calcList();
	}
	
	public BaseHolderDiff getDiff()
	{
		return _diff;
	}
	
	private void calcList()
	{
		// Removal is fired for the old range 0..size-1 before refilling, so listeners never see
		// stale indexes; an already empty list fires nothing.
		if (_list.size() > 0)
		{
			int max = _list.size() - 1;
			_list.clear();
			fireIntervalRemoved(this, 0, max);
		}
		
		if (_diff != null)
		{
			if (_diff.isAdded() || _diff.isDeleted()) return;
			
			List<BaseObjectDiff> list = _diff.getChildList();
			for (int i = 0; i < list.size(); i++)
			{
				BaseObjectDiff obj = list.get(i);				
				// Each child lands in exactly one bucket, checked in the order added, deleted,
				// modified, unchanged, so a child flagged both added and modified counts only as
				// added.
				if (obj.isAdded())
				{
					if (_bAdded) _list.add(obj);
				}
				else if (obj.isDeleted())
				{
					if (_bDeleted)  _list.add(obj);
				}
				else if (obj.isModified())
				{
					if (_bModified) _list.add(obj);
				}
				else
				{
					if (_bNotModified) _list.add(obj);
				}
			}

			if (_list.size() > 0)
			{
				int max = _list.size() - 1;
				fireIntervalAdded(this, 0, max);
			}
		}
	}
}

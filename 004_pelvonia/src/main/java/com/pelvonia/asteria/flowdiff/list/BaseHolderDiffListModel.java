/*
 * Swing list model that shows the component diffs of one selected flow diff, filtered by status
 * flags set through setStatus. Both setDiff and setStatus rebuild the list through calcList, which
 * fires a removal event for the old rows and an add event for the new ones.
 */
package com.pelvonia.asteria.flowdiff.list;

import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class BaseHolderDiffListModel extends AbstractListModel
{
	protected List _list = new ArrayList();
	
	private BaseHolderDiff _diff; 
	private boolean _bAdded;
	private boolean _bDeleted;
	private boolean _bModified;
	private boolean _bMoved;
	private boolean _bNotModified;
	
	
	@Override
	public Object getElementAt(int idx)
	{
		return _list.get(idx); 
	}

	@Override
	public int getSize()
	{
		return _list.size();
	}

	public void setDiff(BaseHolderDiff diff)
	{
		if(_diff != diff)
		{
			_diff = diff;
			calcList();
		}
	}
	
	public void setStatus(boolean bAdd, boolean bDel, boolean bMod, boolean bMov, boolean bNot)
	{
		_bAdded = bAdd;
		_bDeleted = bDel;
		_bModified = bMod;
		_bMoved = bMov;
		_bNotModified = bNot;
		calcList();
	}
	
	public BaseHolderDiff getDiff()
	{
		return _diff;
	}
	
	private void calcList()
	{
		// Old rows are cleared and announced before the rebuild, even when the rebuilt list turns
		// out the same.
		if(_list.size() > 0)
		{
			int max = _list.size() - 1;
			_list.clear();
			fireIntervalRemoved(this, 0, max);
		}
		
		if(_diff != null)
		{
			// A flow present on only one side shows no rows.
			if(_diff.isAdded() || _diff.isDeleted())
				return;
			
			List<BaseObjectDiff> list = getChildDiffList(_diff);
			for(int i = 0; i < list.size(); i++)
			{
				BaseObjectDiff obj = list.get(i);
				// Added, deleted and modified are tested in that order, so each diff is filtered
				// only by the first status that matches.
				if(obj.isAdded())
				{
					if(_bAdded)
						_list.add(obj);
				}
				else if(obj.isDeleted())
				{
					if(_bDeleted)
						_list.add(obj);
				}
				else if(obj.isModified())
				{
					if(_bModified)
						_list.add(obj);
				}
				// 비교 결과 이동으로 간주된 객체이면서 이동항목을 보여달라 또는 미변경 항목까지 보여달라 했을 때만
				// 리스트에 추가됨.
				else if(isObjectMoved(obj) && _bMoved || _bNotModified)
					_list.add(obj);
			}

			if(_list.size() > 0)
			{
				int max = _list.size() - 1;
				fireIntervalAdded(this, 0, max);
			}
		}
	}
	
	protected List<BaseObjectDiff> getChildDiffList(BaseHolderDiff diff)
	{
		return diff.getChildList();
	}
	
	protected boolean isObjectMoved(BaseObjectDiff obj)
	{
		// Here no object counts as moved, so unchanged rows are shown only when the not-modified
		// flag is set; subclasses can override this.
		return false;
	}
}

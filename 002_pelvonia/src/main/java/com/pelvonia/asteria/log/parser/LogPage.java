/*
 * Holds one page of log items plus an optional filtered view; size and getItem always read the
 * full list, while the filtered methods and toString use the view when a filter is set, and only
 * getFilteredItem honours the descending flag.
 */
package com.pelvonia.asteria.log.parser;

import com.pelvonia.asteria.log.filter.LogFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogPage implements Serializable{
	
	private List<LogItem> _list;
	
	private List<LogItem> _filteredList = null;
	private LogFilter _filter = null;
	
	private boolean _bAsc = true;

	public LogPage()
	{
		this(new ArrayList<LogItem>());
	}
	
	/**
	 * The given list is kept as passed, not copied.
	 */
	public LogPage(List<LogItem> list)
	{
		_list = list;
	}
	
	public int size(){
		return _list.size();
	}
	
	public LogItem getItem(int idx)
	{
		return _list.get(idx);
	}
	
	/**
	 * 페이지 내 로그정보들의 정렬 상태를 나타낸다.
	 */
	public boolean isAscending() {
		return _bAsc;
	}

	public void setAscending(boolean b) {
		_bAsc = b;
	}

	/**
	 * 페이지에 적용된 로그 필터를 반환한다.
	 */
	public LogFilter getLogFilter()
	{
		return _filter;
	}
	
	/**
	 * 전체 데이터 중에서 필터에 맞는 로그만 추출한다.
	 * @param filter 적용할 필터 (null이면 필터 해제)
	 */
	public void setLogFilter(LogFilter filter)
	{
		// The filtered view is a snapshot taken here and rebuilt only when a different filter
		// object is passed, so later changes to the list are not reflected.
		if (_filter != filter)
		{
			_filter = filter;
			if (filter == null)
				_filteredList = null;
			else
			{
				_filteredList = new ArrayList<LogItem>(_list.size());
				for(int i=0 ; i<_list.size() ; i++)
				{
					LogItem item = _list.get(i);
					if (filter.match(item)) _filteredList.add(item);
				}
			}
		}
	}
	
	public int getFilteredCount()
	{
		List<LogItem> list = _filteredList != null ? _filteredList : _list;
		return list.size();
	}
	
	public LogItem getFilteredItem(int idx)
	{
		List<LogItem> list = _filteredList != null ? _filteredList : _list;
		// Descending mode counts from the end: with 5 items, index 0 returns the last item and
		// index 4 the first.
		if (!_bAsc)
			idx = list.size() - (idx + 1);
		return list.get(idx);
	}
	

	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		List<LogItem> list = _filteredList != null ? _filteredList : _list;
		for(int i = 0 ; i < list.size() ; i++)
		{
			buf.append(list.get(i)).append('\n');
		}
		return buf.toString();
	}
	
	static final long serialVersionUID = -2005318335521092640L;
}

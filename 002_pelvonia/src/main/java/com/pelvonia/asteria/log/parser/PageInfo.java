/*
 * Keeps page start points, each the line number and date string of the item that begins a page,
 * and maps a page number or a date to a start line. mergeNewest drops the pages from the other
 * list's first line onward and appends that list's pages.
 */
package com.pelvonia.asteria.log.parser;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PageInfo implements Serializable {
	private List<Item> _pages;

	static final long serialVersionUID = 8766754493592475420L;

	public PageInfo(int pageSize) {
		this(pageSize, 10);
	}
	public PageInfo(int pageSize, int pageCapacity) {
		_pages = new ArrayList<Item>(pageCapacity);
	}
	void addPage(LogItem item) {
		Item pi = new Item(item.getLineNumber(), item.getDateStr());
		_pages.add(pi);
	}

	public int getPageCount() {
		return _pages.size();
	}
	public long getPageLineNumber(int pageNo) {
		Item item = _pages.get(pageNo);
		return item.number;
	}
	/**
	 * Searches backward for the latest page dated at or before dateStr; if every page is later,
	 * the first page's line is returned, and -1 when there are no pages.
	 */
	public long getPageLineNumber(String dateStr) {
		if (_pages.size() == 0) {
			return -1;
		}
		for (int i = _pages.size() - 1; i >= 0; i--) {
			Item item = _pages.get(i);
			if (item.dateStr.compareTo(dateStr) <= 0) {
				return item.number;
			}
		}
		return _pages.get(0).number;
	}
	public long getLastPageLineNumber() {
		Item item = _pages.get(_pages.size() - 1);
		return item.number;
	}

	public void mergeNewest(PageInfo info) {
		if (info._pages.size() == 0) {
			return;
		}
		if (_pages.size() == 0) {
			_pages.addAll(info._pages);
		}
		Item firstItem = info._pages.get(0);
		int copyLen = -1;
		// Finds the first existing page at or beyond the incoming first line; it and every later
		// page are removed before the append.
		for (int i = 0; i < _pages.size(); i++) {
			Item item = _pages.get(i);
			if (item.number >= firstItem.number) {
				copyLen = i;
				break;
			}
		}
		if (copyLen != -1) {
			for (int i = _pages.size() - 1; i >= copyLen; i--) {
				_pages.remove(i);
			}
		}
		_pages.addAll(info._pages);
	}

	/**
	 * Null when there are no pages, the first date is null or it fails to parse.
	 */
	public Date getDateOfInitialLine() {
		if (_pages.size() == 0) {
			return null;
		}
		String s = _pages.get(0).dateStr;
		if (s == null) {
			return null;
		}
		try {
			return LogItem.parseDate(s);
		} catch (ParseException e) {
			return null;
		}
	}

	private static class Item implements Serializable {
		public long number;
		public String dateStr;

		static final long serialVersionUID = 2686376500373611486L;

		public Item(long n, String s) {
			this.number = n;
			this.dateStr = s;
		}
	}
}

/*
 * Carries one watcher notification: an id that names its kind, the source LogWatcher, and
 * depending on the kind, the added log item or the exception that occurred.
 */
package com.pelvonia.asteria.log.watcher;

import com.pelvonia.asteria.log.parser.LogItem;

import java.util.EventObject;

public class LogWatcherEvent extends EventObject
{
	private static final long serialVersionUID = -4045825453381182075L;

	/**
	 * These ids select which listener method fireEvent calls.
	 */
	public static final int LOG_ADDED = 1;
	public static final int FILE_TRUNCATED = 2;
	public static final int FILE_DELETED = 3;
	public static final int ERROR_OCCURED = 4;
	
	private int _id;
	/**
	 * LogWatcher sets this only on LOG_ADDED events, just as it sets the exception only on
	 * ERROR_OCCURED events.
	 */
	private LogItem _item = null;
	private Exception _exception = null;
	
	public LogWatcherEvent(LogWatcher watcher, int id)
	{
		super(watcher);
		_id = id;
	}
	
	public int getId()
	{
		return _id;
	}
	
	public LogWatcher getLogWatcher()
	{
		return (LogWatcher) getSource();
	}
	
	public LogItem getLogItem()
	{
		return _item;
	}
	
	public void setLogItem(LogItem item)
	{
		_item = item;
	}

	public Exception getException() {
		return _exception;
	}

	public void setException(Exception ex) {
		this._exception = ex;
	}
}

/*
 * Follows a growing log file on a background thread and reports its entries to registered
 * listeners. Lines are grouped into entries: a line starting with '[' begins a new entry, and the
 * following lines continue it. Each finished entry goes through the builder and the optional
 * filter. On the first read, only the last initialSize accepted entries are kept and then
 * delivered together. After that, each entry is delivered as it appears. The file is polled every
 * interval milliseconds. A shrinking file is reported as truncation, a missing file as deletion,
 * and read failures as error events.
 */
package com.pelvonia.asteria.log.watcher;

import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.parser.DefaultLogItemBuilder;
import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.LogItemBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LogWatcher
{
	/**
	 * At most the last 10 MiB of the file are read at startup or after truncation.
	 */
	private static final int READ_MAX_LENGTH = 1024 * 1024 * 10;
	
	private File _file;
	private String _encoding;
	
	private BufferedReader _reader = null;
	private int _interval = 1000;
	private int _initialSize = 100;
	private List<LogWatcherListener> _listenerList = new ArrayList<>();
	private LogFilter _filter = null;
	private WatcherThread _thread = null;
	private LogItemBuilder _builder = new DefaultLogItemBuilder();
	/**
	 * Counts entries that passed the filter; the next entry is given _lineNumber+1 as its number.
	 */
	private long _lineNumber;
	
	public LogWatcher(File f, String encoding, int interval, int initialSize)
	{
		_file = f;
		_encoding = encoding;
		_interval = interval;
		_initialSize = initialSize;
	}
	
	public void halt()
	{
		WatcherThread t = _thread;
		if (t != null)
		{
			t.halt();
		}
	}
	
	public void addLogWatcherListener(LogWatcherListener l)
	{
		_listenerList.add(l);
	}
	
	public void removeLogWatcherListener(LogWatcherListener l)
	{
		_listenerList.remove(l);
	}
	
	public int getInterval() {
		return _interval;
	}

	public void setInterval(int interval) {
		this._interval = interval;
	}

	public int getInitialSize() {
		return _initialSize;
	}

	public void setInitialSize(int maxItems) {
		this._initialSize = maxItems;
	}
	
	public LogFilter getLogFilter()
	{
		return _filter;
	}
	
	public void setLogFilter(LogFilter f)
	{
		_filter = f;
	}
	
	/**
	 * Opens the reader before the thread starts, because run reads from _reader right away.
	 */
	public void start()
		throws IOException
	{
		_reader = createReader();
		(_thread = new WatcherThread()).start();
	}
	
	private BufferedReader createReader()
		throws IOException
	{
		// 로그 파일이 너무 큰 경우 때문에 읽기 최대 한계를 정해놓는다.
		InputStream is = new FileInputStream(_file);
		try
		{
			if (_file.length() > READ_MAX_LENGTH)
			{
				// After the skip, the first line may be a partial entry. Since it rarely starts
				// with '[', processLine drops it while the buffer is still empty.
				is.skip(_file.length() - READ_MAX_LENGTH);
			}
			
			InputStreamReader r = (_encoding == null) ?
				new InputStreamReader(is) : new InputStreamReader(is, _encoding);
			return new BufferedReader(r);
		}catch(IOException e)
		{
			try
			{
				is.close();
			}catch(IOException e1) {}
			throw e;
		}
	}
	
	private class WatcherThread extends Thread
	{
		private volatile boolean _bActive = false;
		private LogWatcherEvent _addEvent = new LogWatcherEvent(LogWatcher.this, LogWatcherEvent.LOG_ADDED);
		private StringBuilder _buf = new StringBuilder();
		/**
		 * Non-null only during the first read; processItem uses this to choose between buffering
		 * an entry and firing it at once.
		 */
		private LinkedList<LogItem> _initialList = null;
		
		/**
		 * The interrupt wakes the thread from its sleep, so it stops without waiting a full
		 * interval.
		 */
		public void halt()
		{
			if (_bActive)
			{
				_bActive = false;
				this.interrupt();
			}
		}
		
		@Override
		public void run()
		{
			_bActive = true;
			
			long _fileSize = 0;
			String line = null;
			
			_initialList = new LinkedList<>();
			
			while(_bActive)
			{
				try
				{
					// A file shorter than the last recorded size is treated as truncated. It is
					// reopened and read to the end with every line discarded, so content present
					// at reopen time produces no events.
					if (_file.length() < _fileSize)
					{
						fireEvent(new LogWatcherEvent(LogWatcher.this, LogWatcherEvent.FILE_TRUNCATED));
						_fileSize = _file.length();
						_reader.close();
						_reader = createReader();
						
						for (line = _reader.readLine(); line != null;)
						{
							line = _reader.readLine();
						}
					}
					else
					{
						// A deleted file ends the loop, and the thread then closes the reader and
						// exits.
						if (!_file.exists())
						{
							fireEvent(new LogWatcherEvent(LogWatcher.this, LogWatcherEvent.FILE_DELETED));
							_bActive = false;
							break;
						}
	
						_fileSize = _file.length();
						line = _reader.readLine();
						
						if (line != null)
						{
							while (line != null)
							{
								processLine(line);
	
								line = _reader.readLine();
							}
							
							// Any entry still buffered at the end of each batch is emitted here
							// instead of waiting for the next '[' line. On the first batch, this
							// also releases the collected initial entries.
							processItem(true);
						}
					}
				}catch(IOException e)
				{
					LogWatcherEvent event = new LogWatcherEvent(LogWatcher.this, LogWatcherEvent.ERROR_OCCURED);
					event.setException(e);
					fireEvent(event);
				}
					
				try
				{
					sleep(_interval);
				}catch(InterruptedException e) {}
			}
			
			try
			{
				_reader.close();
			}catch(IOException e) {
			}finally{
				_reader = null;
			}
		}
		
		// "[" 로 시작하는 줄은 새로운 로그 항목의 시작으로 간주하고,
		// 그 외의 줄은 이전 로그 항목의 계속으로 간주한다.
		private void processLine(String s)
		{
			if (s.length() == 0) return;
			
			boolean bLogStart = (s.charAt(0) == '[');
			if (bLogStart)
			{
				if (_buf.length() > 0)
				{
					processItem(false);
				}
				
				_buf.append(s);
			}
			else
			{
				if (_buf.length() == 0) return;
				
				// CRLF 가 구분자 역할을 했기 때문에 이를 추가해준다.
				_buf.append("\r\n").append(s);
			}
		}
		
		// bEnd 값은 읽어들인 모든 로그 항목의 처리가 끝났음을 알려준다.
		private void processItem(boolean bEnd)
		{
			if (_buf.length() > 0)
			{
				LogItem item = _builder.createLogItem(_buf.toString(), _lineNumber+1);
				if (item != null)
				{
					if (_filter == null || _filter.match(item))
					{
						_lineNumber++;
						
						// 초기 로그 정보 갯수만큼 한정된다.
						if (_initialList != null)
						{
							_initialList.add(item);
							if (_initialList.size() > _initialSize)
							{
								_initialList.removeFirst();
							}
						}
						else
						{
							_addEvent.setLogItem(item);
							fireEvent(_addEvent);
						}
					}
				}
				
				_buf.setLength(0);
			}
			
			// 첫 읽기가 끝나면 모아둔 초기 로그 정보를 한번에 출력시킨다.
			if (bEnd && _initialList != null)
			{
				for (Iterator<LogItem> it = _initialList.iterator(); it.hasNext();)
				{
					LogItem item = it.next();
					_addEvent.setLogItem(item);
					fireEvent(_addEvent);
				}
				
				_initialList = null;
			}
		}
	}
	
	/**
	 * Runs on the watcher thread. One LOG_ADDED event object is reused, and its item is
	 * overwritten for each entry, so listeners should copy the item rather than keep the event.
	 */
	private void fireEvent(LogWatcherEvent e)
	{
		for (int i = 0; i < _listenerList.size(); i++)
		{
			LogWatcherListener l = _listenerList.get(i);
			
			switch(e.getId())
			{
			case LogWatcherEvent.LOG_ADDED:
				l.logAdded(e);
				break;
			case LogWatcherEvent.FILE_TRUNCATED:
				l.fileTruncated(e);
				break;
			case LogWatcherEvent.FILE_DELETED:
				l.fileDeleted(e);
				break;
			case LogWatcherEvent.ERROR_OCCURED:
				l.errorOccured(e);
				break;
			}
		}
	}
}

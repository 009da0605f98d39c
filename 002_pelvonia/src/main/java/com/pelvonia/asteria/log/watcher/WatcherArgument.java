/*
 * Parses the console watcher's command line into the size, interval, encoding, filter, and file
 * values, with defaults of 100 entries and 1000 ms.
 */
package com.pelvonia.asteria.log.watcher;

import com.pelvonia.asteria.log.filter.LogFilter;
import com.pelvonia.asteria.log.filter.MessageFilterFactory;

import java.io.File;

public class WatcherArgument
{
	private int _size = 100;
	private int _interval = 1000;
	private String _encoding = null;
	private LogFilter _filter = null;
	private File _file = null;
	
	/**
	 * Each option consumes the following argument; an option given as the last argument is
	 * ignored. A value that is not a number leaves the default in place. Any argument that is not
	 * an option becomes the file, so the last one wins. The filter is built as a case-sensitive
	 * regular expression matched against all fields.
	 */
	public WatcherArgument(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			String s = args[i];
			
			if (s.equals("-encoding"))
			{
				if (++i < args.length)
				{
					_encoding = args[i];
				}
			}
			else if (s.equals("-size"))
			{
				if (++i < args.length)
				{
					try
					{
						_size = Integer.parseInt(args[i]);
					}catch(NumberFormatException e) {}
				}
			}
			else if (s.equals("-interval"))
			{
				if (++i < args.length)
				{
					try
					{
						_interval = Integer.parseInt(args[i]);
					}catch(NumberFormatException e) {}
				}
			}
			else if (s.equals("-filter"))
			{
				if (++i < args.length)
				{
					MessageFilterFactory factory = new MessageFilterFactory();
					factory.setAllField(true);
					factory.setRegexp(true);
					factory.setCaseSensitive(true);
					_filter = factory.create(args[i]);
				}
			}
			else
			{
				_file = new File(s);
			}
		}
	}
	
	public int getSize()
	{
		return _size;
	}
	
	public int getInterval()
	{
		return _interval;
	}
	
	public String getEncoding()
	{
		return _encoding;
	}
	
	public LogFilter getLogFilter()
	{
		return _filter;
	}
	
	public File getFile()
	{
		return _file;
	}
}

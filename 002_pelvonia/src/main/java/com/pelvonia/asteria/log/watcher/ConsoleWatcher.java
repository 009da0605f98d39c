/*
 * Command-line log tail that prints each log item, truncation or deletion notices, and error stack
 * traces to standard output. main parses the options, builds a LogWatcher, registers this
 * listener, and starts the background thread.
 */
package com.pelvonia.asteria.log.watcher;

import java.io.IOException;

public class ConsoleWatcher implements LogWatcherListener
{
	public ConsoleWatcher()
	{
	}
	
	@Override
	public void logAdded(LogWatcherEvent e)
	{
		System.out.println(e.getLogItem());
	}
	
	@Override
	public void fileTruncated(LogWatcherEvent e)
	{
		System.out.println("*** File truncated ***");
	}
	
	@Override
	public void fileDeleted(LogWatcherEvent e)
	{
		System.out.println("*** File deleted ***");
	}
	
	@Override
	public void errorOccured(LogWatcherEvent e)
	{
		e.getException().printStackTrace();
	}
	
	/**
	 * When no file name was given, the usage text is printed and nothing starts. start launches a
	 * separate thread, so main returns right away while watching continues on that thread.
	 */
	public static void main(String[] args)
		throws IOException
	{
		WatcherArgument wa = new WatcherArgument(args);
		if (wa.getFile() == null)
		{
			printUsage();
			return;
		}
		
		LogWatcher lw = new LogWatcher(wa.getFile(), wa.getEncoding(), wa.getInterval(), wa.getSize());
		lw.setLogFilter(wa.getLogFilter());
		lw.addLogWatcherListener(new ConsoleWatcher());
		lw.start();
	}
	
	private static void printUsage()
	{
		System.err.println("java " + ConsoleWatcher.class.getName());
		System.err.println("\t[-size size][-interval interval][-encoding encoding][-filter filter] FILENAME");
	}
}

/*
 * Extends LogEngine so log files can be read either forward or in reverse. For console-type logs,
 * each reader it creates is given a ConsoleLogItemBuilder in place of its default item builder.
 */
package com.pelvonia.asteria.mc.webapi.log;

import com.pelvonia.asteria.log.parser.ConsoleLogItemBuilder;
import com.pelvonia.asteria.log.parser.LogEngine;
import com.pelvonia.asteria.log.parser.LogReader;
import com.pelvonia.asteria.log.parser.ReverseLogReader;

import java.io.File;
import java.io.IOException;

public class McLogEngine extends LogEngine {
	private boolean _isConsole = false;
	
	public McLogEngine(File f, String encoding) throws IOException {
		this(f, encoding, false);
	}
	
	public McLogEngine(File f, String encoding, boolean isConsole) throws IOException {
		super(f, encoding);
		_isConsole = isConsole;
	}
	
	/**
	 * The two-argument form always reads forward.
	 */
	protected LogReader createLogReader(File f, String encoding) throws IOException {
		return createLogReader(f, encoding, false);
	}
	
	protected LogReader createLogReader(File f, String encoding, boolean reverse)
			throws IOException {
		LogReader reader = null;
		
		if (reverse) {
			reader = new ReverseLogReader(f, encoding);
		} else {
			reader = new LogReader(f, encoding);
		}
		
		// The flag is read each time a reader is built, so both forward and reverse readers get
		// the console builder.
		if (_isConsole) {
			reader.setLogItemBuilder(new ConsoleLogItemBuilder());
		}
		
		return reader;
	}
}

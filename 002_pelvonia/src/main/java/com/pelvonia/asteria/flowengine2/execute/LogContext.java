/*
 * An ExecuteContext that appends debug lines to a file named by the flow, each prefixed with the
 * date and a priority tag. init() opens the file once; a relative name is resolved against the
 * project owner's home directory. term() closes it unless the parent LogContext holds the same
 * stream. Until the file is open, or after it is closed, the log and print methods do nothing.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public class LogContext extends ExecuteContext {

	protected static final String S_DEBUG = "[DEBUG]";
	protected static final String S_INFO = "[INFO ]";
	protected static final String S_WARN = "[WARN ]";
	protected static final String S_ERROR = "[ERROR]";
	protected static final String S_FATAL = "[FATAL]";

	private PrintStream _debugLog = null;
	private File _debugLogFile = null;

	public LogContext(FlowWorkInfo info) {
		super(info);
	}

	public LogContext(FlowWorkInfo info, boolean doInheritConnection) {
		super(info, doInheritConnection);
	}

	protected PrintStream getDebugLog() {
		return _debugLog;
	}

	protected File getDebugLogFile() {
		return _debugLogFile;
	}

	@Override
	protected void init() {
		// super.init() runs before the flow is asked for its debug log name, and a context already
		// initialized is left as it is.
		if (isInitialized())
			return;

		super.init();

		Flow flow = getFlow();
		String filename = flow.getDebugLog(this);

		// The file is opened in append mode, so a later run adds to the existing content; a name
		// "debug.log" becomes "debug.log" under the project owner's home directory. If opening
		// fails, warnings are logged and the context runs with no debug log.
		if (_debugLog == null && filename != null) {
			try {
				File f = new File(filename);
				if (!f.isAbsolute()) {
					f = new File(getProjectOwner().getHomeDirectory(), filename);
				}
				_debugLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(f.getCanonicalPath(), true)));
				_debugLogFile = f;
			} catch (IOException e) {
				super.warn(1003, filename);
				super.warn(e);
			}
		}

	}

	@Override
	protected void term(int connectionMode) {
		// The base context is terminated first, whether or not a debug stream is open.
		super.term(connectionMode);
		if (_debugLog != null) {

			// a log stream shared with the parent context is closed by the parent
			if (getParentContext() != null && getParentContext() instanceof LogContext) {
				LogContext parent = (LogContext) getParentContext();
				if (parent._debugLog == _debugLog) {
					return;
				}
			}

			// The fields are cleared after closing, so later log calls do nothing.
			_debugLog.close();
			_debugLog = null;
			_debugLogFile = null;
		}
	}

	/**
	 * Each line is the Date's text, then the priority tag, then the message. The PrintStream is
	 * buffered and not flushed here, so lines may reach the file only when the buffer fills or the
	 * stream is closed.
	 */
	protected void log(String priority, String msg) {
		if (_debugLog == null)
			return;
		_debugLog.print(new Date());
		_debugLog.print(priority);
		_debugLog.println(msg);
	}

	/**
	 * The stack trace is printed after the message line.
	 */
	protected void log(String priority, String msg, Throwable t) {
		if (_debugLog == null)
			return;
		_debugLog.print(new Date());
		_debugLog.print(priority);
		_debugLog.println(msg);
		t.printStackTrace(_debugLog);
	}

	protected void print(Object o) {
		if (_debugLog == null)
			return;
		_debugLog.print(o);
	}

	protected void println(Object o) {
		if (_debugLog == null)
			return;
		_debugLog.println(o);
	}

}

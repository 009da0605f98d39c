/*
 * Runs an external operating-system command as a monitored process, and runs a second command to
 * stop it. createExecuteCommand expands %NAME% placeholders once, when a command is set.
 * createExecuteCommandArray splits the command into arguments each time start or stop runs it.
 * status reports RUNNING while the started process lives. Otherwise it reports STOPPED if stop ran
 * since the last start, and DOWN if the process ended on its own; terminate does nothing.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ExternalProcess extends MonitorProcess {
	private String _startcommand;
	private String _stopcommand;
	/**
	 * Space-separated NAME=VALUE list, and each token becomes one exec entry: "A=1 B=2" gives
	 * {"A=1","B=2"}. A value cannot hold a space, and a non-null array replaces the inherited
	 * environment.
	 */
	private String _start_environment;
	private String _start_directory;
	private String _end_environment;
	private String _end_directory;
	/**
	 * Set after the stop command launches and cleared by start, so status can tell a requested
	 * stop from a process that died.
	 */
	private boolean _bstop = false;
	
	public ExternalProcess(String id, String serviceid, boolean benable) {
		super(id, serviceid, benable);
	}
	
	/**
	 * Placeholders are expanded here, so system properties and paths are captured when the command
	 * is set, not when it runs.
	 */
	public void setExecuteCommand(String command) {
		_startcommand = createExecuteCommand(command);
	}
	
	public void setShutdownCommand(String command) {
		_stopcommand = createExecuteCommand(command);
	}
	
	/**
	 * Sets both sides; a later setExecute* or setShutdown* call overrides only one side, so call
	 * this one first.
	 */
	public void setEnvironment(String env) {
		_start_environment = env;
		_end_environment = env;
	}
	
	public void setDirectory(String dir) {
		_start_directory = dir;
		_end_directory = dir;
	}
	
	public void setExecuteEnvironment(String env) {
		_start_environment = env;
	}
	
	public void setExecuteDirectory(String dir) {
		_start_directory = dir;
	}
	
	public void setShutdownEnvironment(String env) {
		_end_environment = env;
	}
	
	public void setShutdownDirectory(String dir) {
		_end_directory = dir;
	}
	
	@Override
	public synchronized void terminate() throws NMONException {
		// Nothing to do
	}
	
	@Override
	public synchronized void start() throws NMONException {
		try {
			String[] env = null;
			// Null or empty leaves env null, so the child inherits this process's environment; a
			// null dir likewise means the current directory.
			if (_start_environment != null && _start_environment.length() != 0) {
				StringTokenizer stenv = new StringTokenizer(_start_environment, " ");
				env = new String[stenv.countTokens()];
				int i = 0;
				while (stenv.hasMoreTokens()) {
					env[i] = stenv.nextToken();
					i++;
				}
			}
			File dir = null;
			if (_start_directory != null && _start_directory.length() != 0) {
				dir = new File(_start_directory);
			}
			_process = Runtime.getRuntime().exec(createExecuteCommandArray(_startcommand), env, dir);
			_bstop = false;
			setupProcessConsole();
		}
		catch (Exception e) {
			throw new NMONException("Can not exec process", e);
		}
	}
	
	@Override
	public synchronized void stop() throws NMONException {
		try {
			String[] env = null;
			if (_end_environment != null && _end_environment.length() != 0) {
				StringTokenizer stenv = new StringTokenizer(_end_environment, " ");
				env = new String[stenv.countTokens()];
				int i = 0;
				while (stenv.hasMoreTokens()) {
					env[i] = stenv.nextToken();
					i++;
				}
			}
			File dir = null;
			if (_end_directory != null && _end_directory.length() != 0) {
				dir = new File(_end_directory);
			}
			// The stop command's Process is kept only locally, so _process still refers to the
			// started process and status keeps watching it. _bstop is set only after exec
			// succeeded.
			Process p = Runtime.getRuntime().exec(createExecuteCommandArray(_stopcommand), env, dir);
			_bstop = true;
			setupProcessConsole(p);
		}
		catch (Exception e) {
			throw new NMONException("Can not exec stop process", e);
		}
	}
	
	@Override
	public synchronized ProcessStatus status() {
		if (_process != null) {
			if (isProcessAlive()) return ProcessStatus.RUNNING;
			else if (_bstop) return ProcessStatus.STOPPED;
			else return ProcessStatus.DOWN;
		}
		else {
			return ProcessStatus.STOPPED;
		}
	}
	
	/**
	 * Scans once, and each '%' toggles between copying text and collecting a placeholder name.
	 * "%JAVA% -cp %CP%" yields the escaped java path, a space and what appendStdEncodingOption
	 * adds, then -cp and the escaped standard classpath. "%%" gives a literal '%'. An unclosed
	 * name at the end is dropped, so "a%b" gives "a".
	 */
	protected String createExecuteCommand(String command) {
		StringBuilder buff = new StringBuilder(256);
		StringBuilder pbuff = null;
		
		for (int i=0; i<command.length(); i++) {
			char c = command.charAt(i);
			
			if (c == '%') {
				if (pbuff == null) {
					pbuff = new StringBuilder(32);
				}
				else {
					String s = pbuff.toString();
					pbuff = null;
					
					if (s.length() == 0) {
						buff.append('%');
					}
					else if (s.equals("JAVA")) {
						buff.append(createJavaCommand());
						buff.append(" ");
						appendStdEncodingOption(buff);
					}
					else if (s.equals(":")) {
						buff.append(File.pathSeparator);
					}
					else if (s.equals("/")) {
						buff.append(File.separator);
					}
					else if (s.equals("CP")) {
						buff.append(escapeFilePath(getStandardClassPath()));
					}
					else if (s.equals("CP_COMPONENTS")) {
						buff.append(escapeFilePath(getDataLibClassPath("components")));
					}
					else if (s.equals("CP_USERLIB")) {
						buff.append(escapeFilePath(getDataLibClassPath("userlib")));
					}
					else if (s.equals("CP_EXT")) {
						buff.append(escapeFilePath(getDataLibClassPath("ext")));
					}
					else if (s.equals("CP_DRIVERS")) {
						buff.append(escapeFilePath(getDataLibClassPath("drivers")));
					}
					else {
						try {
							// Any other name is read as a system property; a missing property or
							// an exception drops the placeholder entirely.
							String prop = System.getProperty(s);
							if (prop != null) {
								buff.append(prop);
							}
						}
						catch (Exception e) {
							// Nothing to do
						}
					}
				}
			}
			else if (pbuff == null) {
				buff.append(c);
			}
			else {
				pbuff.append(c);
			}
		}
		
		return buff.toString();
	}
	
	/**
	 * Splits on spaces outside double quotes, and the quotes themselves are removed. Runs of
	 * spaces yield no empty tokens, and an unclosed quote keeps the rest as one token. So java -cp
	 * "C:\a b" Main gives [java, -cp, C:\a b, Main], and a lone "" yields no argument.
	 */
	public static String[] createExecuteCommandArray(String command) {
		ArrayList<String> commandList = new ArrayList<>();
		
		StringBuilder buf = new StringBuilder();
		boolean inEscape = false;
		
		int n = command.length();
		
		for (int i = 0; i < n; i ++) {
			char c = command.charAt(i);
			
			if ((c == ' ') && !inEscape) {
				if (buf.length() > 0) {
					commandList.add(buf.toString());
					buf.setLength(0);
				}
			}
			else {
				if (c == '"') {
					if (!inEscape) {
						inEscape = true;
					}
					else {
						inEscape = false;
					}
				}
				else {
					buf.append(c);
				}
			}
		}
		
		if (buf.length() > 0) {
			commandList.add(buf.toString());
		}
		
		return commandList.toArray(new String[0]);
	}
	
	protected static String createJavaCommand() {
		return escapeFilePath(PathManager.getSystemJrePath() + File.separator + "bin" + File.separator + "java");
	}
	
	private String getDataLibClassPath(String dir) {
		// Always joins with '/'; the trailing '*' is the JVM classpath wildcard that takes every
		// jar in that directory.
		return PathManager.getDataDirSystemPath() + "/lib/" + dir + "/*";
	}
}

/*
 * Starts a child JVM running a configured main class and controls it through a Master channel. On
 * its first call start creates the Master; on later calls it re-initializes the Master's partner.
 * It then builds a java command line and splits it with ExternalProcess.createExecuteCommandArray,
 * so quoted paths stay single arguments. stop, gc, loglevel, reloadLogSetting and send post
 * commands to the Master and throw NMONException unless the reply is exactly "OK".
 * setExecuteCommand must come before start, and every Master-based method needs start to have run.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class InternalProcess extends MonitorProcess {
	protected String _options = null;
	protected List<String> _addoptions = null;
	protected String _classname = null;
	protected String[] _args;
	protected int _serverport;
	protected int _clientport;
	protected boolean _buselogserver = false;
	
	/**
	 * Null until the first start, then reused across restarts.
	 */
	protected Master _master = null;
	
	public InternalProcess(String id, String serviceid, boolean benable, int serverport, int clientport) throws NMONException {
		super(id, serviceid, benable);
		_serverport = serverport;
		_clientport = clientport;
	}
	
	public void setExecuteCommand(String options, String classname, String[] args) {
		_options = options;
		_classname = classname;
		_args = args;
	}
	
	public void setUseLogServer() {
		_buselogserver = true;
	}
	
	public void setAddOptions(List<String> list) {
		_addoptions = list;
	}
	
	@Override
	public synchronized void terminate() throws NMONException {
		// Only the Master is terminated; the child process is not destroyed here.
		if (_master != null) {
			_master.terminate();
		}
	}
	
	@Override
	public synchronized void start() throws NMONException {
		if (_master == null) {
			_master = new Master(_serverport, _clientport);
			_master.start();
		}
		else {
			_master.initPartner();
		}
		
		StringBuilder buff = new StringBuilder(128);
		// The line is built in order: java binary, encoding option, options, added options, -cp
		// classpath, then -D properties with the Master's ports and this ID, then the class name
		// and the non-null arguments.
		buff.append(escapeFilePath(PathManager.getSystemJrePath() + File.separator + "bin" + File.separator + "java")).append(' ');
		
		appendStdEncodingOption(buff);
		
		if (_options != null && _options.length() > 0) {
			buff.append(_options).append(' ');
		}
		
		if (_addoptions != null && _addoptions.size() > 0) {
			Iterator<String> it = _addoptions.iterator();
			while (it.hasNext()) {
				buff.append(it.next()).append(' ');
			}
		}
		
		buff.append("-cp ").append(escapeFilePath(getStandardClassPath())).append(' ');
		buff.append("-D").append("asteria.monitor.port.server").append('=').append(_master.getServerPort()).append(' ');
		buff.append("-D").append("asteria.monitor.port.client").append('=').append(_master.getClientPort()).append(' ');
		buff.append("-D").append("asteria.monitor.process.name").append('=').append(getID()).append(' ');
		if (_buselogserver) {
			buff.append("-D").append("asteria.monitor.uselogserver").append('=').append("true").append(' ');
		}
		
		buff.append(_classname);
		
		if (_args != null && _args.length > 0) {
			for (int i=0; i<_args.length; i++) {
				if (_args[i] != null) {
					buff.append(' ').append(_args[i]);
				}
			}
		}
		
		final String startcommand = buff.toString();
		try {
			// No environment or directory is given, so the child inherits both from this JVM.
			_process = Runtime.getRuntime().exec(ExternalProcess.createExecuteCommandArray(startcommand));
			setupProcessConsole();
		}
		catch (Exception e) {
			throw new NMONException("Can not exec process", e);
		}
	}
	
	@Override
	public synchronized void stop() throws NMONException {
		// Only asks the child to stop; success means the Master returned "OK", not that the
		// process has exited.
		String result = _master.postCommand("stop");
		if (result != null && result.equals("OK")) {
		}
		else {
			throw new NMONException("Can not send 'stop' command");
		}
	}
	
	@Override
	public synchronized ProcessStatus status() {
		if (_process != null) {
			// A live process reports whatever partner status the Master holds. A dead one counts
			// as STOPPED only if the partner status is STOPPED, and otherwise as DOWN.
			if (isProcessAlive()) return _master.getPartnerStatus();
			else if (_master.getPartnerStatus() == ProcessStatus.STOPPED) return ProcessStatus.STOPPED;
			else return ProcessStatus.DOWN;
		}
		else {
			return ProcessStatus.STOPPED;
		}
	}
	
	/**
	 * Returns the raw reply without checking for "OK".
	 */
	public String postCommand(String command, Object option) {
		return _master.postCommand(command, option);
	}
	
	@Override
	public void gc() throws NMONException {
		String result = _master.postCommand("gc");
		if (result != null && result.equals("OK")) {
		}
		else {
			throw new NMONException("Can not send 'gc' command");
		}
	}
	
	@Override
	public void loglevel(int l, String category) throws NMONException {
		String[] args = new String[2];
		// The numeric level is converted to its string form before posting.
		args[0] = Logger.convertPriority(l);
		args[1] = category;
		
		String result = _master.postCommand("loglevel", args);
		if (result != null && result.equals("OK")) {
		}
		else {
			throw new NMONException("Can not send 'loglevel' command");
		}
	}
	
	@Override
	public void reloadLogSetting() throws NMONException {
		String result = _master.postCommand("reloadlogsetting");
		if (result != null && result.equals("OK")) {
		}
		else {
			throw new NMONException("Can not send 'reloadlogsetting' command");
		}
	}
	
	public void send(final String command, final String[] args) throws NMONException {
		// Prepends the command name: send("x", {"1","2"}) posts {"x","1","2"}, and null args post
		// {"x"}.
		String[] args2 = new String[args == null ? 1 : args.length + 1];
		args2[0] = command;
		if (args != null) {
			for (int i=0; i<args.length; i++) {
				args2[i+1] = args[i];
			}
		}
		
		String result = _master.postCommand("send", args2);
		if (result != null && result.equals("OK")) {
		}
		else {
			throw new NMONException("Can not send 'send' command");
		}
	}
}

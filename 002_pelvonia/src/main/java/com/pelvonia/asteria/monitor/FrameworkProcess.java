/*
 * Launches the framework main class through InternalProcess, passing the configuration file,
 * install path and service ID as arguments. It also wraps commands sent through the inherited
 * Master. monitor, start(id) and stop(id) throw NMONException unless the reply is exactly "OK",
 * while list throws only on a null reply. monitorState and getStatusString return the raw reply.
 * Each command method uses _master, which exists only once start has run.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.iframework.PathManager;

public class FrameworkProcess extends InternalProcess {
	private String _conffilename = null;
	
	public FrameworkProcess(String id, String serviceid, boolean benable, int serverport, int clientport) throws NMONException {
		super(id, serviceid, benable, serverport, clientport);
	}
	
	public void setExecuteCommand(String options, String conffilename) {
		String[] args = new String[3];
		
		// Kept unescaped for getConfigureFilename; only the copy passed as an argument is escaped.
		_conffilename = conffilename;
		args[0] = escapeFilePath(conffilename);
		args[1] = escapeFilePath(PathManager.getInstallPath());
		args[2] = escapeFilePath(getServiceID());
		
		super.setExecuteCommand(options, "com.pelvonia.asteria.framework.Main", args);
	}
	
	public String getConfigureFilename() {
		return _conffilename;
	}
	
	public void monitor(String host, int port) throws NMONException {
		String[] args = new String[2];
		args[0] = host;
		args[1] = Integer.toString(port);
		
		// Host and port travel as strings, so port 8080 is posted as "8080".
		String result = _master.postCommand("monitor", args);
		if (result != null && result.equals("OK")) {
		}
		else {
			throw new NMONException("Can not send 'monitor' command");
		}
	}
	
	public String monitorState() {
		return _master.postCommand("monitorstate");
	}
	
	public String list() throws NMONException {
		String result = _master.postCommand("list", null);
		if (result == null) {
			throw new NMONException("Can not send 'list' command");
		}
		else {
			return result;
		}
	}
	
	public void start(String id) throws NMONException {
		String result = _master.postCommand("start", id);
		if (result != null && result.equals("OK")) {
		}
		else {
			throw new NMONException("Can not send 'start' command");
		}
	}
	
	public void stop(String id) throws NMONException {
		String result = _master.postCommand("stop", id);
		if (result != null && result.equals("OK")) {
		}
		else {
			throw new NMONException("Can not send 'stop' command");
		}
	}
	
	public String getStatusString(String id) {
		return _master.postCommand("status", id);
	}
}

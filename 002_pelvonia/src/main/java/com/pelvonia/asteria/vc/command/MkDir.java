/*
 * Command holding a message and a URL, passed to the manager's mkdir method when issued. Unlike
 * the file-list commands, it carries no list of paths.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class MkDir extends AbstractCommand {
	
	private static final long serialVersionUID = -3147694664026361696L;
	private String _message;
	/**
	 * Null until setURL is called; no format check is made.
	 */
	private String _url;
	
	public MkDir() {
		super();
	}
	
	public String getMessage() {
		return _message;
	}
	
	public void setMessage(String s) {
		_message = s;
	}
	
	public String getURL() {
		return _url;
	}
	
	public void setURL(String url) {
		_url = url;
	}
	
	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.mkdir(this);
	}
}

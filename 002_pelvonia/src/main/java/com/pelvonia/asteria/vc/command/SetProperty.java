/*
 * Command that collects name and value pairs for one file path and passes itself to the manager's
 * setProperty method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SetProperty extends AbstractCommand {

	private static final long serialVersionUID = 1051361349126529598L;
	private String _filepath;
	private Map<String, String> _map;

	public SetProperty() {
		super();
		_map = new HashMap<String, String>();
	}

	public String getFilePath() {
		return _filepath;
	}

	public void setFilePath(String s) {
		_filepath = s;
	}

	public void setProperty(String name, String value) {
		// A repeated name replaces the earlier value, and HashMap also accepts null names and
		// values.
		_map.put(name, value);
	}

	public void clear() {
		_map.clear();
	}

	public Map<String, String> getProperties() {
		// Returns a read-only view, so the map changes only through setProperty and clear; the
		// view still shows those later changes.
		return Collections.unmodifiableMap(_map);
	}

	@Override
    public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
    	return man.setProperty(this);
    }
}

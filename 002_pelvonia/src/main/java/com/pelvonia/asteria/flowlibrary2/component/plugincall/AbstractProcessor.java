/*
 * Base for plugin-call processors that keep one Connection in _conn, which subclasses obtain
 * through getConnection. terminate closes that connection and clears the field, so later calls do
 * nothing.
 */
package com.pelvonia.asteria.flowlibrary2.component.plugincall;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;

public abstract class AbstractProcessor implements Processor {
	
	protected Connection _conn = null;
	
	public PluginResponse process() throws Exception {
		return null;
	}
	
	abstract Connection getConnection(PluginRequest req, TestContext tc) throws FlowException;
	
	@Override
	public void terminate() {
		if(null != _conn) {
			try {
				_conn.close();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			// The field is cleared even when close fails, so a second terminate never tries to
			// close it again.
			_conn = null;
		}
	}

}

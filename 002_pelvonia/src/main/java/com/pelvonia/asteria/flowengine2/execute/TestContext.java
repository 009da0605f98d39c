/*
 * Provides an ExecuteContext that runs outside a real flow request on behalf of a single user.
 * That user is reported as the project owner and also selects the connection manager. Every log
 * call is passed to the base logger with a fixed message code and the calling component's name, or
 * "TestContext" when no component was given.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;

public class TestContext extends ExecuteContext {
	
	private User _user;
	private Component _component = null;
	
	public TestContext(User user) {
		this(user, null);
	}
	
	public TestContext(User user, Component c) {
		super(TestContext.class.getName(), ExecuteInfo.getInstance());
		
		_user = user;
		_component = c;
	}
	
	@Override
	public User getProjectOwner() {
		return _user;
	}
	
	private String getCalledComponentName() {
		return _component == null ? "TestContext" : _component.getComponentName();
	}
	
	@Override
	public ConnectionEntry getConnectionEntry(String conType, String conName) throws FlowException {
		ConnectionManager cm;
		try {
			cm = FlowEngine.getConnectionManager(_user);
		} catch (ResourceNotFoundException e) {
			throw new FlowException(e);
		}
		
		return cm.getEntry(conType, conName);
	}
	
	/**
	 * Each override in this group only adds a fixed message code and the component name before
	 * delegating to the base logger.
	 */
	@Override
	public void debugInfo(String m) {
		super.info(52, getCalledComponentName(), m);
	}
	
	@Override
	public void info(String m) {
		super.info(51, getCalledComponentName(), m);
	}
	
	@Override
	public void warn(String m) {
		super.warn(1054, getCalledComponentName(), m);
	}
	
	@Override
	public void error(String m) {
		super.error(2055, getCalledComponentName(), m);
	}
	
	@Override
	public void debug(String m) {
		super.debug(53, getCalledComponentName(), m);
	}
	
	@Override
	public void fatal(String m) {
		super.fatal(2056, getCalledComponentName(), m);
	}
	
	@Override
	public void term(int connectionMode) {
		super.term(connectionMode);
	}
}

/*
 * Ends a web login within a flow. It removes the login record stored in the session under
 * WebLoginComponent's class name, may log the user name, and then passes the input stream on
 * unchanged. The log line is written when the Logging property registered in the constructor is
 * true or when debug info is enabled on the context.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;

public class WebLogoutComponent extends SimpleComponent {
	
	private static final String MSG_LOGOUT = "1";
	
	public static final String COMPONENT_NAME = "WebLogout";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr() {
		return "plan-standard";
	}
	
	private BooleanProperty _loggingProp = new BooleanProperty("Logging");
	
    public WebLogoutComponent() {
		super();
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);
		this.registerProperty(_loggingProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		WebLoginComponent.LoginInfo info = (WebLoginComponent.LoginInfo)context.getSession().remove(WebLoginComponent.class.getName());
		// Logging happens only when a login record was actually removed, so a second logout in the
		// same session writes nothing.
		if (info != null) {
			if (_loggingProp.booleanValue() || context.isDebugInfoEnabled()) {
				context.info(getMessage(MSG_LOGOUT, info.getUserName()));
			}
		}
		passStream();
		return true;
	}
	
}

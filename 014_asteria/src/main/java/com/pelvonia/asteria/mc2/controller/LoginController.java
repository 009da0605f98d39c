/*
 * Serves the login page without requiring authentication or the page envelope, and passes the
 * session timeout to the view.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.McSession;

public class LoginController extends ControllerBase {
	@Override
	public boolean isRequireAuthentication() {
		return false;
	}

	public void index() {
		this.setNeedsEnvelope(false);
		store("timeout", McSession.getTimeOut());
	}
}

package com.pelvonia.asteria.mc2.servlet;

import com.pelvonia.asteria.mc2.McException;

/**
 * The user is not logged in, or the API reported that the session has to log out.
 * FrontServlet answers it with a redirect to the login page.
 */
public class NotLoginException extends McException {

	public NotLoginException() {
		super();
	}
}

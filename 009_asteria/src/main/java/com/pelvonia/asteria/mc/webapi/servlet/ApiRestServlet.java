/*
 * A RestServlet whose handler is an ApiHandler, so requests reach the reflective controller
 * dispatch.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import javax.servlet.ServletContext;

public class ApiRestServlet extends RestServlet {

	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = 515479871292054946L;

	@Override
	protected RestHandler createRestHandler(ServletContext ctx) {
		return new ApiHandler();
	}
	
}

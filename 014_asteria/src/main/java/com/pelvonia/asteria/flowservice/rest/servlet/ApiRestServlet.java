/*
 * A REST servlet whose handler is an ApiHandler, dispatching requests to controller classes.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import javax.servlet.ServletContext;

public class ApiRestServlet extends RestServlet {
	/**
	  * API 요청을 처리하는 핸들러를 생성한다.
	  */
	protected RestHandler createRestHandler(ServletContext ctx) {
		return new ApiHandler();
	} 
}

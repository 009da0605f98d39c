/*
 * Servlet that swaps ApiHandler into RestServlet's handler factory, so all non-static requests go
 * through the API handler.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import javax.servlet.ServletContext;

/**
 * API 서블릿
 *
 * API를 지원하는 서블릿
 *
 */
public class ApiRestServlet extends RestServlet {

    private static final long serialVersionUID = -5821570125585833238L;

    @Override
    protected RestHandler createRestHandler(ServletContext ctx) {
        return new ApiHandler();
    }
}

package com.pelvonia.asteria.mc.webapi.servlet;

import javax.servlet.ServletContext;

/**
 * RESTful Web API 지원을 위한 서블릿 클래스입니다.
 * 
 * @see javax.servlet.http.HttpServlet
 */
public class ApiRestServlet extends RestServlet {

    @Override
    protected RestHandler createRestHandler(ServletContext context) {
        // Every request through this servlet is handled by ApiHandler; the ServletContext argument
        // is not used.
        return new ApiHandler();
    }
    
}

/*
 * Writes a context's response, or an error with status, type and message, to the servlet response.
 * It can also build an error object without writing it; BaseFlowServiceModel casts that object to
 * a DOM Document.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.log.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public interface Receiver {
	public void response(final ContentsContext context) throws ServletException;
	public void error(HttpServletResponse response, int status, final Const.ErrorType errType, final String message) throws ServletException;
	public void error(HttpServletResponse response, int status, final Const.ErrorType errType, final String title, final String message) throws ServletException;
	public Object getErrorObject(final Const.ErrorType errType, final String message);
	public void setLogger(Logger logger);
}

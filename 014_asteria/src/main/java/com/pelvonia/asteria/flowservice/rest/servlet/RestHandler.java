/*
 * The servlet-side request handler: init and destroy handle setup and teardown, process serves
 * each request, and authenticate yields a key for a request. It also supplies key authenticators
 * by id, its receiver, and a resource bundle for a locale. BaseFlowServiceModel reaches the
 * authenticators and the receiver through its context.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.log.Logger;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestHandler {
	public void init(ServletContext servletContext, ServletConfig config) throws ServletException;
	public void destroy();
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	public Key authenticate(ContentsContext context, HttpServletRequest request);

	public KeyAuthenticator getKeyAuthenticator(int id);
	public Receiver createReceiver(Logger logger);
	public Receiver getReceiver();

	public ResourceBundle getResourceBundle(final Locale locale);
}

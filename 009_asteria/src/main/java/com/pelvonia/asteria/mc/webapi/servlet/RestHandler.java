/*
 * Contract between RestServlet and the request handling it delegates to: the servlet initializes a
 * handler, passes it GET requests for paths with no existing file and all POST, PUT and DELETE
 * requests, and destroys it. Controllers reach the session manager through it.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.SessionManager;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.User;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestHandler {
	public void init(ServletContext ctx, ServletConfig config) throws ServletException;

	public void destroy();

	public void process(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;
	
	/**
	 * Builds the receiver that writes responses and errors; ApiHandler returns an ApiReceiver
	 * here.
	 */
	public Receiver createReceiver(Logger log, HttpProcess hprocess);
	
	public Receiver getReceiver();
	
	public SessionObject login(ContentsContext param, String userId, String password, int connectType) throws RestException;

	public boolean logout(String sessionId);

	public User authenticate(String userId, String password) throws RestException;

	public AACClient getAacClient();

	public SessionManager getSessionManager();
}

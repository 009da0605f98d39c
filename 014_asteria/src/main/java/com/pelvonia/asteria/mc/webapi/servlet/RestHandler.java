package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.SessionManager;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.User;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Defines the request handler that RestServlet shares through its servlet context. The servlet
 * calls init once when it creates the handler, calls process for each GET without a static file
 * and for every POST, PUT and DELETE, and calls destroy on shutdown. The other methods cover
 * receivers, login, logout, authentication, the AACClient and the SessionManager.
 */
public interface RestHandler {
    
    public void init(ServletContext ctx, ServletConfig config) throws ServletException;
    
    public void destroy();
    
    public void process(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;
    
    public Receiver createReceiver(Logger logger);
    
    public Receiver getReceiver();
    
    public SessionObject login(ContentsContext ctx, String lang, String id, int auth) throws RestException;
    
    public boolean logout(String sessionId);
    
    public User authenticate(String authId, String password) throws RestException;
    
    public AACClient getAacClient();
    
    public SessionManager getSessionManager();

}

package com.pelvonia.asteria.util.inet.email.smtp;

import java.util.EventListener;

/**
 * Defines interface for objects that want to be notified of 
 * Smtp commands sent to the server and response recieved
 * from the server.   Clients implementing this interface
 * will receive notification of Smpt commands sent to a server
 * and when the server responds to those commands.
 *
 * @see com.pelvonia.asteria.util.inet.email.smtp.SmtpAdapter
 */
public interface SmtpListener extends EventListener {
    /**
     * Called when a connection to an smtp server has been
     * established. 
     * 
     * @param hostname name of smtp server host
     */
    public void connected(String hostname);
    
    /**
     * Called when a connection to an smtp server has been
     * terminated. 
     * 
     * @param hostname name of smtp server host
     */
    public void disconnected(String hostname);
    
    /**
     * Called when a command has been sent to the server
     * 
     * @param command command sent to server
     */
    public void commandSent(String command);
    
    /**
     * Called when a response to a command has been
     * received from the server. 
     * 
     * @param response response from server
     */
    public void responseReceived(String response);
}

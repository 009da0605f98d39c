/*
 * Callback interface for IMAP session events: connecting to and disconnecting from a host, each
 * retrieved message, progress counts, and each raw command and response line.
 */
package com.pelvonia.asteria.util.inet.email.imap;

import com.pelvonia.asteria.util.inet.email.EmailMessage;

import java.util.EventListener;

public interface ImapListener extends EventListener {

    public void connected(String hostname);

    public void disconnected(String hostname);

    public void messageRetrieved(EmailMessage msg);

    public void progress(int progress, long current, long total);

    public void commandSent(String command);

    public void responseReceived(String response);

}

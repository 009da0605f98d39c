/*
 * Gives polling mailbox access over IMAP. init opens the named IMAP4Connection through the user's
 * connection manager and takes its client. The message methods use that client, so init must run
 * before them, and term closes the connection and clears both fields. Message numbers come in
 * zero-based and are shifted by one to IMAP's one-based numbers. ImapException is wrapped in
 * ConnectionException.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.IMAP4Connection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.imap.Imap;
import com.pelvonia.asteria.util.inet.email.imap.ImapException;

/**
 * IMAP 메일 처리 
 */
public class IMAP4Action extends MailboxAction {

    public static final String TYPE = "imap";

    /**
     * Both fields are transient, so they are not serialized and stay null until init runs again.
     */
    private transient IMAP4Connection _con = null;
    private transient Imap _client = null;
    static final long serialVersionUID = -7685893793779477107L;

    public IMAP4Action(String connectionName, TriggerObject main) {
        super("IMAP4Connection", connectionName, main);
    }

    protected void init(User user) throws ConnectionException, ResourceNotFoundException {
        ConnectionManager cm = FlowEngine.getConnectionManager(user);
        _con = (IMAP4Connection) cm.getConnection(getConnectionType(), getConnectionName());
        _client = _con.getIMAP4Client();
    }

    protected void term() {
        if (_con != null) {
            try {
                _con.close();
            }
            catch (ConnectionException e) {
                // Ignore
            }
        }
        _con = null;
        _client = null;
    }

    protected int getMessageCount() throws ConnectionException {
        try {
            return _client.getMessageCount();
        }
        catch (ImapException e) {
            throw new ConnectionException(e);
        }
    }

    protected EmailMessage getMessage(int msgNum) throws ConnectionException {
        try {
            // Zero-based msgNum 0 is sent as IMAP message 1.
            return _client.getMessage(msgNum + 1);
        }
        catch (ImapException e) {
            throw new ConnectionException(e);
        }
    }

    protected void deleteMessage(int msgNum) throws ConnectionException {
        try {
            _client.deleteMessage(msgNum + 1);
        }
        catch (ImapException e) {
            throw new ConnectionException(e);
        }
    }

    protected String getUid(int msgNum) throws ConnectionException {
        try {
            // The numeric UID is returned as a decimal string, e.g. 42 becomes "42".
            return Integer.toString(_client.getUid(msgNum + 1));
        }
        catch (ImapException e) {
            throw new ConnectionException(e);
        }
    }
}

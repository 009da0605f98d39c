/*
 * Runs the mailbox polling steps against a POP3 connection: init looks up the named connection
 * through the user's connection manager and takes its POP3 client, the count, fetch, delete and
 * uid calls pass through to that client, and term closes the connection. Each call except term
 * needs init first, since the client is null before init and after term. Both fields are
 * transient, so after deserialization they stay null until init runs. Every PopException is
 * rethrown as ConnectionException.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.POP3Connection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.pop.Pop;
import com.pelvonia.asteria.util.inet.email.pop.PopException;

public class POP3Action extends MailboxAction
{
    public static final String TYPE = "pop";

    private transient POP3Connection _con;
    private transient Pop _client;

    static final long serialVersionUID = -8959676708981623300L;

    /**
     * POP3 폴링 액션
     * @param connectionName 커넥션 이름
     * @param main 실행 플로우
     */
    public POP3Action(String connectionName, TriggerObject main)
    {
        // The base class also uses this type name, with the trailing "Connection" removed, to
        // build the local mail path, so mail for connection "x" is kept under _mails/POP3/x.
        super("POP3Connection", connectionName, main);

        _con = null;
        _client = null;
    }

    @Override
    protected void init(User user)
        throws ConnectionException, ResourceNotFoundException
    {
        ConnectionManager cm = FlowEngine.getConnectionManager(user);
        _con = (POP3Connection)cm.getConnection(getConnectionType(), getConnectionName());
       
        _client = _con.getPOP3Client();
    }

    @Override
    protected void term()
    {
        // term is also called after a failed init, so _con may be null here; a close failure is
        // ignored so both fields are still cleared.
        if (_con != null) {
            try {
                _con.close();
            }catch (ConnectionException e) {
            }
        }
        _con = null;
        _client = null;
    }

    @Override
    protected int getMessageCount() throws ConnectionException
    {
        try {
            return _client.getMessageCount();
        }catch (PopException e) {
            throw new ConnectionException(e);
        }        
    }

    @Override
    protected EmailMessage getMessage(int msgNum)
        throws ConnectionException
    {
        try {
            // The base class numbers messages from 0 but the client is given msgNum + 1, so
            // message 0 is fetched as client message 1.
            return _client.getMessage(msgNum+1);
        }catch (PopException e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    protected void deleteMessage(int msgNum) throws ConnectionException
    {
        try {
            _client.deleteMessage(msgNum+1);
        }catch (PopException e) {
            throw new ConnectionException(e);
        }        
    }

    @Override
    protected String getUid(int msgNum) throws ConnectionException
    {
        try {
            return _client.getUid(msgNum+1);
        }catch (PopException e) {
            throw new ConnectionException(e);
        }        
    }
}

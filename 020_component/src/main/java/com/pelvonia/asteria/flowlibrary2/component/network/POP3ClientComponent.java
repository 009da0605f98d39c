/*
 * Fills in the MailboxClientComponent hooks using a POP3 client. initConnection gets the Pop
 * client from the connection property and stores it in a field, so it has to run before the other
 * hooks, which all use that field. The message indexes these hooks receive are shifted by one, so
 * index 0 asks the server for message 1. termConnection does nothing. Every PopException is
 * wrapped in a ComponentException.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.POP3Connection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.pop.Pop;
import com.pelvonia.asteria.util.inet.email.pop.PopException;

public class POP3ClientComponent extends MailboxClientComponent {
    private Pop client;
    
    public POP3ClientComponent() {
        super("POP3Connection");
    }
    
    @Override
    protected void initConnection(ExecuteContext context) throws FlowException {
        POP3Connection con = (POP3Connection) context.getConnection( connectionProp );
        try {
            client = con.getPOP3Client();
        } catch (ConnectionException e) {
            throw new FlowException(e);
        }
    }

    @Override
    protected void termConnection(ExecuteContext context) {
        // Nothing is released here; the client field keeps its last value until the next
        // initConnection.
        return;
    }

    @Override
    protected int getMessageCount(ExecuteContext context) throws FlowException {
        try {
            return client.getMessageCount();
        } catch (PopException e) {
            throw new ComponentException(e);
        }
    }
    
    @Override
    protected EmailMessage getMessage(ExecuteContext context, int msgNum) throws FlowException {
        try {
            return client.getMessage(msgNum + 1);
        } catch (PopException e) {
            throw new ComponentException(e);
        }
    }
    
    @Override
    protected void deleteMessages(ExecuteContext context, int startMsgNum, int endMsgNum) throws FlowException {
        try {
            // The range includes startMsgNum and excludes endMsgNum: 0 to 3 deletes server
            // messages 1, 2 and 3. If one deletion fails, the loop stops and the deletions already
            // sent are not undone.
            for (int i = startMsgNum;i < endMsgNum;++i) {
                client.deleteMessage(i + 1);
            }
        } catch (PopException e) {
            throw new ComponentException(e);
        }
    }

    private static final String COMPONENT_NAME = "POP3";
    public String getComponentName() { return COMPONENT_NAME; }
}

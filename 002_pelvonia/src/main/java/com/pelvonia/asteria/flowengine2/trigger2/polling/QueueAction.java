/*
 * Polls a JMS queue for a trigger and runs the trigger's flow once for each message it receives.
 * execute() looks up the flow owner's user, opens a connection, session and receiver through
 * init(), drains the queue with receiveNoWait(), and closes everything in term() once init() has
 * succeeded. The three transient JMS fields are the state passed between those steps.
 * processMessage() turns each message into stream data, copies its headers and properties into
 * flow variables, queues the flow, waits for the result and returns whether execute() should
 * acknowledge the message. Because the session uses CLIENT_ACKNOWLEDGE, the delete condition
 * decides when a message leaves the queue.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.JNDIConnection;
import com.pelvonia.asteria.connection.QueueConnectionEntry;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.value.Value;

import jakarta.jms.BytesMessage;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Queue;
import jakarta.jms.QueueConnection;
import jakarta.jms.QueueConnectionFactory;
import jakarta.jms.QueueReceiver;
import jakarta.jms.QueueSession;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * This class represents queue action.
 *
 * @see PollingTrigger
 *
 */
public class QueueAction implements PollingAction,
    java.io.Serializable
{

    private static final long serialVersionUID = -3795025470715724706L;

    public final static String  TYPE_2 = "queue";

    /**
     * Codes for when a message is acknowledged, which removes it from the queue. NORMALEND
     * acknowledges only when the flow returns a result with no exceptions. BEFORE acknowledges as
     * soon as the work is queued. AFTER acknowledges once the flow returns any result, even one
     * with exceptions.
     */
    public final static int DELETE_NORMALEND = 1;
    public final static int DELETE_BEFORE = 2;
    public final static int DELETE_AFTER = 3;

    /**
     * Looked up as a "QueueConnection" in the connection manager; that connection's entry supplies
     * the JNDI connection name, the factory name and the credentials.
     */
    private String _connectionName;
    private String _queueName;
    /**
     * JMS message selector; null or empty means every message on the queue is received.
     */
    private String _selection;
    /**
     * The only TriggerObject held; removeTriggerObject can set it to null, after which isRelated
     * returns false and getAllTriggerObjects returns null.
     */
    private TriggerObject _mainFlow;
    private int _deleteCondition = DELETE_NORMALEND;
    //The variables below are not saved as persisntece component.
    private transient QueueConnection _queue_connection = null;
    /**
     * Set by init() and reset to null by term(), so they hold live JMS objects only while one
     * execute() call runs.
     */
    private transient QueueSession _queue_session = null;
    private transient QueueReceiver _queue_receiver = null;

    /**
     * The queue name, selector and delete condition are set afterwards through setters; init()
     * looks up _queueName in JNDI, so it must be set before execute() runs.
     */
    public QueueAction(String connectionName, TriggerObject main)
    {
        _connectionName = connectionName;
        _mainFlow = main;
    }

    /**
     * Returns the name of owner.
     *
     * @return
     */
    public String getOwnerName()
    {
        // The owner named here is also the user whose connection manager init() uses to open the
        // queue connection.
        return _mainFlow.getOwnerName();
    }

    /**
     * Confirm the specified ProjectId is related this QueueAction.
     *
     * @param id the ProjectId to be checked
     * @return if related, <code>true</code> otherwise <code>false</code>
     */
    public boolean isRelated(ProjectId id)
    {
        if (_mainFlow != null)
        {
            if (id.equals(_mainFlow.getProjectId()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Return all of TriggerObjects related to this instance.
     *
     * @return
     */
    public TriggerObject[] getAllTriggerObjects()
    {
        // The list holds at most one element; with no main flow this returns null rather than an
        // empty array, so callers must check for null.
        ArrayList<TriggerObject> list = new ArrayList<>();
        if (_mainFlow != null)
        {
            list.add(_mainFlow);
        }
        if (list.size() == 0)
        {
            return null;
        }
        else
        {
            TriggerObject[] ret = new TriggerObject[list.size()];
            return list.toArray(ret);
        }
    }

    /**
     * Remove specifed TriggerObject from internal list.
     *
     * @param to
     */
    public void removeTriggerObject(TriggerObject to)
    {
        // Compares by identity, so only the same instance clears the main flow; an equal but
        // distinct object leaves it in place.
        if (_mainFlow == to)
        {
            _mainFlow = null;
        }
    }

    /**
     * Return the name of the queue connection to be used as a receiving source.
     *
     * @return
     */
    public String getConnectionName()
    {
        return _connectionName;
    }

    /**
     * Return the main TriggerObject.
     *
     * @return
     */
    public TriggerObject getMainFlow()
    {
        return (_mainFlow);
    }

    /**
     * Return the main TriggerObject.
     *
     * @return
     */
    public TriggerObject getTriggerObject()
    {
        return (_mainFlow);
    }

    public void setQueueName(String queueName)
    {
        _queueName = queueName;
    }

    /**
     * Return the Queue name from which messages are received.
     *
     * @return
     */
    public String getQueueName()
    {
        return _queueName;
    }

    @Override
    public String[] getKeyStrings()
    {
        // The pair of connection name and queue name; either entry is null if it was never set.
        String[] ret = new String[2];
        ret[0] = getConnectionName();
        ret[1] = getQueueName();

        return ret;
    }

    public void setSelection(String selection)
    {
        _selection = selection;
    }

    /**
     * Return the message selector in JMS.
     *
     * @return
     */
    public String getSelection()
    {
        return _selection;
    }

    /**
     * Convert the string expression to integer code.
     *
     * @param s
     * @return
     */
    public static int strToDeleteCondition(String s)
    {
        // Matching ignores case, so "after" gives DELETE_AFTER, and "Immediate" is another name
        // for Before. Any other string, including "NormalEnd", falls through to DELETE_NORMALEND.
        // s must not be null.
        if (s.equalsIgnoreCase("Immediate") || s.equalsIgnoreCase("Before"))
        {
            return DELETE_BEFORE;
        }
        if (s.equalsIgnoreCase("After"))
        {
            return DELETE_AFTER;
        }
        return DELETE_NORMALEND;
    }

    /**
     * Convert the integer code of delete condition to string expression.
     *
     * @param n
     * @return
     */
    public static String deleteConditionToStr(int n)
    {
        // Maps back only the three known codes, so "Immediate" becomes 2 and then "Before". Any
        // other int throws IllegalArgumentException.
        if (n == DELETE_NORMALEND)
        {
            return "NormalEnd";
        }
        if (n == DELETE_BEFORE)
        {
            return "Before";
        }
        if (n == DELETE_AFTER)
        {
            return "After";
        }
        throw new IllegalArgumentException();
    }

    /**
     * Return the delete condition of this subscription.
     *
     * @return
     */
    public int getDeleteCondition()
    {
        return _deleteCondition;
    }

    public void setDeleteCondition(int n)
    {
        // No range check. A value other than the three codes takes the default branch in
        // processMessage, where the message is acknowledged after any result, but
        // deleteConditionToStr throws for it.
        _deleteCondition = n;
    }

    /**
     * Initialize the connections with the messaging system for receiving
     * messages.
     *
     * @throws ConnectionException
     */
    private void init(User user) throws ConnectionException
    {
        // Resolves, in order: the user's connection manager, the named QueueConnection and its
        // entry, the JNDI connection named by the entry, then its initial context.
        // ResourceNotFoundException is wrapped so execute() only has to handle
        // ConnectionException.
        ConnectionManager cm = null;
        try
        {
            cm = FlowEngine.getConnectionManager(user);
        }
        catch (com.pelvonia.asteria.iframework.res.ResourceNotFoundException e)
        {
            throw new ConnectionException(e);
        }
        com.pelvonia.asteria.connection.QueueConnection con =
            (com.pelvonia.asteria.connection.QueueConnection) cm.getConnection("QueueConnection",
            _connectionName);
        QueueConnectionEntry entry = (QueueConnectionEntry) con.getEntry();
        JNDIConnection jndi_connection = (JNDIConnection) cm.getConnection("JNDIConnection",
            entry.getJNDIName());
        Context ctx = jndi_connection.getInitialContext();
        try
        {
            // The queue and the factory are both looked up on the same JNDI context, and the
            // configured queue name is used directly as the JNDI name.
            Queue queue = (Queue) ctx.lookup(_queueName);
            QueueConnectionFactory qcf =
                (QueueConnectionFactory) ctx.lookup(entry.getQueueConnectionFactory());
            String username = entry.getUsername();
            String password = entry.getPassword();
            // Credentials are passed only if at least one of them is non-empty; a missing one is
            // then sent as an empty string. For example, username "app" with a null password calls
            // createQueueConnection("app", "").
            if ((username == null || username.length() == 0)
                && (password == null || password.length() == 0))
            {
                _queue_connection = qcf.createQueueConnection();
            }
            else
            {
                if (username == null)
                {
                    username = "";
                }
                if (password == null)
                {
                    password = "";
                }
                _queue_connection = qcf.createQueueConnection(username, password);
            }
            // A non-transacted session with CLIENT_ACKNOWLEDGE leaves each message on the queue
            // until acknowledge() is called, which is what lets the delete condition choose when a
            // message is removed.
            _queue_session = _queue_connection.createQueueSession(false,
                jakarta.jms.Session.CLIENT_ACKNOWLEDGE);
            if (_selection != null && _selection.length() != 0)
            {
                _queue_receiver = _queue_session.createReceiver(queue, _selection);
            }
            else
            {
                _queue_receiver = _queue_session.createReceiver(queue);
            }
            // Started last, after the receiver exists; without start() receiveNoWait() delivers no
            // messages.
            _queue_connection.start();
        }
        catch (NamingException e)
        {
            // Closing the connection also closes any session or receiver created on it. Close
            // errors are swallowed so the naming failure is what reaches the caller.
            if (_queue_connection != null)
            {
                try
                {
                    _queue_connection.close();
                }
                catch (Exception e1)
                {
                }
            }
            throw new ConnectionException(e);
        }
        catch (JMSException e)
        {
            // Same cleanup as for a naming failure, applied when the connection, session or
            // receiver could not be created or started.
            if (_queue_connection != null)
            {
                try
                {
                    _queue_connection.close();
                }
                catch (Exception e1)
                {
                }
            }
            throw new ConnectionException(e);
        }
    }

    /**
     * Release all of resources related with messaging system.
     */
    private void term()
    {
        // Closes in reverse order of creation, each in its own try so one failed close does not
        // skip the rest. The fields are then nulled so the next init() starts fresh.
        if (_queue_receiver != null)
        {
            try
            {
                _queue_receiver.close();
            }
            catch (Exception e)
            {
            }
        }
        if (_queue_session != null)
        {
            try
            {
                _queue_session.close();
            }
            catch (Exception e)
            {
            }
        }
        if (_queue_connection != null)
        {
            try
            {
                _queue_connection.close();
            }
            catch (Exception e)
            {
            }
        }
        _queue_receiver = null;
        _queue_session = null;
        _queue_connection = null;
    }

    @Override
    public void execute(PollingTrigger t)
    {
        // The flow owner is looked up through the super user. If that lookup or init() fails, the
        // error is logged and the poll ends before the try/finally, so term() is not called.
        AACClient aac = FlowEngine.getAACClient();
        User user = null;
        try
        {
            user = aac.getUser(FlowEngine.getSuperUser(), _mainFlow.getOwnerName());
            init(user);
        }
        catch (AACException e)
        {
            PollingWorker.log.error(2130, _mainFlow.getOwnerName());
            PollingWorker.log.debug(e);
            return;
        }
        catch (ConnectionException e)
        {
            PollingWorker.log.error(2601, _connectionName, t);
            PollingWorker.log.debug(e);
            return;
        }
        // The finally runs term() on every exit from the loop, including a runtime exception
        // thrown by processMessage.
        try
        {
            Message msg;
            // Drains the queue in one poll. Each message waits for its flow to finish before the
            // next is received. The loop stops when receiveNoWait() finds nothing or fails, or
            // when a message is to be kept.
            for (;;)
            {
                try
                {
                    // receiveNoWait() does not block; it returns null when no message is available
                    // right now.
                    msg = _queue_receiver.receiveNoWait();
                }
                catch (JMSException e)
                {
                    PollingWorker.log.error(2602, _connectionName, t);
                    PollingWorker.log.debug(e);
                    break;
                }
                if (msg == null)
                {
                    break;
                }
                // Only a true return from processMessage leads to acknowledge(). A false return
                // ends the poll, so no later acknowledge() covers the message and it stays for
                // redelivery.
                if (processMessage(msg, user, t))
                {
                    try
                    {
                        msg.acknowledge();
                    }
                    catch (JMSException e)
                    {
                        PollingWorker.log.error(2603, _connectionName, t);
                        PollingWorker.log.debug(e);
                    }
                }
                else
                {
                    break;
                }
            }
        }
        finally
        {
            term();
        }
    }

    /**
     * Builds the flow input from the message body according to the message type. It returns null
     * for StreamMessage, ObjectMessage and other types, and for a MapMessage when the factory is
     * not a parameter-list factory; processMessage treats null as an invalid message type.
     */
    private StreamDataObject createStreamData(Message msg, StreamFactory factory)
        throws IOException, JMSException, StreamException
    {
        StreamDataObject stream = null;
        if (msg instanceof BytesMessage)
        {
            // Reads the body in 1024-byte chunks until readBytes returns -1 at the end of the
            // body. A 2500-byte body reads 1024, 1024 and 452 bytes, then -1, which yields a
            // 2500-byte array.
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] ba = new byte[1024];
            int readsize;
            for (;;)
            {
                readsize = ((BytesMessage) msg).readBytes(ba);
                if (readsize < 0)
                {
                    byte[] result = baos.toByteArray();
                    baos.close();
                    stream = factory.create(result);
                    break;
                }
                else
                {
                    if (readsize > 0)
                    {
                        baos.write(ba, 0, readsize);
                    }
                }
            }
        }
        else if (msg instanceof TextMessage)
        {
            // A text factory gets the string itself; any other factory gets the text encoded as
            // UTF-8 bytes.
            if (factory instanceof StreamFactoryText)
            {
                stream = ((StreamFactoryText) factory).create(((TextMessage) msg).getText());
            }
            else
            {
                stream = factory.create(((TextMessage) msg).getText().getBytes("utf-8"));
            }
        }
        else if (msg instanceof MapMessage)
        {
            // Only map names that match a field in the stream's field definition are copied; other
            // names, and fields of types not listed below, are skipped.
            if (!(factory instanceof StreamFactoryParameterList))
            {
                return null;
            }
            stream = ((StreamFactoryParameterList) factory).create();
            FieldDefinition fdef = stream.getFieldDefinition();
            Enumeration<String> en = ((MapMessage) msg).getMapNames();
            while (en.hasMoreElements())
            {
                String key = en.nextElement();
                Field field = fdef.getField(key);
                if (field != null)
                {
                    // INTEGER is read as a long and DECIMAL as a double. DATETIME reads a long of
                    // epoch milliseconds and wraps it in a Date, so 0 becomes the epoch start. A
                    // value the JMS getter cannot convert throws JMSException, which
                    // processMessage logs before returning false.
                    FieldType ftype = field.getType();
                    if (ftype == FieldType.BOOLEAN)
                    {
                        ((StreamDataParameterList) stream).setValue(key,
                            new Value(((MapMessage) msg).getBoolean(key)));
                    }
                    else if (ftype == FieldType.INTEGER)
                    {
                        ((StreamDataParameterList) stream).setValue(key,
                            new Value(((MapMessage) msg).getLong(key)));
                    }
                    else if (ftype == FieldType.DOUBLE)
                    {
                        ((StreamDataParameterList) stream).setValue(key,
                            new Value(((MapMessage) msg).getDouble(key)));
                    }
                    else if (ftype == FieldType.DECIMAL)
                    {
                        ((StreamDataParameterList) stream).setValue(key,
                            new Value(((MapMessage) msg).getDouble(key)));
                    }
                    else if (ftype == FieldType.STRING)
                    {
                        ((StreamDataParameterList) stream).setValue(key,
                            new Value(((MapMessage) msg).getString(key)));
                    }
                    else if (ftype == FieldType.DATETIME)
                    {
                        ((StreamDataParameterList) stream).setValue(key,
                            new Value(new Date(((MapMessage) msg).getLong(key))));
                    }
                    else if (ftype == FieldType.BINARY)
                    {
                        ((StreamDataParameterList) stream).setValue(key,
                            new Value(((MapMessage) msg).getBytes(key)));
                    }
                }
            }
        }
        return stream;
    }

    /**
     * Writes the standard JMS header values under their header names, then every message property.
     * Properties are written last, so a property with a header's name replaces that header's
     * value.
     */
    private void setFlowVariables(Message msg, Flow flow)
        throws JMSException
    {
        // A queue destination is stored by its queue name, any other destination by toString(),
        // and a missing one as a null value; the reply-to address below is handled the same way.
        Destination dest = msg.getJMSDestination();
        String deststr = null;
        if (dest != null)
        {
            if (dest instanceof Queue)
            {
                deststr = ((Queue) dest).getQueueName();
            }
            else
            {
                deststr = dest.toString();
            }
        }
        flow.getVariables().putValue("JMSDestination", new Value(deststr));
        flow.getVariables().putValue("JMSDeliveryMode", new Value(msg.getJMSDeliveryMode()));
        flow.getVariables().putValue("JMSMessageID", new Value(msg.getJMSMessageID()));
        // The timestamp becomes a Date, while the expiration is stored as the raw long.
        flow.getVariables().putValue("JMSTimestamp", new Value(new Date(msg.getJMSTimestamp())));
        flow.getVariables().putValue("JMSExpiration", new Value(msg.getJMSExpiration()));
        flow.getVariables().putValue("JMSRedelivered", new Value(msg.getJMSRedelivered()));
        flow.getVariables().putValue("JMSPriority", new Value(msg.getJMSPriority()));
        dest = msg.getJMSReplyTo();
        String replytostr = null;
        if (dest != null)
        {
            if (dest instanceof Queue)
            {
                replytostr = ((Queue) dest).getQueueName();
            }
            else
            {
                replytostr = dest.toString();
            }
        }
        flow.getVariables().putValue("JMSReplyTo", new Value(replytostr));
        flow.getVariables().putValue("JMSCorrelationID", new Value(msg.getJMSCorrelationID()));
        flow.getVariables().putValue("JMSType", new Value(msg.getJMSType()));
        Enumeration<String> enm = msg.getPropertyNames();
        while (enm.hasMoreElements())
        {
            String key = enm.nextElement();
            // getStringProperty converts any property type to its string form, so every property
            // reaches the flow as a string.
            flow.getVariables().putValue(key, new Value(msg.getStringProperty(key)));
        }
    }

    /**
     * The message is processed through the stream factory of the default
     * connector of the start component.
     *
     * @param msg
     * @param user
     * @param trigger
     * @return Whether this message can be deleted after processing. Delete this
     * message if true.
     */
    private boolean processMessage(Message msg, User user, PollingTrigger trigger)
    {
        // Used only for logging; StreamMessage and ObjectMessage are named here even though
        // createStreamData returns null for them.
        String msgType = msg instanceof BytesMessage ? "BytesMessage"
            : msg instanceof MapMessage ? "MapMessage"
            : msg instanceof StreamMessage ? "StreamMessage"
            : msg instanceof TextMessage ? "TextMessage"
            : msg instanceof ObjectMessage ? "ObjectMessage" : "UnknownType";
        PollingWorker.log.info("QueueAction#processMessage: " + msgType);
        // A false return here or at any failure before the work is queued leaves the message
        // unacknowledged, and execute() ends the poll.
        Flow mainFlow = FlowEngine.getProjectManager().getFlow(_mainFlow);
        if (mainFlow == null)
        {
            PollingWorker.log.error(2127, _mainFlow);
            return false;
        }
        // The stream factory on the start component's default exit, through its default connector,
        // decides how the message body is parsed.
        StartComponent start = mainFlow.getStartComponent();
        ComponentExit exit = start.getComponentExit("default");
        StreamFactory streamFactory = exit.getDefaultConnector().getStreamFactory();
        StreamDataObject streamData;
        try
        {
            streamData = createStreamData(msg, streamFactory);
        }
        catch (StreamException e)
        {
            PollingWorker.log.error(2604, _connectionName, trigger);
            PollingWorker.log.debug(e);
            return false;
        }
        catch (IOException e)
        {
            PollingWorker.log.error(2604, _connectionName, trigger);
            PollingWorker.log.debug(e);
            return false;
        }
        catch (JMSException e)
        {
            PollingWorker.log.error(2604, _connectionName, trigger);
            PollingWorker.log.debug(e);
            return false;
        }
        if (streamData == null)
        {
            PollingWorker.log.error(2604, _connectionName, trigger);
            PollingWorker.log.debug("invalid message type, " + msgType);
            return false;
        }
        try
        {
            setFlowVariables(msg, mainFlow);
        }
        catch (JMSException e)
        {
            PollingWorker.log.error(2604, _connectionName, trigger);
            PollingWorker.log.debug(e);
            return false;
        }
        // A new flow session is created for each message and removed in the finally block on every
        // exit path.
        FlowSession session = (FlowSession) FlowEngine.getSessionManager().createSession();
        StreamDataObject resultStream = null;
        try
        {
            // If the execute user cannot be looked up, the error is only logged and the flow still
            // runs with the session as created.
            if (trigger.getExecuteUserName() != null)
            {
                AACClient aac = FlowEngine.getAACClient();
                try
                {
                    session.setUser(aac.getUser(FlowEngine.getSuperUser(),
                        trigger.getExecuteUserName()));
                }
                catch (AACException e)
                {
                    PollingWorker.log.error(2130, trigger.getExecuteUserName());
                    PollingWorker.log.debug(e);
                }
            }
            FlowWorkInfo info = new FlowWorkInfo();
            info.setFlow(mainFlow);
            info.setMode(trigger.getMode());
            info.setSession(session);
            info.setStream(streamData);
            info.setTrigger(trigger);
            // When the trigger's mode is 6, the work is routed to the high-priority request queue.
            if (info.getMode() == 6)
            {
                info.setRequestQueueType(RequestQueue.TYPE.HIGH_PRIORITY);
            }
            FlowEngine.getRequestQueueManager().addWorkInfo(info);
            // With BEFORE, the message is acknowledged right after queuing, so it leaves the queue
            // even if the flow later fails or times out. A failed acknowledge is only logged.
            if (_deleteCondition == DELETE_BEFORE)
            {
                try
                {
                    msg.acknowledge();
                }
                catch (JMSException e)
                {
                    PollingWorker.log.error(2603, _connectionName, trigger);
                    PollingWorker.log.debug(e);
                }
            }
            // Waits up to the flow's timeout. A null result is logged with a code chosen by
            // info.status(), and returning false keeps the message and ends the poll, whatever the
            // delete condition.
            ExecuteResult result = info.waitExecute(mainFlow.getTimeout());
            if (result == null)
            {
                if (info.status() == 0)
                {
                    PollingWorker.log.error(2141, session, mainFlow.getFullName());
                }
                else
                {
                    PollingWorker.log.error(2152, mainFlow.getFullName());
                }
                return false;
            }
            resultStream = result.getStream();
            boolean bDelete = true;
            // For example, NORMALEND with an exception count of 2 returns false, so the message
            // stays and the poll stops. AFTER takes the default branch and keeps true whatever the
            // exception count.
            switch (_deleteCondition)
            {
                case DELETE_NORMALEND:
                    bDelete = result.getExceptionCount() > 0 ? false : true;
                    break;
                case DELETE_BEFORE:
                    // The message was already acknowledged. Returning true lets execute() go on
                    // to the next message; acknowledging it again has no further effect.
                    bDelete = true;
                    break;
                default:
                    break;
            }
            return bDelete;

        }
        finally
        {
            // The result stream exists only when a result came back, so it is cleaned only then.
            if (resultStream != null)
            {
                resultStream.clean();
            }
            FlowEngine.getSessionManager().removeSession(session.getSessionId());
        }
    }
}

/*
 * Sends each incoming stream as a JMS message to a queue named by a property, inside a transacted
 * session. init must run first: it resolves the connection entry, gets a JNDI context through it,
 * looks up the queue connection factory and opens the connection, session and sender. execute
 * registers the component with the context as a transaction, replaces the sender if the queue name
 * changed, builds a text, map or bytes message from the stream, applies header fields and
 * properties, and sends it. commit and rollback act on the shared session. term closes sender,
 * session, connection and context in that order and clears the fields.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.connection.JNDIConnection;
import com.pelvonia.asteria.connection.QueueConnectionEntry;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.value.Value;

import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;

public class QueuePutComponent extends SimpleComponent implements Transaction {
	public static final String COMPONENT_NAME = "Queue(Put)";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * Resolved in init to a QueueConnectionEntry that supplies the JNDI name, the factory name and
	 * the optional credentials.
	 */
	private ConnectionProperty _prop_connection = new ConnectionProperty(
			"QueueConnection", "Connection", true);

	private StringProperty _prop_queuename = new StringProperty("QueueName",
			true, true);
	/**
	 * Priority defaults to 4 and is clamped to the JMS range 0..9 at send time. TimeToLive
	 * defaults to 0, and negative values are raised to 0.
	 */
	private IntegerProperty _prop_priority = new IntegerProperty("Priority",
			true, true, 4);
	private IntegerProperty _prop_timetolive = new IntegerProperty(
			"TimeToLive", true, true, 0);
	/**
	 * Only the exact text "NonPersistent" selects non-persistent delivery; any other value sends
	 * persistently.
	 */
	private StringProperty _prop_deliverymode = new StringProperty(
			"DeliveryMode", true, true, "Persistent");

	/**
	 * Each entry becomes either a JMS header field (JMSReplyTo, JMSCorrelationID, JMSType) or a
	 * typed message property on every message sent.
	 */
	private SimpleCategoryProperty _prop_messageproperty = new SimpleCategoryProperty(
			"MessageProperty");
	/**
	 * Only consulted for streams that execute casts to StreamDataParameterList; when false, such
	 * streams are sent as bytes.
	 */
	private BooleanProperty _prop_usemapmessage = new BooleanProperty(
			"UseMapMessage", false, false, false);

	/**
	 * The queue name the current sender was created for; execute compares it with the property to
	 * detect a change.
	 */
	protected String _queue_name = null;
	/**
	 * Opened together in init and closed and nulled together in term; execute, commit and rollback
	 * all share the same session.
	 */
	private QueueConnection _queue_connection = null;
	private QueueSession _queue_session = null;
	private QueueSender _queue_sender = null;
	private Context _context = null;

	public QueuePutComponent() {
		getInputConnector().setAcceptType(511);
		// The input connector takes at most one link.
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setExpandContainer(true);
		getOutputConnector().setAcceptType(511);

		registProperty(_prop_connection);
		registProperty(_prop_queuename);
		registProperty(_prop_priority);
		registProperty(_prop_timetolive);
		registProperty(_prop_deliverymode);
		registProperty(_prop_messageproperty);
		registProperty(_prop_usemapmessage);
	}

	public static final String FAIL_DECIDE_QUEUE = "1";

	/**
	 * Fails before touching any resource when no queue name is set. On any later failure, the
	 * connection and context opened so far are closed before the error is rethrown wrapped.
	 */
	public void init(ExecuteContext context) throws FlowException {
		if (_prop_queuename.isNull()) {
			throw new ComponentException(getMessage(FAIL_DECIDE_QUEUE));
		}
		try {
			QueueConnectionEntry entry = (QueueConnectionEntry) _prop_connection.getEntry(context);
			// A temporary property named after the entry's JNDI name lets the execute context hand
			// back the matching JNDIConnection.
			ConnectionProperty jndiprop = new ConnectionProperty(
					"JNDIConnection", "Connection", true);
			jndiprop.setValue(entry.getJNDIName());
			JNDIConnection jndi_connection = (JNDIConnection) context
					.getConnection(jndiprop);
			this._context = jndi_connection.getInitialContext();
			QueueConnectionFactory qcf = (QueueConnectionFactory) this._context
					.lookup(entry.getQueueConnectionFactory());

			this._queue_name = this._prop_queuename.strValue();

			String username = entry.getUsername();
			String password = entry.getPassword();

			// With both credentials empty or null, the no-argument factory method is used;
			// otherwise a missing one becomes an empty string, so username "u" with a null
			// password calls createQueueConnection("u", "").
			if (((username == null) || (username.length() == 0))
					&& ((password == null) || (password.length() == 0))) {
				this._queue_connection = qcf.createQueueConnection();
			} else {
				if (username == null) {
					username = "";
				}
				if (password == null) {
					password = "";
				}
				this._queue_connection = qcf.createQueueConnection(
						username, password);
			}

			// The session is transacted, so sent messages are held until commit() and discarded on
			// rollback(); under JMS the acknowledge mode is ignored for a transacted session.
			this._queue_session = this._queue_connection.createQueueSession(
					true, 1);
			this._queue_sender = createSender();
		} catch (Exception e) {
			if (this._queue_connection != null) {
				try {
					this._queue_connection.close();
				} catch (Exception localException) {
				}
			}
			if (this._context != null) {
				try {
					this._context.close();
				} catch (Exception localException1) {
				}
			}
			throw new ComponentException(e);
		}
	}

	/**
	 * Closes the old sender before creating one for the current property value, and records the
	 * new name only after the new sender exists.
	 */
	protected void changeSender(ExecuteContext context)
			throws ComponentException {
		if (this._prop_queuename.isNull()) {
			throw new ComponentException(getMessage(FAIL_DECIDE_QUEUE));
		}
		try {
			if (this._queue_sender != null) {
				this._queue_sender.close();
			}
			this._queue_sender = createSender();
			this._queue_name = this._prop_queuename.strValue();
		} catch (JMSException e) {
			throw new ComponentException(e);
		} catch (NamingException e) {
			throw new ComponentException(e);
		}
	}
	/**
	 * Looks the queue up by name through the JNDI context on each call, so it needs the context
	 * and session that init opened.
	 */
	protected QueueSender createSender() throws JMSException, NamingException {
		Queue queue = (Queue) this._context.lookup(this._prop_queuename
				.strValue());
		return this._queue_session.createSender(queue);
	}

	/**
	 * Each close is attempted even if an earlier one throws, and all fields are nulled afterwards
	 * so commit and rollback become no-ops.
	 */
	public void term(ExecuteContext context) {
		if (this._queue_sender != null) {
			try {
				this._queue_sender.close();
			} catch (Exception localException) {
			}
		}
		if (this._queue_session != null) {
			try {
				this._queue_session.close();
			} catch (Exception localException1) {
			}
		}
		if (this._queue_connection != null) {
			try {
				this._queue_connection.close();
			} catch (Exception localException2) {
			}
		}
		if (this._context != null) {
			try {
				this._context.close();
			} catch (Exception localException3) {
			}
		}
		this._queue_sender = null;
		this._queue_session = null;
		this._queue_connection = null;
		this._context = null;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		// Registers this component so the context can later call commit or rollback on the session
		// for this send.
		context.addTransaction(this);
		// The queue name property can change between executions; a mismatch rebuilds the sender
		// before the message is built.
		if (!this._queue_name.equals(this._prop_queuename.strValue())) {
			changeSender(context);
		}
		try {
			StreamDataObject stream = getInputConnector().getStream();
			Message msg = null;

			// Streams of types 2, 4 and 32 are read as StreamDataText and sent as text messages.
			switch (stream.getType()) {
			case 2:
			case 4:
			case 32:
				msg = this._queue_session.createTextMessage();
				((TextMessage) msg).setText(((StreamDataText) stream)
						.strValue());
				break;
			case 8:
				// When UseMapMessage is false, this case has no break and falls through to the
				// bytes branch below.
				if (this._prop_usemapmessage.booleanValue()) {
					MapMessage mapmsg = this._queue_session.createMapMessage();
					StreamDataParameterList paramList = (StreamDataParameterList) stream;
					FieldDefinition fieldDef = paramList.getFieldDefinition();
					// Each field becomes one map entry, keyed by the field name at the same index
					// as its value.
					for (int i = 0; i < fieldDef.getFieldCount(); i++) {
						Field field = fieldDef.getField(i);
						Value value = paramList.getValue(i);
						// Index 1 is written as boolean, 2 and 6 as long, 3 and 4 as double; 5 and
						// every other index are written as strings.
						switch (value.getType().getIndex()) {
						case 1:
							mapmsg.setBoolean(field.getName(),
									value.booleanValue());
							break;
						case 2:
						case 6:
							mapmsg.setLong(field.getName(), value.longValue());
							break;
						case 3:
						case 4:
							mapmsg.setDouble(field.getName(),
									value.doubleValue());
							break;
						case 5:
						default:
							mapmsg.setString(field.getName(), value.strValue());
						}
					}
					msg = mapmsg;
					break;
				}
			case 1:
			case 16:
			case 64:
			case 128:
			case 256:
			default:
				// Every remaining type, and the parameter list without UseMapMessage, is sent as
				// the stream's raw bytes.
				msg = this._queue_session.createBytesMessage();
				((BytesMessage) msg).writeBytes(stream.byteValue());
			}

			Iterator it = this._prop_messageproperty.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Value value = this._prop_messageproperty.getValue(key);
				// A null JMSReplyTo value clears the reply-to; otherwise the name is resolved to a
				// Queue through JNDI.
				if (key.equals("JMSReplyTo")) {
					Queue queue = null;
					if (!(value.isNull())) {
						queue = (Queue) this._context.lookup(value.strValue());
					}
					msg.setJMSReplyTo(queue);
				} else if (key.equals("JMSCorrelationID")) {
					msg.setJMSCorrelationID(value.strValue());
				} else if (key.equals("JMSType")) {
					msg.setJMSType(value.strValue());
				} else {
					Value.Type vtype = value.getType();
					// Null values are skipped for ordinary properties, and any type other than
					// boolean, integer or double is stored as a string.
					if (!(value.isNull())) {
						if (vtype == Value.TYPE_BOOLEAN) {
							msg.setBooleanProperty(key, value.booleanValue());
						} else if (vtype == Value.TYPE_INTEGER) {
							msg.setLongProperty(key, value.longValue());
						} else if (vtype == Value.TYPE_DOUBLE) {
							msg.setDoubleProperty(key, value.doubleValue());
						} else if (vtype == Value.TYPE_STRING) {
							msg.setStringProperty(key, value.strValue());
						} else {
							msg.setStringProperty(key, value.strValue());
						}
					}
				}
			}
			// For example, a Priority of 12 is sent as 9 and -3 is sent as 0.
			int priority = this._prop_priority.intValue();
			if (priority < 0)
				priority = 0;
			else if (priority > 9) {
				priority = 9;
			}

			long timetolive = this._prop_timetolive.longValue();
			if (timetolive < 0L) {
				timetolive = 0L;
			}

			// In JMS, 2 is DeliveryMode.PERSISTENT and 1 is NON_PERSISTENT.
			int deliverymode = 2;
			if (this._prop_deliverymode.strValue().equals("NonPersistent")) {
				deliverymode = 1;
			}

			// A TimeToLive of 0 means the message never expires under JMS. Because the session is
			// transacted, the message is not delivered until commit.
			this._queue_sender.send(msg, deliverymode, priority, timetolive);
			passStream();
			return true;
		} catch (Exception e) {
			// Every failure while building or sending, including a ClassCastException from an
			// unexpected stream class, is wrapped in a ComponentException.
			throw new ComponentException(e);
		}
		
	}

	/**
	 * Called through the Transaction interface after execute has registered this component; it
	 * commits every send made on the session since the last commit or rollback.
	 */
	public void commit(ExecuteContext context) throws FlowException {
		if (this._queue_session != null)
			try {
				this._queue_session.commit();
			} catch (Exception e) {
				throw new ComponentException(e);
			}
	}

	/**
	 * Discards every uncommitted send on the session.
	 */
	public void rollback(ExecuteContext context) throws FlowException {
		if (this._queue_session != null)
			try {
				this._queue_session.rollback();
			} catch (Exception e) {
				throw new ComponentException(e);
			}
	}
}

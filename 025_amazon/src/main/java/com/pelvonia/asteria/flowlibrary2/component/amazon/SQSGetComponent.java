/*
 * Receives messages from an SQS queue and turns them into output streams: either one raw
 * base64-decoded body per message, or record rows that carry message metadata. doExecute fetches a
 * batch through getMessages and can keep only messages received for the first time. It then emits
 * a single stream, or a container or record stream for the whole batch, or, in loop mode, one
 * message per call from the shared _loopData queue that doExecuteLoop keeps draining. When
 * CommitDelete is on, receipt handles are collected as delete entries during receive and stream
 * creation, and deleteProcess later deletes each one. doTerm drops any loop data left over.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SQSGetComponent extends GetComponent {

	private StringProperty _queueName;
	private IntegerProperty _visibilityTimeout;
	private IntegerProperty _getCount;
	private BooleanProperty _onlyFirstMessage;
	/**
	 * Messages still waiting to be emitted in loop mode; doExecute fills it, createLoopStream pops
	 * one message per stream, and doTerm clears it.
	 */
	private LinkedList<Message> _loopData =null;

	public SQSGetComponent() {
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
						
		getOutputConnector().setAcceptType(511);
	}

	public String getComponentName() {
		return "AWS_SQS(Get)";
	}

	@Override
	protected int getServiceType() {
		return 2;
	}

	@Override
	protected void registerGetProperties() {
		_loop = new BooleanProperty("LoopProcess", false, false, false);
		// The zero-count property is set to null and left out of the registration list below, so
		// only the remaining properties are registered.
		_zeroException = null;
		_commitDelete = new BooleanProperty("CommitDelete", false, false, false);
		_notFound = new ExceptionProperty("NotFoundException", 2);
		_queueName = new StringProperty("QueueName", true, true);
		_visibilityTimeout = new IntegerProperty("VisibilityTimeout", true, true, 0L);
		_getCount = new IntegerProperty("GetCount");
		// Defaults to true, so messages already delivered before are dropped unless this is turned
		// off.
		_onlyFirstMessage = new BooleanProperty("OnlyFirstMessage", false, false, true);
		
		registerComponentProperties(
				_loop,
				_commitDelete,
				_notFound,
				_queueName,
				_visibilityTimeout,
				_getCount,
				_onlyFirstMessage
				);
	}

	@Override
	protected void doTerm(ExecuteContext context) {
		_loopData = null;
	}

	@Override
	protected void deleteProcess(ExecuteContext context) throws FlowException {
		AmazonSQSClient client = (AmazonSQSClient) getServiceInterface(
				context);
		// Each entry's owner name is used as the queue URL and its id as the receipt handle. A
		// failed delete is logged and the loop moves on, so one bad handle does not stop the
		// remaining deletions.
		for (DeleteEntry m : _deleteList) {
			try {
				if (context.isDebugEnabled()) {
					context.debug("QueueURL ["
							+ m.getOwnerName() + "] receiptHandle["
							+ m.getId() + "]");
				}
				DeleteMessageRequest arg = new DeleteMessageRequest(
						m.getOwnerName(), m.getId());
				client.deleteMessage(arg);
			} catch (AmazonServiceException e) {
				context.error(m.toString(), e);
			} catch (AmazonClientException e) {
				context.error(m.toString(), e);
			}
		}
	}

	@Override
	protected boolean doExecute(ExecuteContext context) throws FlowException {
		String queueId = _queueName.strValue();

		List<Message> messages = getMessages(context, queueId);
		int size = messages.size();
		// An empty receive raises the not-found exception with the queue name instead of emitting
		// an empty stream.
		if (size == 0) {
			throw new ComponentExceptionByMessageCode(this,
					"2", queueId,
					2);
		}
		
		// Drop messages that have already been received before
		if (_onlyFirstMessage.booleanValue()) {
			Iterator<Message> itr = messages.iterator();
			while (itr.hasNext()) {
				Message msg = itr.next();
				Map<String, String> attr = msg.getAttributes();
				// Messages without attributes are kept, as are messages with no
				// ApproximateReceiveCount; only a count other than 1, such as "3", removes the
				// message.
				if (attr == null || attr.isEmpty()) {
					continue;
				}
				String s = attr.get("ApproximateReceiveCount");
				if (s != null) {
					if (Integer.parseInt(s) != 1) {
						itr.remove();
					}
				}
			}
			// Filtering can empty the batch, which is reported the same way as an empty receive.
			size = messages.size();
			if (size == 0) {
				throw new ComponentExceptionByMessageCode(this,
						"2", queueId,
						2);
			}
		}
		
		StreamDataObject stream;
		// Loop mode applies only when more than one message remains; a single message goes down
		// the normal path.
		if (isLoopProcess() && size > 1) {
			_loopData = new LinkedList<Message>(messages);
			setOutputStream(createLoopStream());
			// Since size is above one and createLoopStream pops only one message, at least one
			// remains and this returns false.
			return _loopData.isEmpty();
		}
		if (size > 1) {
			StreamFactory factory = getOutputConnector()
					.getStreamFactory();
			// With the factory type used for record streams, all messages become rows of one
			// record stream; otherwise each message body becomes its own stream inside a container
			// of the factory's type.
			if (16 == factory.getType()) {
				stream = createRecordStream(messages);
			} else {
				StreamDataContainer container = new StreamDataContainer(
						factory.getType());
				for (int i = 0; i < size; i++) {
					container.addStream(createMessageStream(messages.get(i)));
				}
				stream = container;				
			}
		} else {
			stream = createMessageStream(messages.get(0));
		}
		setOutputStream(stream);
		return true;
	}

	@Override
	protected int doExecuteLoop(ExecuteContext context) throws FlowException {
		setOutputStream(createLoopStream());
		// Returns 1 while messages are left for later calls and 0 once this call has emitted the
		// last one.
		return _loopData.size() == 0 ? 0 : 1;
	}

	private List<Message> getMessages(ExecuteContext context, String queueId)
			throws FlowException {
		int maxCount = _getCount.intValue();
		int timeout = _visibilityTimeout.intValue();
		// Any negative timeout collapses to -1, and then the request leaves VisibilityTimeout
		// unset so the queue's own setting applies; 0 or more is sent as is.
		if (timeout < 0) {
			timeout = -1;
		}
		try {
			AmazonSQSClient sqs = (AmazonSQSClient) getServiceInterface(context);

			ReceiveMessageRequest arg = new ReceiveMessageRequest(queueId);

			ArrayList<String> attrs = new ArrayList<String>();
			// Requesting all attributes supplies ApproximateReceiveCount, SenderId and
			// SentTimestamp to the filter in doExecute and to addRecordValue.
			attrs.add("All");
			arg.setAttributeNames(attrs);
			arg.setMaxNumberOfMessages(maxCount);
			if (timeout != -1) {
				arg.setVisibilityTimeout(timeout);
			}

			if (context.isDebugEnabled()) {
				context.debug("ReceiveMessageRequest [" + arg + "]");
			}
			ReceiveMessageResult result = sqs.receiveMessage(arg);
			
			List<Message> messages = result.getMessages();
			// Each received message is registered for deletion here, before any filtering in
			// doExecute.
			if (isCommitDelete()) {
				for (Message m : messages) {
					addDeleteEntry(new DeleteEntry(queueId, m.getReceiptHandle()));
				}
			}
			return messages;
		} catch (AmazonServiceException e) {
			// Service errors go through createAWSException; client-side failures are wrapped with
			// code 1.
			throw createAWSException(e);
		} catch (AmazonClientException e) {
			throw new FlowException(e, 1);
		}
	}
	
	private StreamDataObject createLoopStream() throws FlowException {
		// cnt is fixed at 1, so each call pops exactly one message and builds its stream.
		int cnt = 1;
		StreamDataObject stream;
		if (cnt == 1) {
			stream = createMessageStream(_loopData.pop());
		} else {
			StreamFactory factory = getOutputConnector().getStreamFactory();
			if (16 == factory.getType()) {
				ArrayList<Value[]> data = new ArrayList<Value[]>(cnt);
				for (int i = 0; i < cnt && !_loopData.isEmpty(); i++) {
					addRecordValue(data, _loopData.pop());
				}
				stream = ((StreamFactoryRecord)factory).create(data);
			} else {
				StreamDataContainer container = new StreamDataContainer(factory.getType());
				for (int i = 0; i < cnt && !_loopData.isEmpty(); i++) {
					container.addStream(createMessageStream(_loopData.pop()));
				}
				stream = container;
			}
		}
		return stream;
	}
	
	private StreamDataObject createRecordStream(List<Message> message) throws FlowException {
		StreamFactory factory = getOutputConnector().getStreamFactory();
		ArrayList<Value[]> data = new ArrayList<Value[]>(message.size());
		for (int i=0, len = message.size(); i<len; ++i) {
			addRecordValue(data, message.get(i));
		}
		return ((StreamFactoryRecord)factory).create(data);
	}

	private void addRecordValue(ArrayList<Value[]> list, Message message) throws FlowException {
		// Row layout: 0 message id, 1 receipt handle, 2 body MD5, 3 decoded body text, 4 sender
		// id, 5 and 7 SentTimestamp as a Date, 6 receive count as a Long. Attributes that are
		// absent give null values.
		Value[] values = new Value[8];
		try {
			// Message bodies are stored base64-encoded
			values[3] = Value.create(new String(Encoder.decode(message.getBody().getBytes("utf-8"), "base64"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new FlowException(e);
		}
		values[0] = Value.create(message.getMessageId());
		values[1] = Value.create(message.getReceiptHandle());
		values[2] = Value.create(message.getMD5OfBody());
		Map<String, String> attrs = message.getAttributes();
		values[4] = Value.create(attrs.get("SenderId"));
		String s = attrs.get("SentTimestamp");
		// SentTimestamp is parsed as epoch milliseconds, so "1000" becomes a Date one second after
		// the epoch.
		values[5] = Value.create(s == null ? null : new Date(Long.parseLong(s)));
		s = attrs.get("ApproximateReceiveCount");
		values[6] = Value.create(s == null ? null : Long.parseLong(s));
		s = attrs.get("SentTimestamp");
		values[7] = Value.create(s == null ? null : new Date(Long.parseLong(s)));
		
		list.add(values);
	}

	private StreamDataObject createMessageStream(Message message) throws FlowException {
		StreamFactory factory = getOutputConnector().getStreamFactory();
		StreamDataObject stream = null;
		switch (factory.getType()) {
		// The record factory gets a one-row record stream; every other factory type gets the raw
		// bytes of the base64-decoded body.
		case 16:
			ArrayList<Value[]> data = new ArrayList<Value[]>(1);
			addRecordValue(data, message);
			stream = ((StreamFactoryRecord)factory).create(data);
			break;
			
		default:
			byte[] bodyData;
			try {
				bodyData = Encoder.decode(message.getBody().getBytes("utf-8"), "base64");
			} catch (UnsupportedEncodingException e) {
				throw new FlowException(e);
			}
			stream = factory.create(bodyData);			
			break;
		}

		// Registers a delete entry with the queue name, message id and receipt handle for each
		// message that is turned into a stream.
		if (isCommitDelete()) {
			addDeleteEntry(new DeleteEntry(
					_queueName.strValue(),
					message.getMessageId(),
					message.getReceiptHandle()));
		}
		
		return stream;
	}
}

/*
 * Receives messages from an Amazon SQS queue and turns them into the component's output stream,
 * optionally deleting them when the flow transaction commits. execute fetches a batch through
 * getMessages, drops messages received before when OnlyFirstMessage is set, and either emits all
 * of them at once or, with LoopProcess on, emits one per call and keeps the rest in _loopData for
 * executeLoop. Each message put into a stream is recorded in _deleteMap when CommitDelete is on;
 * commit sends those entries as one batch delete and rollback discards them. The Compiler checks
 * that the output type can carry undecoded bodies.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.DeleteEntry;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.BatchResultErrorEntry;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchResponse;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;

/**
 * execute and executeLoop register it as a Transaction only when CommitDelete is on, and commit
 * and rollback return early otherwise.
 */
public class SQSGetComponent extends SQSComponent implements Transaction
{
	private static final String COMPONENT_NAME = "AWS_SQS(Get)";
	
	/**
	 * Message codes for ComponentExceptionByMessageCode: 2 for an empty receive, 3 when the
	 * OnlyFirstMessage filter removes every message, 4 when a batch delete reports failed entries.
	 */
	private static final String CODE_NOT_FOUND = "2";
	private static final String CODE_NOT_FOUND_AFTER_FILTER = "3";
	private static final String CODE_FAILED_DELETE_MESSAGE = "4";
	private static final String PROP_VISIBLITY_TIMEOUT = "VisibilityTimeout";
	private static final String PROP_GET_COUNT = "GetCount";
	private static final String PROP_ONLY_FIRST_MESSAGE = "OnlyFirstMessage"; 
	private static final String PROP_DO_DECODE = "DoDecode"; 

	/**
	 * Field names matched against the output record's field definition in addRecordValue; a field
	 * with any other name gets null.
	 */
	private static final String FIELD_NAME_MESSAGE_ID = "MessageId";

	private static final String FIELD_NAME_RECEIPT_HANDLE = "ReceiptHandle";
	private static final String FIELD_NAME_MD5 = "MD5";
	private static final String FIELD_NAME_MESSAGE = "Message";
	private static final String FIELD_NAME_SENT_ID = "SentId";
	private static final String FIELD_NAME_SENT_TIMESTAMP = "SentTimestamp";
	private static final String FIELD_NAME_RECEIVE_COUNT = "ReceiveCount";
	private static final String FIELD_NAME_FIRST_RECIEVE_TIMESTAMP = "FirstReceiveTimestamp";
	private StringProperty _queueName = new StringProperty("QueueName",true,true);
	/**
	 * A negative value means no visibility timeout is sent with the request; 0 and above are sent
	 * as given.
	 */
	private IntegerProperty _visibilityTimeout = new IntegerProperty(PROP_VISIBLITY_TIMEOUT,true,true,0);
	private IntegerProperty _getCount = new IntegerProperty(PROP_GET_COUNT);
	private BooleanProperty _onlyFirstMessage = new BooleanProperty(PROP_ONLY_FIRST_MESSAGE,false,false,true);
	private BooleanProperty _loop = new BooleanProperty("LoopProcess",false,false,false);

	private BooleanProperty _commitDelete = new BooleanProperty("CommitDelete",false,false,false);
	private ExceptionProperty _notFound = new ExceptionProperty("NotFoundException",4);
	private BooleanProperty _doDecode = new BooleanProperty(PROP_DO_DECODE,false,true,true);
	private SimpleCategoryProperty _messageAttributes  = new SimpleCategoryProperty(PROP_MESSAGE_ATTRIBUTES);
	
	/**
	 * Pending deletions keyed by message ID, created in init only when CommitDelete is on and
	 * emptied by commit and rollback; a second entry with the same ID replaces the first, so the
	 * latest receipt handle wins.
	 */
	private Map<String, DeleteEntry> _deleteMap = null;
	/**
	 * Messages still to be emitted one per call by executeLoop; filled by execute in loop mode and
	 * dropped in term.
	 */
	private LinkedList<Message> _loopData = null;

	
	public SQSGetComponent()
	{
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(1023);
		registerComponentProperties(_loop,_commitDelete,_notFound,_queueName,_visibilityTimeout,_getCount,_onlyFirstMessage,_doDecode,_messageAttributes );
	}
	
	public String getComponentName(){return COMPONENT_NAME;}
	@Override
	public void init(ExecuteContext ec) throws FlowException
	{
		super.init(ec);
		// Every later use of _deleteMap is guarded by isCommitDelete, because the map exists only
		// when this branch runs.
		if(isCommitDelete())
		{
			_deleteMap = new HashMap<String,DeleteEntry>();
		}
	}

	@Override
	public void term(ExecuteContext ec)
	{
		super.term(ec);
		_loopData = null;
	}
	@Override
	public void commit(ExecuteContext ec) throws FlowException
	{
		if(!isCommitDelete()){return;}
		try
		{
			deleteProcess(ec);
		}finally
		{
			// Cleared even when the delete fails, so entries from this transaction are not sent
			// again on a later commit.
			_deleteMap.clear();
		}
	}
	public void rollback(ExecuteContext ec) throws FlowException
	{
		//削除しないのでDeleteMapはクリアする
		if(isCommitDelete()){
			_deleteMap.clear();
		}
	}
	/**
	 * Builds one DeleteMessageBatch request from every pending entry, using the receipt handle
	 * stored as option 0 of each DeleteEntry, and sends it to the queue named by QueueName.
	 */
	private void deleteProcess(ExecuteContext ec) throws FlowException
	{
		SqsClient sqs = getSqsClient(ec);
		
		List<DeleteMessageBatchRequestEntry> del = new ArrayList<>();
		for(DeleteEntry m : _deleteMap.values())
		{
			if(ec.isDebugInfoEnabled())
			{	
				ec.debugInfo("QueueURL ["+m.getOwnerName()+"] Message ID ["+m.getId()+"; receiptHandle "+m.getOption(0)+"]");
			} 
			del.add( DeleteMessageBatchRequestEntry.builder().id(m.getId()).receiptHandle(m.getOption(0)).build());
		}
		try
		{
			// An empty map sends no request, so a commit with nothing received does nothing.
			if(!del.isEmpty())
			{
				DeleteMessageBatchResponse res = sqs.deleteMessageBatch(DeleteMessageBatchRequest.builder().queueUrl(_queueName.strValue()).entries(del).build());
				// A batch call can succeed overall while single entries fail; each failure is
				// logged as a warning, then any failure raises code 4 for the whole commit.
				List<BatchResultErrorEntry> errors = res.failed();
				for( BatchResultErrorEntry entry : errors)
				{
					ec.warn("Message Id ["+entry.id()+"] Code["+entry.code()+"] message ["+entry.message()+"]");
				}
				if(!errors.isEmpty())
				{
					throw new ComponentExceptionByMessageCode(this, CODE_FAILED_DELETE_MESSAGE);
				}
			}
		}
		catch(AwsServiceException e)
		{
			if(ec.isDebugInfoEnabled())
			{	
			ec.debugInfo(
			       e.awsErrorDetails().errorCode()+" , "+e.getMessage(), e);
			}
			throw createComponentExceptionByAwsServiceException(e
								,1 
								,e.getMessage());
		}catch(SdkException  e)
		{
			throw createComponentExceptionBySdkException(e
					   ,2 
					   ,"301");
		}
	}
	public boolean execute(ExecuteContext ec) throws FlowException
	{
		
		// Registers with the transaction before receiving, so commit or rollback later sees the
		// delete entries added while building the stream.
		if(isCommitDelete())
		{
			ec.addTransaction(this);
		}
		String queueId = _queueName.strValue();
		
		List<Message> messages = getMessages(ec,queueId);
		
			

		// An empty receive is an error with code 2 carrying the queue name, not a normal end.
		if(messages.size() == 0)
		{
			throw new ComponentExceptionByMessageCode(this
					,CODE_NOT_FOUND
					,queueId
					,4);
		}		
		// Keeps messages whose ApproximateReceiveCount is absent or exactly 1; for example, a
		// message with count 3 has been received before and is dropped.
		if(_onlyFirstMessage.booleanValue())
		{
			messages = messages.stream().filter(msg -> {
				Map<MessageSystemAttributeName, String> attr = msg.attributes();
				if(attr != null && !attr.isEmpty() )
				{
				String s = attr.get(MessageSystemAttributeName.APPROXIMATE_RECEIVE_COUNT);
				if(s != null)
				{
					if(Integer.parseInt(s) != 1) return false;
				}
				}
				return true;}).collect(Collectors.toList());
		}
		int size = messages.size();
		if(size == 0) //"Only First Message"でフィルタで削られてしまう場合を想定。
		{
			throw new ComponentExceptionByMessageCode(this
					,CODE_NOT_FOUND_AFTER_FILTER
					,4);		
		}
		// With several messages in loop mode, the first is emitted now and the rest wait in
		// _loopData; for 3 messages, execute emits the first and returns false, then executeLoop
		// emits the second returning 1 and the third returning 0. A single message takes the
		// normal path below.
		if(loopPossibility() && size > 1)
		{
			_loopData = new LinkedList<Message>(messages);
			setOutputStream(createLoopStream(ec));
			
			return _loopData.isEmpty();// 一度にすべてのメッセージを取得する場合は簡単に終了する。
		}
		
			
		StreamDataObject stream = null;
		// Without looping, several messages become one record stream with a row per message when
		// the factory type is 16, or a container holding one stream per message otherwise; a
		// single message becomes one stream.
		if(size > 1)
		{

			StreamFactory factory = getOutputConnector().getStreamFactory();
			if(16 == factory.getType())
			{
				stream = createRecordStream(messages);
			}else
			{
				StreamDataContainer sc = new StreamDataContainer(factory.getType());
				for(int i = 0; i<size;i++)
				{
					sc.addStream(createMessageStream(ec, messages.get(i)));
				}
				stream =sc;
			}
		}else
		{
			stream = createMessageStream(ec, messages.get(0));
		}

		setOutputStream(stream);
		return true;
	}
	/**
	 * Called for each further message after execute in loop mode; pops one message per call and
	 * returns 1 while messages remain, 0 once the last one has been emitted.
	 */
	public int executeLoop(ExecuteContext ec) throws FlowException
	{
		
			
		if(isCommitDelete())
		{
			ec.addTransaction(this);
		}

		setOutputStream(createLoopStream(ec));
		
			return _loopData.size() == 0 ? 0  : 1;//データオブジェクトが存在しない場合は強制的に0を返す。


	}
	

	/**
	 * Requests all system and message attributes so addRecordValue and createMessageStream can
	 * read sender, timestamps, receive count and custom attributes; GetCount sets the maximum
	 * number of messages per receive.
	 */
	private List<Message> getMessages(ExecuteContext ec,String queueId) throws FlowException 
	{
		int maxCount = _getCount.intValue();
		int timeout = _visibilityTimeout.intValue();
		if(timeout < 0){timeout = -1 ;}// -1の時は何もセットしない。


		try
		{
			SqsClient sqs = getSqsClient(ec);
			ReceiveMessageRequest.Builder builder 
							= ReceiveMessageRequest.builder().queueUrl(queueId);
			Collection<QueueAttributeName> l1 =  new ArrayList<QueueAttributeName>();
			l1.add(QueueAttributeName.ALL);
			builder.attributeNames(l1);
			Collection<String> l2 =  new ArrayList<>();
			l2.add("All");
			builder.messageAttributeNames(l2);
			builder.maxNumberOfMessages(maxCount);
			if(timeout != -1)
			{
			builder.visibilityTimeout(timeout);
			}
			
			
			if(ec.isDebugInfoEnabled())
			{	
				ec.debugInfo("ReceiveMessageRequest ["+builder+"]");
			}
			ReceiveMessageResponse result = sqs.receiveMessage(builder.build());
				
		
			return result.messages();
		}
		catch(AwsServiceException e)
		{
			if(ec.isDebugInfoEnabled())
			{	
			ec.debugInfo(
			       e.awsErrorDetails().errorCode()+" , "+e.getMessage(), e);
			}
			throw createComponentExceptionByAwsServiceException(e
								,1 
								,e.getMessage());
		}catch(SdkException e)
		{
			throw createComponentExceptionBySdkException(e
					   ,2 
					   ,"301");
		}
		
	
	}

	/**
	 * Emits exactly one message, popped from the head of _loopData, since cnt is fixed at 1.
	 */
	private StreamDataObject createLoopStream(ExecuteContext ec) throws FlowException
	{
		StreamDataObject stream = null;
		int cnt = 1;
		if(cnt == 1)
		{
			stream = createMessageStream(ec,_loopData.pop());
		}else
		{
		StreamFactory factory = getOutputConnector().getStreamFactory();
		if(16 == factory.getType())
		{
			ArrayList<Value[]> data = new ArrayList<Value[]>(cnt);
			Message message = null;
			for(int i = 0 ; i < cnt && !_loopData.isEmpty() ; i++)
			{
				message = _loopData.pop() ;
				addRecordValue(data,message,factory.getFieldDefinition());
				if(isCommitDelete())
				{
					addDeleteEntry(new DeleteEntry(_queueName.strValue()
							  					  ,message.messageId()
							  					  ,message.receiptHandle()));
				}
			}
			stream = ((StreamFactoryRecord)factory).create(data);
		}else 
		{
			StreamDataContainer sc = new StreamDataContainer(factory.getType());
			
			for(int i = 0 ; i < cnt && !_loopData.isEmpty() ; i++)
			{
				sc.addStream(createMessageStream(ec, _loopData.pop()));
			}
			stream = sc;
		
		}
		}
		return stream;
	}

	/**
	 * Builds one record stream with a row per message, in receive order, and records each message
	 * for deletion when CommitDelete is on.
	 */
	private StreamDataObject createRecordStream(List<Message> messages) throws FlowException
	{
		
		StreamFactory factory = getOutputConnector().getStreamFactory();
		ArrayList<Value[]> data = new ArrayList<Value[]>(messages.size());
		Message message = null;
		int len = messages.size();
		for(int i = 0 ; i < len ; i++)
		{
			message = messages.get(i);
			addRecordValue(data,message,factory.getFieldDefinition());
			if(isCommitDelete())
			{
				addDeleteEntry(new DeleteEntry(_queueName.strValue()
									  					  ,message.messageId()
									  					  ,message.receiptHandle()));
			}
		}
		return ((StreamFactoryRecord)factory).create(data);
	}
	
	/**
	 * Fills one row in field-definition order by matching each field name; system attributes come
	 * from the map requested in getMessages.
	 */
	private void addRecordValue(ArrayList<Value[]> list,Message message, FieldDefinition fieldDefinition) throws FlowException
	{
		Value[] values = new Value[fieldDefinition.getFieldCount()];
		Field f = null;

		Map<MessageSystemAttributeName, String> attrs = message.attributes();
		
		String s = null;
		
		for(int i = 0 ; i < fieldDefinition.getFieldCount();i++)
		{
			f = fieldDefinition.getField(i);
			switch(f.getName())
			{
			case FIELD_NAME_MESSAGE_ID:
				values[i] = Value.create(message.messageId());
				break;
			case FIELD_NAME_RECEIPT_HANDLE:
				values[i] = Value.create(message.receiptHandle());
				break;
			case FIELD_NAME_MESSAGE:
				String msg = null;
				// With DoDecode on, the body is read as UTF-8 bytes and base64-decoded; if the
				// decoder returns null, the raw body is used instead.
				if(_doDecode.booleanValue())
				{
					try
					{
						byte[] b = Encoder.decode(message.body().getBytes("utf-8"), "base64");
						if(b != null){msg = new String(b,"utf-8");}
					}catch(UnsupportedEncodingException e)
					{}
				}
				if(msg == null){msg = message.body();}
				values[i] = Value.create(msg);
				break;
			case FIELD_NAME_MD5:
				values[i] = Value.create(message.md5OfBody());
				break;
			case FIELD_NAME_SENT_ID:
				values[i] = Value.create(attrs.get(MessageSystemAttributeName.SENDER_ID));
				break;
			case FIELD_NAME_SENT_TIMESTAMP:
				
				s = attrs.get(MessageSystemAttributeName.SENT_TIMESTAMP);
				// The attribute is parsed as a long and given to new Date, which reads it as
				// milliseconds since the epoch; an absent attribute gives a null value.
				values[i] = Value.create( s == null ? null : new Date(Long.parseLong(s)));
				break;
			case FIELD_NAME_RECEIVE_COUNT:
				s = attrs.get(MessageSystemAttributeName.APPROXIMATE_RECEIVE_COUNT);
				// An absent receive count gives a null value rather than zero.
				values[i] = Value.create( s == null ? null : Long.parseLong(s));
				break;
			case FIELD_NAME_FIRST_RECIEVE_TIMESTAMP:
				s = attrs.get(MessageSystemAttributeName.APPROXIMATE_FIRST_RECEIVE_TIMESTAMP);
				values[i] = Value.create( s == null ? null : new Date(Long.parseLong(s)));
				break;
			default :
				values[i] =null;
				
			}
			
		}
		list.add(values);
	}
	/**
	 * Builds the stream for one message according to the output factory type, then records the
	 * message for deletion and, in loop mode, copies the configured message attributes into stream
	 * variables.
	 */
	private StreamDataObject createMessageStream(ExecuteContext ec,Message message) throws FlowException{
		StreamFactory factory = getOutputConnector().getStreamFactory();
		StreamDataObject stream = null;
		switch(factory.getType())
		{
		case 16:
			ArrayList<Value[]> data = new ArrayList<Value[]>(1);
			addRecordValue(data,message,factory.getFieldDefinition());
			stream = ((StreamFactoryRecord)factory).create(data);
			break;
		default :
			if(_doDecode.booleanValue())
			{
				byte[] data1 = null;
				try
				{
					data1 = Encoder.decode(message.body().getBytes("utf-8"), "base64");
					
				}
				catch(UnsupportedEncodingException e){}
				try
				{
					// A null decode result yields an empty stream; a StreamException from the
					// factory becomes message code 2003.
					stream = data1 == null ? factory.createEmptyStream() : factory.create(data1) ;
				}catch(StreamException e)
				{
					throw createComponentExceptionByMessageCode(e, "2003");
				}
			}else
			{
			// Undecoded bodies are passed on only to a type 2 factory, cast to StreamFactoryText;
			// other types get an empty stream, and the Compiler rejects such types when DoDecode
			// is off.
			if(factory.getType() == 2)
			{
				stream = ((StreamFactoryText)factory).create(message.body());
			}else
			{
				stream = factory.createEmptyStream();
			}
			}
		}
		if(isCommitDelete())
		{
			String queueId = _queueName.strValue();
			addDeleteEntry(new DeleteEntry(queueId,message.messageId(),message.receiptHandle()));
		}
		// Stream variables are set only in loop mode and only for the attributes named in the
		// MessageAttributes property.
		if(loopPossibility() && _messageAttributes.size() > 0)
		{
			
				Map<String, MessageAttributeValue> attributes = message.messageAttributes();
				
				if(ec.isDebugInfoEnabled())
				{
					for(Map.Entry<String, MessageAttributeValue> attribute : attributes.entrySet())
					{
						ec.debugInfo("message.getMessageAttributes "+attribute.getKey()+"  "
								+attribute.getValue().dataType()+"  "+attribute.getValue().stringValue() );
					}
				}
				Value v = null;
				Value copied = null;
				MessageAttributeValue value = null;
				String name = null;
				Iterator it = _messageAttributes.keySet().iterator();
				while(it.hasNext())
				{
					name = (String)it.next();
					v = _messageAttributes.getValue(name);
					// Each variable starts as a copy of the configured value, or an empty
					// string-typed value if none is configured, so the configured type decides the
					// conversion below.
					copied = (v != null) ? new Value(v) : new Value(Value.TYPE_STRING);	
					
					if(attributes != null)
					{	
					value = attributes.get(name);
					if(value != null )
					{
						try
						{
							// The message attribute's string value is converted to the configured
							// type; if that fails, it is stored as a plain string. An attribute
							// missing from the message becomes null.
							copied.setValue(copied.getType(), value.stringValue() );
						}catch(ValueConvertException e)
						{
							copied.setValue(value.stringValue());
						}
					}else
					{
						copied.setNull();
					}
					}else
					{
						copied.setNull();
					}
					if(ec.isDebugInfoEnabled())
					{
						ec.debugInfo(name+"  "+copied.getType().toString()+"  "+copied.strValue() );
					}
					stream.putStreamVariable(name, copied);
				}
				
			
		}
		return stream ;
	}

	public boolean loopPossibility(){return _loop.booleanValue();}
	protected boolean isCommitDelete(){return _commitDelete.booleanValue();}
	protected void addDeleteEntry( DeleteEntry ent)
	{
		_deleteMap.put(ent.getId(), ent);
	}

	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode)
	{
		// Every AWS error code maps to component code 201.
		return "201";
	}
	@Override
	protected ComponentCompiler  getCompiler(){ return new Compiler();}
	private class Compiler extends ComponentCompiler
	{
		public Compiler(){super(SQSGetComponent.this);}
		
		/**
		 * With DoDecode off, createMessageStream can only fill text and record streams, so any
		 * other type on the default exit's connector is reported as a compile error.
		 */
		@Override
		protected void postCompile(Map componentMap)
		{
			if(!_doDecode.booleanValue())
			{
				int ty = _component.getComponentExit("default").getDefaultConnector().getStreamFactory().getType();
				if(ty != 2 && ty != 16)
				{
					onComponentError("Output stream type is not TEXT.");
				}
			}
		
		}
	}
}

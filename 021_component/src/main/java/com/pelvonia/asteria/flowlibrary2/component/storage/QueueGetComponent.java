/*
 * Receives JMS messages from a named queue inside a transacted session and turns them into
 * streams: one per run, a container of several, or one per loop iteration. init resolves the
 * connection factory and the queue through JNDI from the configured connection entry, opens the
 * connection, session and receiver, and starts delivery. execute and executeLoop then read
 * messages through createMessageStream, and term closes everything. Each call registers the
 * component with the context as a Transaction, so the commit or rollback of the QueueSession
 * decides the fate of the messages received. execute rebuilds the receiver when the queue name or
 * selector property has changed since it was created.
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
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.value.Value;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * QueueGetコンポーネントクラス
 */
public class QueueGetComponent extends SimpleComponent implements Transaction{
	
    /** コンポーネント名の定数（自分）*/
    public final static String COMPONENT_NAME = "Queue(Get)";
    /**
     * コンポーネントの名前を取得する
     */
    public String getComponentName(){ return COMPONENT_NAME; }

    /** 
     * Queue番号1[Queueが見つからない]の失敗時例外のコード<BR>
     */
    public static final String FAIL_DECIDE_QUEUE = "1";
    /** メッセージが取得できない */
    public static final String MESSAGE_NOT_FOUND = "2";
    /** ストリームに変換できないメッセージ型 */
    public static final String INVALID_MESSAGE = "3";

    /** メッセージが取得できなかったとき */
    private static final int STATE_MESSAGE_NOT_FOUND = 1;
    
    //========================
    // プロパティ変数
    //========================
    /** Connectionプロパティ */
    private ConnectionProperty _prop_connection
                = new ConnectionProperty("QueueConnection","Connection",true);
    /** QueueNameプロパティ */
    private StringProperty _prop_queuename
                = new StringProperty("QueueName",true,true);
    /** Selectionプロパティ */
    private StringProperty _prop_selection
                = new StringProperty("Selection",false,true);
    /** Countプロパティ */
    private IntegerProperty _prop_count
                = new IntegerProperty("Count",true,true,1L);
    /** Timeoutプロパティ */
    private IntegerProperty _prop_timeout
                = new IntegerProperty("Timeout",true,true,0L);
    /** MessageNotFoundExceptionプロパティ */
    private ExceptionProperty _prop_message_not_found
                = new ExceptionProperty("MessageNotFoundException",STATE_MESSAGE_NOT_FOUND);
    /** Loopプロパティ */
    private BooleanProperty _loop = new BooleanProperty("LoopProcess",false,false,true);
    
    //========================
    // 内部データ
    //========================
    /** QueueName */
    protected String _queue_name = null;
    /** selection */
    protected String _selection = null;
    /** QueueConnection */
    private QueueConnection _queue_connection = null;
    /** QueueSession */
    private QueueSession _queue_session = null;
    /** QueueReceiver */
    private QueueReceiver _queue_receiver = null;

    /**
     * The JNDI context opened in init. createReceiver uses it to look up queues, and term closes
     * it.
     */
    private Context _context = null;
    
    /** LoopProcess時のカウンタ */
    private long _readcount = 0;
    
    /**
     * コンストラクタ(public)
     */
    public QueueGetComponent(){
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setExpandContainer(true);
		getOutputConnector().setAcceptType(511);
		registProperty(_prop_connection);
		registProperty(_prop_queuename);
    	registProperty(_prop_selection);
		registProperty(_prop_count);
		registProperty(_prop_timeout);
    	registProperty(_prop_message_not_found);
    	registProperty(_loop);
    }
    
    /**
     * Loop Processをサポートしているかどうかを取得.<BR>
     * @return LoopProcessプロパティの値
     */
    public boolean loopPossibility(){ return _loop.booleanValue(); }
    
    /**
     * フロー開始するときの初期化.<BR>
     * JMSを初期化する.<BR>
     * @param context ComponentExecuteContext
     */
    @Override
	public void init(ExecuteContext context) throws FlowException{
    	// This is checked before any resource is opened, so a missing queue name fails with code 1
    	// and leaves nothing to close.
    	if( _prop_queuename.isNull() )
    		throw new ComponentException(this.getMessage(FAIL_DECIDE_QUEUE));
    	try{
    		// The queue entry only names a JNDI connection. A temporary ConnectionProperty set to
    		// that name lets the context resolve the JNDIConnection, whose initial context then
    		// supplies the factory.
    		QueueConnectionEntry entry = (QueueConnectionEntry)_prop_connection.getEntry(context);
    		
    		ConnectionProperty jndiprop 
    				= new ConnectionProperty("JNDIConnection","Connection",true);
    		jndiprop.setValue(entry.getJNDIName());
    		JNDIConnection jndi_connection = (JNDIConnection)context.getConnection(jndiprop);
    		
    		_context = jndi_connection.getInitialContext();
    		QueueConnectionFactory qcf = (QueueConnectionFactory)_context.lookup(entry.getQueueConnectionFactory()); 
    		
    		String username = entry.getUsername();
    		String password = entry.getPassword();
    		// Credentials are passed when either the user name or the password is non-empty, and
    		// the missing one becomes an empty string. For example, a user with a null password
    		// gives createQueueConnection(user, ""). When both are empty or null, the no-argument
    		// form is used.
    		if( (username!=null && username.length()!=0) || (password!=null && password.length()!=0) ){
    			if( username==null ) username = "";
    			if( password==null ) password = "";
    			_queue_connection = qcf.createQueueConnection(username,password);
    		}else{
    			_queue_connection = qcf.createQueueConnection();
    		}
	    		
    		// The session is transacted, so JMS ignores the acknowledge mode, and received
    		// messages count as consumed only when commit succeeds.
    		_queue_session = _queue_connection.createQueueSession(true,Session.AUTO_ACKNOWLEDGE);
    		_queue_receiver = createReceiver();
    		// These record the values the receiver was built from, and execute compares them with
    		// the current properties.
    		_queue_name = _prop_queuename.strValue();
    		_selection = _prop_selection.isNull() ? null : _prop_selection.strValue();
    		
    		// Delivery starts only after the receiver exists. Receives on a connection that is not
    		// started return no messages.
    		_queue_connection.start();
   
    	}catch(Exception e){
    		// On any failure, the connection and JNDI context opened so far are closed, close
    		// errors are suppressed, and the cause is rethrown. Closing the connection also closes
    		// its session and receiver.
    		if(_queue_connection != null){
    			try{
    				_queue_connection.close();
    			}catch(Exception h){}
    		}
    		if(_context != null){
				try{
					_context.close();
				}catch(Exception ie){}
    		}
    		throw new ComponentException(e);
    	}
    }

	/**
	 * キューを動的に変更する場合、メソッド呼び出し.<BR>
	 * 実行するとQueueReceiverを入れ替える.<BR>
	 * @throws ComponentException
	 */
	protected void changeReceiver() throws ComponentException{
		if( _prop_queuename.isNull() )
			throw new ComponentException(this.getMessage(FAIL_DECIDE_QUEUE));
		try {
			// The old receiver is closed before a new one is made on the same session, and then
			// the recorded name and selector are updated to match.
			if (_queue_receiver != null) _queue_receiver.close();
			_queue_receiver = createReceiver();
			_queue_name = _prop_queuename.strValue();
			_selection = _prop_selection.isNull() ? null : _prop_selection.strValue();
		} catch (JMSException e) {
			throw new ComponentException(e);
		} catch (NamingException e) {
			throw new ComponentException(e);
		}
	}

	protected QueueReceiver createReceiver() throws JMSException, NamingException{
		// The queue is looked up in the JNDI context by the QueueName property, and a non-null
		// Selection becomes the message selector.
		Queue queue = (Queue) _context.lookup(_prop_queuename.strValue());
		if (_prop_selection.isNull()) {
			return _queue_session.createReceiver(queue);
		}else {
			return _queue_session.createReceiver(queue,_prop_selection.strValue());
		}
	}
    
    /**
     * フロー終了するときのjms後始末をする.<BR>
     * <code>QueueReceiver</code>,<code>QueueSession</code>,<code>QueueConnection</code>を閉じる.<BR>
     * <BR>
     * @param context ComponentExecuteContext
     */
    public void term(ExecuteContext context){
    	// Resources are closed in the reverse order of creation, and each close error is ignored
    	// so the remaining closes still run. The fields are then set to null, so a second term
    	// closes nothing again.
    	if(_queue_receiver != null){
    		try{ _queue_receiver.close(); }catch(Exception e){}
    	}
    	if(_queue_session != null){
    		try{ _queue_session.close(); }catch(Exception e){}
    	}
    	if(_queue_connection != null){
    		try{ _queue_connection.close(); }catch(Exception e){}
    	}
    	if(_context != null){
    		try{ _context.close(); }catch(Exception e){}
    	}
    	_queue_receiver = null;
    	_queue_session = null;
    	_queue_connection = null;
    	_context = null;
    }
    
    /**
     * コンポーネントの処理を行う.
     * <P>キューからメッセージを取得する処理を行う.</P>
     * @param context ComponentExecuteContext
     * @exception FlowException Flow処理内例外
     */
    public boolean execute(ExecuteContext context) throws FlowException{
    	// The component registers itself on every run so the context can later call commit or
    	// rollback on it.
    	context.addTransaction(this);
    	// The receiver is rebuilt when the queue name differs or the selector was added, cleared
    	// or changed. For example, a null _selection with Selection now set triggers
    	// changeReceiver.
    	if( !_queue_name.equals(_prop_queuename.strValue()) ||
    		(_selection==null && !_prop_selection.isNull()) ||
    		(_selection!=null && (_prop_selection.isNull() || !_selection.equals(_prop_selection.strValue()))) ){
    		changeReceiver();
    	}

		try{
			// The first receive passes true, so an empty queue raises code 2 with state 1, whereas
			// later receives just return null.
			_readcount = 0;
	    	long count = _prop_count.longValue();
	    	boolean loop = _loop.booleanValue();
	    	StreamDataObject stream = createMessageStream(true);
	    	_readcount ++;
	    	
	    	// With LoopProcess on and Count 1, looping is switched off and this single message is
	    	// output with true returned. With LoopProcess on and any other Count, the first
	    	// message is output and false is returned, leaving further reads to executeLoop.
	    	if(loop && count==1){
	    		loop = false;
	    	}else if(!loop){
	    		//複数メッセージをコンテナにまとめる
                StreamDataContainer container = new StreamDataContainer(stream.getType());
            	container.addStream(stream);
            	for(int cc=1;count==0 || cc<count;cc++){
	            	stream = createMessageStream(false);
	            	if(stream == null) break;
                	container.addStream(stream);
            	}
            	stream = container;
	    	}
			//setStreamしとく
			getOutputConnector().setStream(stream);
			// The output connector holds either a single message stream or the container before
			// the return value is decided.
			return !loop;
	    }catch(FlowException e){
	    	throw e;
    	}catch(Exception e){
    		throw new ComponentException(e);
        }
    }
    
    /**
     * ループプロセスのメソッド
     * @param context ComponentExecuteContext
     * @return 0:これで終わり, 1:次もあるよ, 2:ないよ(このoutputは捨てて)
     * @exception FlowException Flow処理内例外
     */
    public int executeLoop(ExecuteContext context) throws FlowException
    {
    	context.addTransaction(this);
    	
    	try{
    		//Countの指定があったら,
        	long count = _prop_count.longValue();
        	// A positive Count stops with 2 once _readcount has reached it, without another
        	// receive. With Count 0 there is no limit, and a null message also gives 2.
        	if( count>0 && _readcount>=count ) return 2;
    		
    		StreamDataObject stream = createMessageStream(false);
    		if( stream==null ) return 2;
    		
	    	getOutputConnector().setStream(stream);
	    	_readcount ++;
	    	// For Count above 1, the read that reaches Count returns 0. For example, with Count 3
	    	// execute reads one, then executeLoop returns 1 and then 0. Count 0 only ever returns
	    	// 1 until a receive finds nothing.
	    	if( count>1 && _readcount>=count ) return 0;
	    	return 1;
		}catch(FlowException e){
			throw e;
    	}catch(Exception e){
    		throw new ComponentException(e);
        }
    }

	/**
	 * メッセージからStreamDataObject作成<BR>
	 * Property名：JMSDestination JMSDeliveryMode JMSMessageID JMSTimestamp JMSExpiration JMSRedelivered JMSPriority<BR>
	 * 		JMSReplyTo JMSCorrelationID JMSType を特別に登録する．<BR>
	 * それ以外のユーザーで設定するプロパティはそのプロパティ名で登録される．<BR>
	 * @param bzeroexception メッセージが取得できない場合に例外とするかどうか.
	 * @return StreamDataObject
	 * @throws FlowException
	 */
    private StreamDataObject createMessageStream(boolean bzeroexception)
    		throws FlowException{
    	try{
    		// A negative Timeout is clamped to 0, which for JMS receive means waiting until a
    		// message arrives.
    		long timeout = _prop_timeout.longValue();
    		if(timeout<0) timeout = 0;
    		Message msg = _queue_receiver.receive(timeout);

    		StreamFactory factory = getOutputConnector().getStreamFactory();
    		
    		//Streamの取得
    		StreamDataObject stream = null;
    		if( msg==null ){
	    		if( bzeroexception )
	    			throw new ComponentException(this.getMessage(MESSAGE_NOT_FOUND,_prop_queuename.strValue()),
	    					STATE_MESSAGE_NOT_FOUND);
    			return null;
	    	}else if( msg instanceof BytesMessage ){
    			// The body is read in chunks of 1024 bytes until readBytes returns -1, and the
    			// collected bytes are handed to the stream factory.
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		byte[] ba = new byte[1024];
	    		for(;;){
	    			int readsize = ((BytesMessage)msg).readBytes(ba);
	    			if( readsize<0 ) break;
	    			if( readsize>0 )
	    				baos.write(ba,0,readsize);
	    		}
	    		byte[] result = baos.toByteArray(); 
	    		baos.close();
	    		stream = factory.create(result);
	    	}else if( msg instanceof TextMessage ){
	    		// Text goes directly to a text factory. Any other factory gets the text encoded as
	    		// UTF-8 bytes.
	    		if( factory instanceof StreamFactoryText ){
	    			stream = ((StreamFactoryText)factory).create(((TextMessage)msg).getText());
	    		}else{
	    			stream = factory.create(((TextMessage)msg).getText().getBytes("utf-8"));
	    		}
	    	}else if( msg instanceof MapMessage ){
	    		//StreamDataParameterListの利用
	    		if( !(factory instanceof StreamFactoryParameterList) )
	    			throw new ComponentException(this.getMessage(INVALID_MESSAGE,
	        				msg.getClass().toString(), msg.getJMSMessageID()));
	    		
	    		// Map messages require a parameter-list factory, or code 3 is thrown. Only map
	    		// names that match a field in the stream's definition are copied, each read with
	    		// the getter for that field's type. DECIMAL is read as a double and DATETIME as a
	    		// long of epoch milliseconds, and other types are skipped.
	    		stream = ((StreamFactoryParameterList)factory).create();
	    		FieldDefinition fdef = stream.getFieldDefinition();
	    		Enumeration en = ((MapMessage)msg).getMapNames();
	    		while( en.hasMoreElements() ){
	    			String key = (String)en.nextElement();
	    			Field field = fdef.getField(key);
	    			if( field==null ) continue;
	    			FieldType ftype = field.getType();
	    			if( ftype==FieldType.BOOLEAN ){
	    				((StreamDataParameterList)stream).setValue(key,
	    					new Value( ((MapMessage)msg).getBoolean(key) ));
	    			}else if( ftype==FieldType.INTEGER ){
	    				((StreamDataParameterList)stream).setValue(key,
	    					new Value( ((MapMessage)msg).getLong(key) ));
	    			}else if( ftype==FieldType.DOUBLE ){
	    				((StreamDataParameterList)stream).setValue(key,
	    					new Value( ((MapMessage)msg).getDouble(key) ));
	    			}else if( ftype==FieldType.DECIMAL ){
	    				((StreamDataParameterList)stream).setValue(key,
	    					new Value( ((MapMessage)msg).getDouble(key) ));
	    			}else if( ftype==FieldType.STRING ){
	    				((StreamDataParameterList)stream).setValue(key,
	    					new Value( ((MapMessage)msg).getString(key) ));
	    			}else if( ftype==FieldType.DATETIME ){
	    				((StreamDataParameterList)stream).setValue(key,
	    					new Value( new Date(((MapMessage)msg).getLong(key)) ));
	    			}else if( ftype==FieldType.BINARY ){
	    				((StreamDataParameterList)stream).setValue(key,
	    					new Value( ((MapMessage)msg).getBytes(key) ));
	    			}else{
	    				continue;
	    			}
	    		}
	    	}else{
	    		// Any other message type is rejected with code 3, giving the message class and id.
	    		throw new ComponentException(this.getMessage(INVALID_MESSAGE,
	    				msg.getClass().toString(), msg.getJMSMessageID()));
	    	}

    		//プロパティ
    		Destination dest = msg.getJMSDestination();
    		// A queue destination is recorded by its queue name and any other destination by
    		// toString. A missing destination is stored as a null Value, and the same rule applies
    		// to JMSReplyTo.
    		String deststr = null;
    		if(dest != null){
    			if(dest instanceof Queue){
    				deststr = ((Queue)dest).getQueueName();
    			}else{
    				deststr = dest.toString();
    			}
    		}
    		stream.putStreamProperty("JMSDestination",new Value(deststr));
    		// The JMS header values are copied as stream properties under their JMS names, with
    		// the timestamp turned into a Date.
    		stream.putStreamProperty("JMSDeliveryMode",new Value(msg.getJMSDeliveryMode()));
    		stream.putStreamProperty("JMSMessageID",new Value(msg.getJMSMessageID()));
    		stream.putStreamProperty("JMSTimestamp",new Value(new Date(msg.getJMSTimestamp())));
    		stream.putStreamProperty("JMSExpiration",new Value(msg.getJMSExpiration()));
    		stream.putStreamProperty("JMSRedelivered",new Value(msg.getJMSRedelivered()));
    		stream.putStreamProperty("JMSPriority",new Value(msg.getJMSPriority()));
    		dest = msg.getJMSReplyTo();
    		String replytostr = null;
    		if(dest != null){
    			if(dest instanceof Queue){
    				replytostr = ((Queue)dest).getQueueName();
    			}else{
    				replytostr = dest.toString();
    			}
    		}
    		stream.putStreamProperty("JMSReplyTo",new Value(replytostr));
    		stream.putStreamProperty("JMSCorrelationID",new Value(msg.getJMSCorrelationID()));
    		stream.putStreamProperty("JMSType",new Value(msg.getJMSType()));
    		
    		// Every user-set message property is then added under its own name, each read as a
    		// string through getStringProperty.
    		Enumeration enm = msg.getPropertyNames();
    		while(enm.hasMoreElements()){
    			String key = (String)enm.nextElement();
    			stream.putStreamProperty(key,new Value(msg.getStringProperty(key)));
    		}
    		
    		return stream;
    	}catch(FlowException e){
    		throw e;
        }catch(Exception e){
            throw new ComponentException(e);
        }
	}

	/**
	 * JMS用commit.<BR>
	 * QueueSessionをcommitする.<BR>
	 * @param context ComponentExecuteContext
	 * @throws FlowException
	 */
	public void commit(ExecuteContext context) throws FlowException{
    	// Commit makes the receives of this transaction final. A null session, before init or
    	// after term, is skipped.
    	if(_queue_session != null){
    		try{ _queue_session.commit(); }
    		catch(Exception e){
				throw new ComponentException(e);
			}
    	}
	}

	/**
	 * JMS用rollback.<BR>
	 * QueueSessionをrollbackする.<BR>
	 * @param context ComponentContext
	 * @throws FlowException
	 */
	public void rollback(ExecuteContext context) throws FlowException{
    	// Rollback undoes the receives of the transaction, so under JMS rules those messages
    	// return to the queue for redelivery.
    	if(_queue_session != null){
    		try{ _queue_session.rollback(); }
    		catch(Exception e){
				throw new ComponentException(e);
			}
    	}
	}

}

/*
 * Polls a mailbox and turns its messages into output streams. Subclasses supply connecting,
 * counting, fetching by a 0-based index, deleting a range and closing. execute reads the count and
 * fails with the mail-not-found state when it is 0 or -1. With loop processing on and more than
 * one message, execute emits the first message and executeLoop emits one more per call; otherwise
 * every message goes out in one call, as a container when there are several. msgNum and
 * startMsgNum carry state across these calls and commit.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;
import com.pelvonia.asteria.util.inet.email.mime.MimeMessage;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 *  メールボックスクライアントコンポーネントの基底クラス：メールボックスをポーリングしてメッセージをダウンロードする
 **/

abstract class MailboxClientComponent extends SimpleComponent
		implements Transaction 
{
	protected ConnectionProperty connectionProp;
	protected BooleanProperty loopProp;
	protected BooleanProperty deleteMsgsProp;
	protected StringProperty subjectProp;
	protected StringProperty fromProp;
	protected StringProperty toProp;
	protected StringProperty ccProp;
	protected ExceptionProperty mailNotFoundProp;
	protected SimpleCategoryProperty mailHeadersProp;

	private int numMsgs;
	/**
	 * commit deletes from this index up to msgNum and then moves it to msgNum, so no message is
	 * deleted twice.
	 */
	private int startMsgNum; // 論理的な最初のメッセージ番号
	/**
	 * Advanced only by createNextStream, after each fetch; it equals numMsgs once every message
	 * has been read.
	 */
	private int msgNum; // 次に読み込むメッセージ番号

	private static final String CONNECTION_PROPERTY   = "Connection";
	private static final String LOOP_PROCESS_PROPERTY = "LoopProcess";
	private static final String DELETE_MESSAGES_PROPERTY = "DeleteMessages";
	private static final String SUBJECT_PROPERTY = "Subject";
	private static final String FROM_PROPERTY    = "From";
	private static final String TO_PROPERTY      = "To";
	private static final String CC_PROPERTY      = "Cc";
	private static final String MAIL_HEADERS_PROPERTY = "MailHeaders";

	private static final String MAIL_NOT_FOUND_PROPERTY = "MailNotFoundException";

	private static final String TEXT_PART_PREFIX = "text/";	
	private static final String MULTIPART_PREFIX = "multipart/";	

	private static final String NO_MESSAGES                          = "100";
	private static final String COULD_NOT_GET_MESSAGE_FROM_MAIL_SERVER = "101";

	/**
	 * Shared by the empty-mailbox error, the count-failure error and mailNotFoundProp.
	 */
	private static final int STATE_MAIL_NOT_FOUND = 1;

	/**
	 * MailboxClientのコンストラクタ
	 * @param connectionType getConnectionで指定するカテゴリ名
	 */
	public MailboxClientComponent(String connectionType) {
		getInputConnector().setAcceptType(511);
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);

		// 出力はListまたはMIME
		getOutputConnector().setAcceptType(130);

		connectionProp = new ConnectionProperty(connectionType,
				CONNECTION_PROPERTY);
		loopProp = new BooleanProperty(LOOP_PROCESS_PROPERTY, false, false,
				false);
		deleteMsgsProp = new BooleanProperty(DELETE_MESSAGES_PROPERTY, false,
				false, false);
		subjectProp = new StringProperty(SUBJECT_PROPERTY);
		fromProp = new StringProperty(FROM_PROPERTY);
		toProp = new StringProperty(TO_PROPERTY);
		ccProp = new StringProperty(CC_PROPERTY);
		mailNotFoundProp = new ExceptionProperty(MAIL_NOT_FOUND_PROPERTY,
				STATE_MAIL_NOT_FOUND);
		mailHeadersProp = new SimpleCategoryProperty(MAIL_HEADERS_PROPERTY);

		this.msgNum = 0;
		this.startMsgNum = 0;

		registProperty(connectionProp);
		registProperty(loopProp);
		registProperty(deleteMsgsProp);
		registProperty(subjectProp);
		registProperty(fromProp);
		registProperty(toProp);
		registProperty(ccProp);
		registProperty(mailNotFoundProp);
		registProperty(mailHeadersProp);
	}

	/**
	 * Loopプロセス指定を判定する
	 */
	public boolean loopPossibility() {
		return loopProp.booleanValue();
	}

	protected abstract void initConnection(ExecuteContext context)
			throws FlowException;

	protected abstract int getMessageCount(ExecuteContext context)
			throws FlowException;

	protected abstract EmailMessage getMessage(ExecuteContext context,
			int msgNum) throws FlowException;

	protected abstract void termConnection(ExecuteContext context);

	
	public void init(ExecuteContext context) throws FlowException {
		initConnection(context);
	}

	public void term(ExecuteContext context) {
		termConnection(context);
	}

	
	/**
	 * With DeleteMessages set, the component is added to the context as a transaction before any
	 * message is read. A count of 3 with loop off yields a container of 3 streams. A count of 1
	 * yields one stream whether loop is on or off.
	 */
	public boolean execute(ExecuteContext context) throws FlowException {

		// トランザクション
		if (deleteMsgsProp.booleanValue())
			context.addTransaction(this);

		// メール数
		numMsgs = getMessageCount(context);

		// メールが一件も存在しない場合に未定義（オプション設定）
		if (numMsgs == 0)
			throw new ComponentException(getMessage(NO_MESSAGES),
					STATE_MAIL_NOT_FOUND);

		// メール数を取得できなかった場合
		if (numMsgs == -1)
			throw new ComponentException(
					getMessage(COULD_NOT_GET_MESSAGE_FROM_MAIL_SERVER),
					STATE_MAIL_NOT_FOUND);

		// メールが複数の場合Loop処理を行う
		if (loopProp.booleanValue() && numMsgs > 1) {

			// Only the first message is emitted here, and false is returned instead of true;
			// executeLoop reads the rest.
			StreamDataObject stream = createNextStream(context, subjectProp,
					fromProp, toProp, ccProp);
			setOutputStream(stream);

			return false;

		} else {

			// メールが一件の場合には、結果はListでなくする。
			if (numMsgs > 1) {
				StreamFactory factory = getOutputConnector().getStreamFactory();
				StreamDataContainer container = new StreamDataContainer(factory
						.getType());
				// i only counts; createNextStream takes the index from msgNum. The header
				// properties are passed as null, so Subject, From, To and Cc are not set for a
				// container.
				for (int i = 1; i <= numMsgs; i++) {
					StreamDataObject stream = createNextStream(context, null,
							null, null, null);
					container.addStream(stream);
				}
				setOutputStream(container);
			} else {
				StreamDataObject stream = createNextStream(context, subjectProp,
						fromProp, toProp, ccProp);
				setOutputStream(stream);
			}

			return true;
		}
	}

	
	/**
	 * With 3 messages, execute emits index 0. The next call emits index 1 and returns 1. The call
	 * after that emits index 2, finds msgNum equal to 3 and returns 0, which ends the loop.
	 */
	public int executeLoop(ExecuteContext context) throws FlowException {

		// トランザクション
		if (deleteMsgsProp.booleanValue())
			context.addTransaction(this);

		StreamDataObject stream = createNextStream(context, subjectProp,
				fromProp, toProp, ccProp);
		setOutputStream(stream);

		if (msgNum == numMsgs) {
			// 全メールを処理し終わったために、LOOP処理を終了
			return 0;
		} else {
			return 1;
		}
	}

	
	protected abstract void deleteMessages(ExecuteContext context,
			int startMsgNum, int endMsgNum) throws FlowException;

	
	public void commit(ExecuteContext context) throws FlowException {

		if (!deleteMsgsProp.booleanValue())
			return;

		// The start is inclusive and msgNum exclusive. From a fresh start with two messages read,
		// this deletes indexes 0 and 1; a later commit after a third read deletes only index 2.
		deleteMessages(context, startMsgNum, msgNum);
		startMsgNum = msgNum;
	}

	
	/**
	 * Returns null when there is no stream factory or every message has already been read.
	 * Otherwise it fetches the message at msgNum, copies its headers into the non-null properties
	 * and builds a stream of the output connector's type.
	 */
	private StreamDataObject createNextStream(ExecuteContext context,
			StringProperty subjectProp, StringProperty fromProp,
			StringProperty toProp, StringProperty ccProp) throws FlowException {
		StreamDataObject o = null;
		StreamFactory factory = getOutputConnector().getStreamFactory();
		if (factory == null)
			return null;
		int streamType = factory.getType();

		if (msgNum >= numMsgs)
			return o;

		// Post-increment: the fetch uses the old value, so msgNum ends one past the message just
		// read.
		EmailMessage msg = getMessage(context, msgNum++);

		// ヘッダープロパティを処理
		if (subjectProp != null)
			subjectProp.setValue(getMimeHeaderValue(msg, "Subject"));
		if (fromProp != null)
			fromProp.setValue(getMimeHeaderValue(msg, "From"));
		if (toProp != null)
			toProp.setValue(getMimeHeaderValue(msg, "To"));
		if (ccProp != null)
			ccProp.setValue(getMimeHeaderValue(msg, "Cc"));

		// ストリームを処理する。(128: MIME, 2: テキスト)
		if (streamType == 128) {
			// For MIME output, the stream holds the whole raw message.
			byte[] bytes = null;
			try {
				// A MimeException here is raised as a ComponentException.
				bytes = msg.getMessage();
			} catch (MimeException e) {
				throw new ComponentException(e);
			}
			o = new StreamDataMIME(bytes);
			
		} else if (streamType == 2) {
			try {
				String topLevelContentType = msg.getContentType();
				if (topLevelContentType == null)
					topLevelContentType = "text/plain";
				topLevelContentType = topLevelContentType.toLowerCase();

				if (topLevelContentType.startsWith(TEXT_PART_PREFIX)) {
					o = new StreamDataText(msg.getBody());

				} else if (topLevelContentType.startsWith(MULTIPART_PREFIX)) {
					String text = getTextFromMultiPart(msg);
					if (text != null)
						o = new StreamDataText(text);

				}
				if(o == null){
					o = new StreamDataText();
				}
			} catch (MimeException e) {
				throw new ComponentException(e);
			}
		}

		// その他のプロパティを処理
		if (mailHeadersProp.size() > 0) {
			// Each configured header name gets the header's value string, or null when the message
			// lacks that header, and is attached to the output stream as a variable of that name.
			Iterator it = mailHeadersProp.keySet().iterator();
			while (it.hasNext()) {

				String name = (String) it.next();
				Value v = mailHeadersProp.getValue(name);
				MimeHeader header = msg.getHeader(name);
				if (header != null)
					v.setValue(header.getValueString());
				else
					v.setNull();

				o.putStreamVariable(name, v);
			}
		}
		return o;
	}

	/**
	 * StreamDataTextを作成する際にMIMEの種類に応じた本文取得を行う。
	 * @param msg 対象のメッセージ
	 * @return テキストストリームに設定する文字列。
	 * @throws MimeException MIMEの解析に失敗した場合
	 */
	private String getTextFromMultiPart(MimeMessage msg) throws MimeException
	{
		// The first text/plain part wins at once, and a part without a Content-Type replaces any
		// earlier choice. text/html is kept only if nothing has been chosen yet. The first
		// multipart/related or multipart/alternative part ends the scan and returns its own
		// result. For example, [text/html, untyped] uses the untyped part, and [text/html,
		// text/plain] uses text/plain. When nothing is chosen, the result is null.
		MimeMessage targetPart = null;
		for(Enumeration parts = Collections.enumeration(msg.getParts()); parts.hasMoreElements(); )
		{
			MimeMessage part = (MimeMessage)parts.nextElement();
			String ct = part.getContentType();
			if(ct == null)
			{
				// Content-Typeがなければtext/plainとして扱う。ただし複数個あった場合、最後のものを使う。
				targetPart = part;
			}
			else if(ct.equalsIgnoreCase("text/html"))
			{
				// text/htmlは他に候補がない場合のみ使う。
				if(targetPart == null)
				{
					targetPart = part;
				}
			}
			else if(ct.equalsIgnoreCase("text/plain"))
			{
				// 本文が明示的にtext/plainの場合は最優先で最初の１個を使う
				targetPart = part;
				break;
			}
			else if(ct.equalsIgnoreCase("multipart/related"))
			{
				// 再帰する。
				return getTextFromMultiPart(part);
			}
			else if(ct.equalsIgnoreCase("multipart/alternative"))
			{
				// 再帰する。
				return getTextFromMultiPart(part);
			}
		}
		return targetPart != null ? targetPart.getBody() : null;
	}

	/**
	 * Returns null for a missing header, and the header properties receive that null.
	 */
	private String getMimeHeaderValue(EmailMessage msg, String name) {
		MimeHeader h = msg.getHeader(name);
		if (h == null)
			return null;
		else
			return h.getValueString();
	}
}

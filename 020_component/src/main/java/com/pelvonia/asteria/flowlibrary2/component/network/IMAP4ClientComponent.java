/*
 * Gives the mailbox polling base class its IMAP4 access. initConnection takes a client from the
 * flow's IMAP4 connection, and the other methods count, fetch and delete messages through that
 * client. The base class numbers messages from 0, so each call here adds 1 to reach IMAP's 1-based
 * numbers.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.IMAP4Connection;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.imap.Imap;
import com.pelvonia.asteria.util.inet.email.imap.ImapException;

/**
 *  IMAP4拡張クライアントコンポーネント：メールボックスをポーリングしてメッセージをダウンロードする
 **/

public class IMAP4ClientComponent extends MailboxClientComponent {
	/**
	 * Set by initConnection and null before that call; every other method relies on it.
	 */
	private Imap client;

	private static final String COMPONENT_NAME = "IMAP4";

	public IMAP4ClientComponent() {
		super("IMAP4Connection");
	}

	@Override
	protected void initConnection(ExecuteContext context) throws FlowException {
		IMAP4Connection con = (IMAP4Connection) context
				.getConnection(connectionProp);
		try {
			// A connection failure is rethrown as a FlowException, so no message is read.
			client = con.getIMAP4Client();
		} catch (ConnectionException e) {
			throw new FlowException(e);
		}
	}

	@Override
	protected int getMessageCount(ExecuteContext context) throws FlowException {
		try {
			return client.getMessageCount();
		} catch (ImapException e) {
			throw new ComponentException(e);
		}
	}

	@Override
	protected EmailMessage getMessage(ExecuteContext context, int msgNum)
			throws FlowException {
		try {
			// IMAPはメッセージ番号が1から始まるが、引数は0から始まる。
			return client.getMessage(msgNum + 1);
		} catch (ImapException e) {
			throw new ComponentException(e);
		}
	}

	/**
	 * Nothing is released here; the client from initConnection is left as it is.
	 */
	@Override
	protected void termConnection(ExecuteContext context) {
	}

	@Override
	protected void deleteMessages(ExecuteContext context, int startMsgNum,
			int endMsgNum) throws FlowException {
		// startMsgNum is inclusive and endMsgNum is exclusive: a start of 0 and an end of 3 delete
		// IMAP messages 1, 2 and 3.
		try {
			// メッセージ番号が1から始まることに注意
			for (int i = startMsgNum; i < endMsgNum; ++i)
				client.deleteMessage(i+1);

		} catch (ImapException e) {
			throw new ComponentException(e);
		}
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}
}

package com.pelvonia.asteria.util.inet.email.imap;

import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;
import com.pelvonia.asteria.util.inet.util.DataCodec;
import com.pelvonia.asteria.util.inet.util.OAuth2Util;
import com.pelvonia.asteria.util.inet.util.socket.TimedSocket;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * An Imap object can be a client for a mail server. To create a Imap
 * object, user must enter a mail server, a user name and a password. To do a
 * Imap action, connect() method should be used first then other methods can
 * be used. To stop a Imap action, disconnect() method must be used.
 * <p>
 * <b>Note:</b> The Imap class can trace the Imap commands while debug mode is
 * on.
 * </p>
 * <p>
 * <b>Note:</b> User can use CRAM-MD5 authentication to connect to the mail
 * server.
 * </p>
 * 
 * 
 */
public class Imap implements AutoCloseable, Serializable {
	private static final long serialVersionUID = -5911319135036748651L;
	private static final byte CR = 0x0D;
	private static final byte LF = 0x0A;
	private static final String CRLF = "\r\n";
	private static final int DEFAULT_PROXY_PORT = 1080;
	private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
	private static final String[] FLAGS = { "\\Seen", "\\Answered", "\\Flagged", "\\Deleted", "\\Draft", "\\Recent" };

	/**
	 * Traditional user id and password authentication
	 */
	public static final int AUTH_LOGIN = 0;
	/**
	 * An HMAC digest with an MD5 cryptographic hash function respesented in
	 * base64
	 */
	public static final int AUTH_CRAM_MD5 = 1;
	/**
	 * XOAuth2 authentication
	 */
	public static final int AUTH_OAUTH2 = 2;

	/** STORE args * */
	/**
	 * Mode for STORE of replace
	 */
	public static final int FLAG_MODE_REPLACE = 0;
	/**
	 * Mode for STORE of add
	 */
	public static final int FLAG_MODE_ADD = 1;
	/**
	 * Mode for STORE of delete
	 */
	public static final int FLAG_MODE_DELETE = 2;
	private static final String[] FLAG_MODES = { "FLAGS", "+FLAGS", "-FLAGS" };
	/**
	 * Flag for STORE of Seen
	 */
	public static final int FLAG_SEEN = 0;
	/**
	 * Flag for STORE of Answered
	 */
	public static final int FLAG_ANSWERED = 1;
	/**
	 * Flag for STORE of Flagged
	 */
	public static final int FLAG_FLAGGED = 2;
	/**
	 * Flag for STORE of Deleted
	 */
	public static final int FLAG_DELETED = 3;
	/**
	 * Flag for STORE of Draft
	 */
	public static final int FLAG_DRAFT = 4;
	/**
	 * Flag for STORE of Recent
	 */
	public static final int FLAG_RECENT = 5;

	protected transient BufferedInputStream _input;
	protected transient BufferedOutputStream _output;
	private transient ConcurrentLinkedQueue<ImapListener> _imapListeners = new ConcurrentLinkedQueue<ImapListener>();
	protected String _currentMailbox = "";
	protected String _hostname = "";
	private String _password = "";
	private String _username = "";
	protected int _authMode = Imap.AUTH_LOGIN;
	protected boolean isAuthCommandSendingWithOneLine = true;
	protected int _connectTimeout = 30000;
	protected int _port = 143;
	protected int _readTimeout = 30000;
	protected String _proxyHostname = null;
	protected int _proxyPort = DEFAULT_PROXY_PORT;
	protected String _proxyUsername = null;
	protected String _proxyPassword = null;
	protected String _proxyType = DEFAULT_PROXY_TYPE;
	private transient PrintStream _debugStream = System.out;
	private transient Socket _socket;
	private boolean _delete;
	private boolean _debug = false;
	private int _commandCount = 0;

	/**
	 * Creates a Imap instance and sets the hostname.
	 * 
	 * @param hostname
	 *            The hostname of the IMAP server to connect to.
	 * @param username
	 *            The mailbox username.
	 * @param password
	 *            The mailbox password.
	 */
	public Imap(String hostname, String username,
			String password) {
		this._hostname = hostname;
		this._username = username;
		setPassword(password);
	}

	/**
	 * Sets the authentication modes to use for when logging in.
	 * 
	 * @param mode
	 *            One of the following three modes:
	 *            <ul>
	 *            <li>{@link #AUTH_LOGIN}: Traditional user id and password
	 *            authentication
	 *            <li>{@link #AUTH_CRAM_MD5}: An HMAC digest with an MD5
	 *            cryptographic hash function respesented in base64
	 *            <li>{@link #AUTH_OAUTH2}: XOAuth2 authentication
	 *            </ul>
	 *            If an invalid mode is given, the mode is set to
	 *            {@link #AUTH_LOGIN}.
	 */
	public void setAuthMode(int mode) {
		switch (mode) {
		case AUTH_CRAM_MD5:
		case AUTH_LOGIN:
		case AUTH_OAUTH2:
			_authMode = mode;
			break;
		default:
			_authMode = AUTH_LOGIN;
		}
	}

	/**
	 * Returns the current authentication mode
	 */
	public int getAuthMode() {
		return _authMode;
	}
	
	/**
	 * Sets whether the authentication command is sent in one line. The
	 * value defaults to true.
	 * 
	 * @param isOneLine set command sending mode.
	 */
	public void setAuthCommentSendingMode(boolean isOneLine) {
		this.isAuthCommandSendingWithOneLine = isOneLine;
	}
	
	/**
	 * Returns the current authentication command sending mode
	 */
	public boolean isAuthCommandSendingWithOneLine() {
		return this.isAuthCommandSendingWithOneLine;
	}

	/**
	 * Sets the timeout (in milliseconds) to use for opening Imap socket
	 * connections. Connect timeout defaults to 30 seconds.
	 * 
	 * @param timeout
	 *            The timeout in milliseconds to use for opening Imap socket
	 *            connections.
	 */
	public void setConnectTimeout(int timeout) {
		_connectTimeout = timeout;
	}

	/**
	 * Returns the timeout (in milliseconds) used for opening a Imap socket
	 * connection. Connect timeout defaults to 30 seconds.
	 * 
	 * @return The timeout (in milliseconds) used for opening a Imap socket
	 *         connection.
	 */
	public int getConnectTimeout() {
		return _connectTimeout;
	}

	/**
	 * Returns true if the client is connected to an IMAP server.
	 * 
	 * @return True if the client is connected to an IMAP server, otherwise
	 *         false.
	 */
	public boolean isConnected() {
		return _input != null;
	}

	/**
	 * Enables/disables trace mode.
	 * 
	 * @param debug
	 *            The flag to turn debugging on/off.
	 */
	public void setDebug(boolean debug) {
		_debug = debug;
	}

	/**
	 * Returns true if trace mode is enabled.
	 * 
	 * @return True if trace mode is enabled.
	 */
	public boolean isDebug() {
		return _debug;
	}

	/**
	 * Sets the <code>PrintStream</code> to use for the debug output. Defaults
	 * to System.out.
	 * 
	 * @param debugStream
	 *            The <code>PrintStream</code> to use for debug output.
	 */
	public void setDebugStream(PrintStream debugStream) {
		_debugStream = debugStream;
	}

	/**
	 * Returns the <code>PrintStream</code> used for debug output. Default to
	 * System.out.
	 * 
	 * @return Returns the <code>PrintStream</code> used for debug output.
	 *         Default to System.out.
	 */
	public PrintStream getDebugStream() {
		return _debugStream;
	}

	/**
	 * If enabled, all retrieved messages will be marked for deletion.
	 * 
	 * @param delete
	 *            The flag to mark retrieved messages for deletion.
	 */
	public void setDelete(boolean delete) {
		_delete = delete;
	}

	/**
	 * If enabled, all retrieved messages will be marked for deletion.
	 * 
	 * @return If enabled, all retrieved messages will be marked for deletion.
	 */
	public boolean isDelete() {
		return _delete;
	}

	/**
	 * Sets the hostname of the IMAP server to use for connecting.
	 * 
	 * @param hostname
	 *            The hostname of the IMAP server to use for connecting.
	 */
	public void setHostname(String hostname) {
		this._hostname = hostname;
	}

	/**
	 * Returns the hostname of the IMAP server to use for connecting.
	 * 
	 * @return The hostname of the IMAP server to use for connecting.
	 */
	public String getHostname() {
		return _hostname;
	}

	/**
	 * Sets the mailbox password.
	 * 
	 * @param password
	 *            the mail password.
	 */
	public void setPassword(String password) {
		this._password = password;
	}

	/**
	 * Sets the port to use for connecting to the IMAP server. Default port is
	 * 143.
	 * 
	 * @param port
	 *            The port to use for connecting to the IMAP server.
	 */
	public void setPort(int port) {
		_port = port;
	}

	/**
	 * Returns the port to use for connecting to the IMAP server. Default port
	 * is 143.
	 * 
	 * @return The port to use for connecting to the IMAP server.
	 */
	public int getPort() {
		return _port;
	}

	/**
	 * Sets the read timeout (in milliseconds) for a Imap socket connection.
	 * A value of zero or less leaves the socket's read timeout unchanged.
	 * Read timeout defaults to 30 seconds.
	 * 
	 * @param timeout
	 *            The timeout in milliseconds to use for a Imap socket
	 *            connection.
	 */
	public void setReadTimeout(int timeout) {
		_readTimeout = timeout;
	}

	/**
	 * Returns the read timeout (in milliseconds) used for a Imap socket
	 * connection. Read timeout defaults to 30 seconds.
	 * 
	 * @return The read timeout (in milliseconds) used for a Imap socket
	 *         connection.
	 */
	public int getReadTimeout() {
		return _readTimeout;
	}

	/**
	 * Sets the mailbox user name.
	 * 
	 * @param username
	 *            The mailbox user name.
	 */
	public void setUsername(String username) {
		this._username = username;
	}

	/**
	 * Returns the mailbox user name.
	 * 
	 * @return The mailbox user name.
	 */
	public String getUsername() {
		return _username;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		_imapListeners = new ConcurrentLinkedQueue<ImapListener>();
	}

	/**
	 * Adds a ImapListener to the client's list of listeners.
	 * 
	 * @param listener
	 *            The ImapListener to add to the client's list of listeners.
	 */
	public void addImapListener(ImapListener listener) {
		_imapListeners.add(listener);
	}

	/**
	 * Sets the proxy authentication properties for connecting to a secure proxy
	 * server.
	 * 
	 * @param proxyUsername
	 *            A proxy authentication user name.
	 * @param proxyPassword
	 *            A proxy authentication password.
	 */
	public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
		_proxyUsername = proxyUsername;
		_proxyPassword = proxyPassword;
	}

	/**
	 * Sets the proxy host settings for tunneling through a proxy server.
	 * Defaults to <code>null</code>.
	 * 
	 * @param proxyHostname
	 *            The proxy server hostname to use for tunneling.
	 * @param proxyPort
	 *            The proxy server port to use for tunneling.
	 */
	public void setProxyHost(String proxyHostname, int proxyPort) {
		_proxyHostname = proxyHostname;
		_proxyPort = proxyPort;
	}

	/**
	 * Sets the proxy type to use for tunneling. Defaults to
	 * <code>SOCKS5</code>.
	 * 
	 * @param proxyType
	 *            The proxy type to use for tunneling.
	 */
	public void setProxyType(String proxyType) {
		_proxyType = proxyType;
	}

	public void clearProxySettings() {
		setProxyAuthentication(null, null);
		setProxyHost(null, DEFAULT_PROXY_PORT);
		setProxyType(DEFAULT_PROXY_TYPE);
	}

	/**
	 * Returns a list of all available mailboxes on the mailbox server.
	 * 
	 * @return list of all available mailboxes on the mailbox server.
	 */
	public List<String> listMailboxes() throws ImapException {
		return listMailboxes(null, null);
	}

	/**
	 * Returns a list of available mailboxes according the <code>mailbox</code>
	 * name on the mail server.
	 * 
	 * @param mailbox
	 *            The mailbox name to get available mailboxes from the mail
	 *            server.
	 * @param filter
	 *            The search filter. '*' is a wildcard for any depth of path.
	 *            '%' is a wildcard for any part of a path.
	 * 
	 * @return A list of available mailboxes according the <code>mailbox</code>
	 *         name.
	 */
	public List<String> listMailboxes(String mailbox, String filter)
			throws ImapException {
		List<String> mailboxes = new ArrayList<String>();

		if (mailbox == null || mailbox.length() == 0) {
			mailbox = "\"\"";
		}
		if (filter == null || filter.length() == 0) {
			filter = "*";
		}

		String response = issueCommand("LIST " + mailbox + " " + filter);
		StringTokenizer st = new StringTokenizer(response, CRLF);
		while (st.hasMoreElements()) {
			String box = st.nextToken();
			if (box.endsWith("\"")) {
				char[] values = box.toCharArray();
				int index = -1;
				// find last starting " position
				for (int i = values.length - 2; i > 0; i--) {
					if (values[i] == '"') {
						index = i;
						break;
					}
				}

				box = box.substring(index + 1, box.length() - 1);
			} else {
				int last = box.lastIndexOf(" ");
				box = box.substring(last).trim();
			}

			if (box.startsWith("\"") && box.endsWith("\"")) {
				box = box.substring(1, box.lastIndexOf("\""));
			}

			mailboxes.add(box);
		}

		return mailboxes;
	}

	/**
	 * Returns message according to its <code>index</code> on the mailbox
	 * server. It uses "RFC822" parameter which receives whole message (header
	 * and body).
	 * 
	 * @param index
	 *            The index of the message to return.
	 * 
	 * @return Message according to its <code>index</code> on the mailbox
	 *         server.
	 * 
	 * @see #getMessageHeaders(int)
	 */
	public EmailMessage getMessage(int index) throws ImapException {
		synchronized (this) {
			return getMessage(index, "RFC822", true, true);
		}
	}

	/**
	 * Returns the number of messages on the mailbox server.
	 * 
	 * @return The number of messages on the mailbox server.
	 */
	public int getMessageCount() throws ImapException {
		int messageCount = -1;
		String command = "STATUS";
		String args = quote(_currentMailbox) + " (MESSAGES)";

		synchronized (this) {
			String buffer = issueCommand(command + " " + args);

			String answer = getAnswer(command, buffer);
			if (answer != null) {
				int space = answer.indexOf(' ');
				messageCount = Integer.parseInt(answer.substring(space + 1));
			}

			return messageCount;
		}
	}

	public MimeHeader getMessageHeader(int index, String name)
			throws ImapException {
		MimeHeader header = null;

		if (name == null) {
			throw new ImapException("Invalid header name.");
		}
		
		name = name.toLowerCase();

		List<MimeHeader> e = this.getMessageHeaders(index);

		Iterator<MimeHeader> headerIter = e.iterator();
		MimeHeader tmp = null;
		while (headerIter.hasNext()) {
			tmp = headerIter.next();
			if (tmp.getName().toLowerCase().equals(name)) {
				header = tmp;
				break;
			}
		}

		return header;
	}

	/**
	 * Returns headers of a message according to its <code>index</code> on the
	 * mailbox server.
	 * 
	 * @param index
	 *            The index of the message which headers to be returned.
	 * 
	 * @return Headers of a message according to its <code>index</code> on the
	 *         mailbox server.
	 * 
	 * @see #getMessage(int)
	 */
	public List<MimeHeader> getMessageHeaders(int index) throws ImapException {
		synchronized (this) {
			EmailMessage message = getMessage(index, "RFC822.HEADER", false,
					false);

			return message.getHeaders();
		}
	}

	private EmailMessage getMessage(int index, String type, boolean fireProgress,
			boolean deleteIfSet) throws ImapException {
		EmailMessage message = null;
		String response = null;
		String tag = "A" + _commandCount++;
		String command = tag + " FETCH " + index + " (" + type + ")";

		try {
			if (!isConnected()) {
				throw new ImapException("not connected to IMAP server");
			}

			_output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
			_output.flush();
			fireImapCommand(command);
			debug("C: " + command);

			response = readLine(_input);
			debug("S: " + response);

			if (response.startsWith(tag + " BAD ")
					|| response.startsWith(tag + " NO ")) {
				throw new ImapException(response);
			}

			// response is something like: "* INDEX FETCH (TYPE {size}".
			while (!response.startsWith("* " + index + " FETCH")) {
				response = readLine(_input);
				debug("S: " + response);
				if (response.length() == 0) {
					throw new IOException("Connection closed by server");
				}
				if (response.startsWith(tag + " ")) {
					throw new ImapException(response);
				}
			}

			int left = response.indexOf('{');
			int right = response.indexOf('}', left);
			int totalBytes = Integer.parseInt(response.substring(left + 1,
					right));

			int read;
			int totalread;
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream msg = new ByteArrayOutputStream();
			totalread = 0;
			while (totalread < totalBytes) {
				int toberead = Math.min(buffer.length, totalBytes - totalread);
				read = _input.read(buffer, 0, toberead);
				if (read < 0) {
					throw new EOFException("Connection closed after " + totalread
							+ " of " + totalBytes + " message bytes");
				}

				msg.write(buffer, 0, read);
				totalread += read;
				if (fireProgress && totalread > 0) {
					fireImapMessageProgress(index, totalread, totalBytes);
				}
			}

			if (fireProgress) {
				fireImapMessageProgress(index, totalBytes, totalBytes);
			}

			message = new EmailMessage(msg.toByteArray());
			if (fireProgress) {
				fireImapMessageRetrieved(message);
			}

			do {
				response = readLine(_input);
				if (response.length() == 0) {
					throw new IOException("Connection closed by server");
				}
				if (response.startsWith(tag + " BAD ") || response.startsWith(tag + " NO ")) {
					throw new ImapException(response);
				}
			} while (!response.startsWith(tag + " OK"));
			debug("S: " + response);
			fireImapResponse(response);

			if (_delete && deleteIfSet) {
				deleteMessage(index);
			}

			return message;
		} catch (Exception e) {
			throw new ImapException(e.getMessage(), e);
		}
	}

	/**
	 * Returns message IDs according to <code>expression</code> which is
	 * specified for "SEARCH".
	 * 
	 * @param expression
	 *            An expression which is used for search values.
	 * 
	 * @return Message IDs according to <code>expression</code> which is
	 *         specified for "SEARCH".
	 */
	public int[] getMessageID(String expression) throws ImapException {
		int[] ids = null;
		List<Integer> messages = new ArrayList<Integer>();
		synchronized (this) {
			String response = issueCommand("SEARCH " + expression);
			int startIndex = response.indexOf("SEARCH");
			int endIndex = response.indexOf(CRLF, startIndex);
			StringTokenizer str = new StringTokenizer(response.substring(
					startIndex, endIndex));

			str.nextToken();
			while (str.hasMoreTokens()) {
				Integer tmp = Integer.valueOf(str.nextToken());
				messages.add(tmp);
			}

			if (messages.size() != 0) {
				ids = new int[messages.size()];
			}

			for (int i = 0; i < messages.size(); i++) {
				Integer tmp = messages.get(i);
				ids[i] = tmp.intValue();
			}

			return ids;
		}
	}

	/**
	 * Returns a list of messages according to <code>ids</code> which are
	 * specified on the mailbox server.
	 * 
	 * @param ids
	 *            Message IDs which can be retrieved from mail server.
	 * 
	 * @return A list of messages according to <code>ids</code> which are
	 *         specified on the mailbox server.
	 * 
	 * @see #getMessageID(String)
	 */
	public List<EmailMessage> getMessages(int[] ids) throws ImapException {
		List<EmailMessage> messages = new ArrayList<EmailMessage>();
		EmailMessage message = null;

		synchronized (this) {
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					message = getMessage(ids[i]);
					messages.add(message);
				}
			}

			return messages;
		}
	}

	/**
	 * Returns a list of messages according to the <code>expression</code> which
	 * is used to search mail server by using 'SEARCH' command.
	 * 
	 * @param expression
	 *            An expression which is used to search mail server.
	 * 
	 * @return A list of messages according to the <code>expression</code> which
	 *         is used to search mail server by using 'SEARCH' command.
	 * 
	 * @see #getMessageID(String)
	 */
	public List<EmailMessage> getMessages(String expression) throws ImapException {
		return getMessages(getMessageID(expression));
	}

	/**
	 * Returns all messages on the mailbox server.
	 * 
	 * @return All messages on the mailbox server.
	 */
	public List<EmailMessage> getMessages() throws ImapException {
		List<EmailMessage> messages = new ArrayList<EmailMessage>();
		EmailMessage message = null;

		synchronized (this) {
			int count = getMessageCount();
			for (int i = 1; i <= count; i++) {
				message = getMessage(i);
				messages.add(message);
			}
			return messages;
		}
	}

	/**
	 * Returns new message IDs on the mailbox server.
	 * 
	 * @return New message IDs on the mailbox server.
	 */
	public int[] getNewMessageID() throws ImapException {
		return getMessageID("UNSEEN");
	}

	/**
	 * Returns new messages on the mailbox server.
	 * 
	 * @return New messages on the mailbox server.
	 * 
	 * @see #getMessages()
	 */
	public List<EmailMessage> getNewMessages() throws ImapException {
		return getMessages(getNewMessageID());
	}

	/**
	 * Gets the unique id for the specified message from message's order in a
	 * mailbox.
	 * 
	 * @param msgId
	 *            Message id.
	 * 
	 * @return Message's unique id.
	 */
	public int getUid(int msgId) throws ImapException {
		try {
			String command = "UID SEARCH " + msgId;
			String response = issueCommand(command);

			StringTokenizer st = new StringTokenizer(response);

			// skip the first two tokens.
			st.nextToken(); // *
			st.nextToken(); // SEARCH

			return Integer.parseInt(st.nextToken());
		} catch (Exception e) {
			throw new ImapException(e.getMessage(), e);
		}
	}

	/**
	 * Gets the unique ids for messages from message's order in a mailbox.
	 * 
	 * @param startMsgId
	 *            Start message id.
	 * @param endMsgId
	 *            End message id.
	 * 
	 * @return An array of unique ids.
	 */
	public int[] getUid(int startMsgId, int endMsgId) throws ImapException {
		try {
			String command = "UID SEARCH " + startMsgId + ":" + endMsgId;
			String response = issueCommand(command);

			StringTokenizer st = new StringTokenizer(response);
			List<Integer> ids = new ArrayList<Integer>();

			st.nextToken(); // *
			st.nextToken(); // SEARCH

			while (st.hasMoreElements()) {
				Integer value = Integer.valueOf(st.nextToken());
				ids.add(value);
			}

			int[] values = new int[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				Integer val = ids.get(i);
				values[i] = val.intValue();
			}

			return values;
		} catch (Exception e) {
			throw new ImapException(e.getMessage(), e);
		}
	}

	/**
	 * Appends a list of messages to mailbox on the mailbox server.
	 * 
	 * @param mailbox
	 *            A name of mailbox where messages will be saved.
	 * @param messages
	 *            A list of messages which will be saved.
	 */
	public void append(String mailbox, List<EmailMessage> messages)
			throws ImapException {
		synchronized (this) {
			for (EmailMessage msg : messages) {
				append(mailbox, msg);
			}
		}
	}

	/**
	 * Appends a message to mailbox on the mailbox server.
	 * 
	 * @param mailbox
	 *            A name of mailbox where message will be saved.
	 * @param message
	 *            A EmailMessage for save operation.
	 */
	public void append(String mailbox, EmailMessage message) throws ImapException {
		String tag = "A" + _commandCount++;
		StringBuilder responseBuffer = new StringBuilder();
		byte[] data = null;

		mailbox = quote(mailbox);

		try {
			data = message.getMessage();
			String command = tag + " APPEND " + mailbox + " {" + data.length
					+ "}";

			_output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
			_output.flush();
			debug("C: " + command);
			fireImapCommand(command);

			String response = readLine(_input);
			responseBuffer.append(response + CRLF);

			if (response.startsWith(tag + " BAD ")
					|| response.startsWith(tag + " NO ")) {
				throw new ImapException(response);
			}

			debug("S: " + response);

			_output.write(data);
			_output.write(CRLF.getBytes(StandardCharsets.US_ASCII));
			_output.flush();

			response = readLine(_input);
			responseBuffer.append(response + CRLF);

			if (response.startsWith(tag + " BAD ")
					|| response.startsWith(tag + " NO ")) {
				throw new ImapException(response);
			}

			debug("S: " + response);
			fireImapResponse(responseBuffer.toString());
		} catch (Exception me) {
			throw new ImapException(me.getMessage(), me);
		}
	}

	/**
	 * Connects to the IMAP server. To do any Imap action, connect method
	 * should be used first. To stop a Imap action, disconnect method must
	 * be used.
	 */
	public Imap connect() throws ImapException {
		String banner = null;

		synchronized (this) {
			if (isConnected())
				throw new ImapException("Already connected to host " + _hostname + ":" + _port);

			try {
				if (_proxyHostname == null) {
					_socket = TimedSocket.getSocket(_hostname, _port,
							_connectTimeout);
				} else {
					_socket = TimedSocket.getSocket(_hostname, _port, _connectTimeout,
							_proxyHostname, _proxyPort, _proxyUsername,
							_proxyPassword, _proxyType);
				}

				if (_readTimeout > 0) {
					_socket.setSoTimeout(_readTimeout);
				}

				_input = new BufferedInputStream(_socket.getInputStream());
				_output = new BufferedOutputStream(_socket.getOutputStream());

				fireImapConnected(_hostname);
			} catch (UnknownHostException e) {
				throw new ImapException("Unknown IMAP server: " + _hostname, e);
			} catch (IOException e) {
				throw new ImapException(e.toString(), e);
			}

			try {
				banner = readLine(_input);
				debug("S: " + banner);
				if (_authMode == AUTH_CRAM_MD5)
					loginCRAMMD5();
				else if (_authMode == AUTH_OAUTH2)
					loginOAuth();
				else
					loginPASS();

				issueCommand("SELECT INBOX");
				_currentMailbox = "INBOX";
			} catch (IOException | ImapException e) {
				try {
					_socket.close();
				} catch (IOException e1) {
				}

				_input = null;
				_output = null;
				_socket = null;
				throw e instanceof ImapException ? (ImapException) e : new ImapException(e.getMessage(), e);
			}
		}

		return this;
	}

	/**
	 * Creates a new mailbox on the mailbox server.
	 * 
	 * @param mailbox
	 *            The mailbox name to create.
	 */
	public void createMailbox(String mailbox) throws ImapException {
		issueCommand("CREATE " + quote(mailbox));
	}

	/**
	 * Deletes a mailbox on the mailbox server.
	 * 
	 * @param mailbox
	 *            The name of the mailbox to delete.
	 */
	public void deleteMailbox(String mailbox) throws ImapException {
		issueCommand("DELETE " + quote(mailbox));
	}

	/**
	 * On the Imap protocol, there is no way to immediately delete message(s)
	 * at the mailbox server. This operation marks message(s) for delete
	 * operation. The messages marked for delete operation can be deleted by
	 * using expunge() method.
	 * 
	 * @param index
	 *            INDEX of message which will be marked for delete operation.
	 * 
	 * @see #deleteMessages(int, int)
	 */
	public void deleteMessage(int index) throws ImapException {
		store(index, FLAG_MODE_ADD, FLAG_DELETED);
	}

	/**
	 * On the Imap protocol, there is no way to immediately delete Message(s)
	 * at the mailbox server. This operation marks message(s) for delete
	 * operation. The messages marked for delete operation can be deleted by
	 * using expunge() method.
	 * 
	 * @param startIndex
	 *            Start INDEX of message(s).
	 * @param endIndex
	 *            End INDEX of message(s).
	 * 
	 * @see #deleteMessage(int)
	 */
	public void deleteMessages(int startIndex, int endIndex) throws ImapException {
		store(startIndex, endIndex, FLAG_MODE_ADD, FLAG_DELETED);
	}

	/**
	 * Disconnects from the IMAP server.
	 */
	public void disconnect() throws ImapException {
		if (!isConnected()) {
			return;
		}

		try {
			issueCommand("CLOSE");
			issueCommand("LOGOUT");
			_socket.close();
		} catch (IOException e) {
			// do nothing.
		} finally {
			_input = null;
			_output = null;
			_socket = null;

			fireImapDisconnected(_hostname);
		}
	}
	
	@Override
	public void close() throws Exception {
		disconnect();
	}

	/**
	 * Deletes message(s) which is marked for delete operation on the mailbox
	 * server. The messages are deleted immediately from the mailbox server.
	 * 
	 * @see #deleteMessage(int)
	 */
	public void expunge() throws ImapException {
		issueCommand("EXPUNGE");
	}

	/**
	 * Issues a Imap command to the mailbox server. The command is not handled
	 * by the class. Using this method is risky, please make sure that you know
	 * how Imap works.
	 * 
	 * @param command
	 *            The Imap command to send.
	 */
	protected String issueCommand(String command) throws ImapException {
		StringBuilder buffer = new StringBuilder();
		String response = null;
		String error = null;
		String tag = String.format("A%03d", ++_commandCount);

		command = tag + ' ' + command;

		synchronized (this) {
			if (!isConnected()) {
				throw new ImapException("not connected to IMAP server");
			}

			try {
				_output.write((command + CRLF)
						.getBytes(StandardCharsets.US_ASCII));
				_output.flush();
			} catch (IOException ioe) {
				throw new ImapException(ioe.getMessage(), ioe);
			}

			fireImapCommand(command);
			debug("C: " + command);

			try {
				response = readLine(_input);

				if (response.startsWith(tag + " BAD ")
						|| response.startsWith(tag + " NO ")) {
					error = response;
				}

				if (!response.startsWith(tag + " OK")) {
					buffer.append(response);
					buffer.append(CRLF);
				}
				debug("S: " + response);
			} catch (IOException ioe) {
				throw new ImapException(ioe.getMessage(), ioe);
			}

			if (error != null) {
				throw new ImapException(error);
			}

			while (!response.startsWith(tag + " OK")
					&& !response.trim().equals("")) {
				try {
					response = readLine(_input);
					debug("S: " + response);

					if (response.startsWith(tag + " BAD ")
							|| response.startsWith(tag + " NO ")) {
						throw new ImapException(response);
					}

					if (!response.startsWith(tag + " OK")) {
						buffer.append(response);
						buffer.append(CRLF);
					}
				} catch (IOException e) {
					throw new ImapException("IO error occured while communicating with server.\n" + e.toString());
				}
			}

			fireImapResponse(buffer.toString());

			return buffer.toString();
		}
	}

	/**
	 * Removes a ImapListener from the client's list of listeners.
	 * 
	 * @param listener
	 *            The ImapListener to remove from the client's list of
	 *            listeners.
	 */
	public void removeImapListener(ImapListener listener) {
		_imapListeners.remove(listener);
	}

	/**
	 * Renames a mailbox on the mailbox server.
	 * 
	 * @param mailbox
	 *            The mailbox name for rename operation.
	 * @param newMailbox
	 *            The new mailbox name for its new name.
	 */
	public void renameMailbox(String mailbox, String newMailbox)
			throws ImapException {
		issueCommand("RENAME " + quote(mailbox) + ' ' + quote(newMailbox));
	}

	/**
	 * Selects a mailbox according to <code>mailbox</code> value on the
	 * mailbox server. INBOX is selected by the default on connect. If a
	 * mailbox is selected on the mailbox server, other operations like getting
	 * messages can be applied on the mailbox.
	 * 
	 * @param mailbox
	 *            The mailbox name which will be selected on the mailbox server.
	 */
	public void selectMailbox(String mailbox) throws ImapException {
		synchronized (this) {
			issueCommand("SELECT " + quote(mailbox));
			_currentMailbox = mailbox;
		}
	}

	/**
	 * Sets a value of message's flag on the mailbox server.
	 * 
	 * @param message
	 *            The message which will have the flag value after operation.
	 * @param mode
	 *            The mode of store flag operation.
	 * 
	 * @param flag
	 *            The flag which will set a value on the mailbox server.
	 * 
	 * @see #store(int, int, int, int)
	 */
	public void store(int message, int mode, int flag) throws ImapException {
		store(message, message, mode, flag);
	}

	/**
	 * Sets a value of message's flag between <code>startMessage</code> and
	 * <code>endMessage</code> on the mailbox server.
	 * 
	 * @param startMessage
	 *            The start index of messages which will have the flag value
	 *            after operation.
	 * 
	 * @param endMessage
	 *            The end index of messages which will have the flag value after
	 *            operation. The end index of messages can be equal to the start
	 *            index of messages.
	 * 
	 * @param mode
	 *            The mode of store flag operation.
	 * 
	 * @param flag
	 *            The flag which will set a value on the mailbox server.
	 * 
	 * @see #store(int, int, int)
	 */
	public void store(int startMessage, int endMessage, int mode, int flag)
			throws ImapException {
		StringBuilder command = new StringBuilder();

		if (startMessage > endMessage) {
			throw new ImapException(
					"Start message index larger than end message index in STORE.");
		}

		if (startMessage == endMessage) {
			command.append("STORE " + startMessage);
		} else {
			command.append("STORE " + startMessage + ":" + endMessage);
		}

		try {
			command.append(' ' + FLAG_MODES[mode]);
		} catch (ArrayIndexOutOfBoundsException ae) {
			throw new ImapException("Invalid mode " + mode + " in STORE.");
		}

		try {
			command.append(" (" + FLAGS[flag] + ")");
		} catch (ArrayIndexOutOfBoundsException ae) {
			throw new ImapException("Invalid flag " + flag + " in STORE.");
		}

		issueCommand(command.toString());
	}

	protected void debug(String s) {
		if (_debug) {
			if (s.indexOf("LOGIN") != -1 && s.startsWith("C:")) {
				// hide the password of a LOGIN command
				StringTokenizer st = new StringTokenizer(s);

				if (st.countTokens() == 5) {
					String token1 = st.nextToken();
					String token2 = st.nextToken();
					String token3 = st.nextToken();
					String token4 = st.nextToken();
					_debugStream.println(token1 + ' ' + token2 + ' ' + token3
							+ ' ' + token4 + ' ' + "******");
				} else {
					_debugStream.println(s.substring(0, s.indexOf("LOGIN") + 5) + " ******");
				}
			} else {
				_debugStream.println(s);
			}
		}
	}

	protected void fireImapCommand(String command) {
		Iterator<ImapListener> iter = _imapListeners.iterator();
		while (iter.hasNext()) {
			iter.next().commandSent(command);
		}
	}

	protected void fireImapConnected(String hostname) {
		Iterator<ImapListener> iter = _imapListeners.iterator();
		while (iter.hasNext()) {
			iter.next().connected(hostname);
		}
	}

	protected void fireImapDisconnected(String hostname) {
		Iterator<ImapListener> iter = _imapListeners.iterator();
		while (iter.hasNext()) {
			iter.next().disconnected(hostname);
		}
	}

	protected void fireImapMessageProgress(int msg, long bytes, long totalBytes) {
		Iterator<ImapListener> iter = _imapListeners.iterator();
		while (iter.hasNext()) {
			iter.next().progress(msg, bytes, totalBytes);
		}
	}

	protected void fireImapMessageRetrieved(EmailMessage message) {
		Iterator<ImapListener> iter = _imapListeners.iterator();
		while (iter.hasNext()) {
			iter.next().messageRetrieved(message);
		}
	}

	protected void fireImapResponse(String response) {
		Iterator<ImapListener> iter = _imapListeners.iterator();
		while (iter.hasNext()) {
			iter.next().responseReceived(response);
		}
	}

	/**
	 * Logs in to the Imap server by using AUTHENTICATE CRAM-MD5 mode. The
	 * server challenge is signed with HMAC-MD5 keyed by the password.
	 */
	protected void loginCRAMMD5() throws ImapException {
		StringBuilder buffer = new StringBuilder();
		String response = null;
		String error = null;
		String tag = "A" + _commandCount++;
		String command = tag + " AUTHENTICATE CRAM-MD5";

		synchronized (this) {
			if (!isConnected()) {
				throw new ImapException("not connected to IMAP server");
			}

			try {
				_output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
				_output.flush();
			} catch (IOException ioe) {
				throw new ImapException(ioe.getMessage(), ioe);
			}

			fireImapCommand(command);
			debug("C: " + command);

			try {
				response = readLine(_input);
				if (response.startsWith(tag + " BAD ")
						|| response.startsWith(tag + " NO "))
					error = response;
				debug("S: " + response);
				StringTokenizer tokenizer = new StringTokenizer(response);
				tokenizer.nextToken();

				String value = tokenizer.nextToken();
				byte[] data = com.pelvonia.asteria.util.mime.Encoder.decode(value.getBytes(),
						"base64");
				SecretKeySpec keyspec = new SecretKeySpec(DataCodec.castToBytes(_password.toCharArray()),
						"HmacMd5");
				Mac mac = Mac.getInstance("HmacMd5");
				mac.init(keyspec);
				byte[] macResult = mac.doFinal(data);

				String combined = _username + ' '
						+ Hex.encodeHexString(macResult);
				byte[] results = com.pelvonia.asteria.util.mime.Encoder.encode(
						combined.getBytes(StandardCharsets.US_ASCII), "base64");
				String resultsResponse = new String(results);
				debug("C: " + resultsResponse);

				_output.write((resultsResponse + CRLF)
						.getBytes(StandardCharsets.US_ASCII));
				_output.flush();

				response = readLine(_input);
				debug(response);

				if (response.startsWith(tag + " BAD ") || response.startsWith(tag + " NO ")) {
					error = response;
				}
			} catch (IOException | GeneralSecurityException ioe) {
				throw new ImapException("I/O error occured", ioe);
			}

			if (error != null) {
				throw new ImapException(error);
			}

			while (!response.startsWith(tag + " OK")) {
				try {
					response = readLine(_input);
					debug("S: " + response);

					buffer.append(response);
					buffer.append(CRLF);
				} catch (IOException e) {
					throw new ImapException("IO error occured while communicating with server.\n" + e.toString());
				}
			}

			fireImapResponse(buffer.toString());
		}
	}

	/**
	 * Logs in to the Imap server by using traditional (user and password)
	 * mode.
	 */
	protected void loginPASS() throws ImapException {
		issueCommand("LOGIN " + quoteString(_username) + ' ' + quoteString(_password));
	}
	
	/**
	 * Logs in to the Imap server by using OAuth mode.
	 */
	protected void loginOAuth() throws ImapException {
		StringBuilder buffer = new StringBuilder();
		String response = null;
		String error = null;
		String saslToken = OAuth2Util.formatSaslXoauth2(_username, _password);
		
        String tag = "A" + _commandCount++;
        String command = tag + " AUTHENTICATE XOAUTH2 " + saslToken;

        synchronized(this) {
            if (!isConnected()) {
                throw new ImapException("not connected to IMAP server");
            }

            try {
                _output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
                _output.flush();
            }
            catch (IOException ioe) {
                throw new ImapException(ioe.getMessage(), ioe);
            }

            fireImapCommand(command);
            // the SASL token carries the access token, so it is masked
            debug("C: " + tag + " AUTHENTICATE XOAUTH2 ******");

            try {
                response = readLine(_input);
                if( response.startsWith( tag + " BAD ")
                 || response.startsWith( tag + " NO ")) {
                    error = response;
                }
                debug("S: " + response);
            }
            catch (IOException ioe) {
                throw new ImapException("I/O error occured", ioe);
            }

            if(error != null) {
                throw new ImapException(error);
            }

            while(!response.startsWith(tag + " OK")) {
                try {
                    // a rejected token comes as a continuation, which the client answers with an empty line
                    if (response.startsWith("+")) {
                        _output.write(CRLF.getBytes(StandardCharsets.US_ASCII));
                        _output.flush();
                    }
                    response = readLine(_input);
                    debug("S: " + response);
                    if (response.length() == 0) {
                        throw new IOException("Connection closed by server");
                    }
                    if (response.startsWith(tag + " BAD ") || response.startsWith(tag + " NO ")) {
                        throw new ImapException(response);
                    }
                    buffer.append(response);
                    buffer.append(CRLF);
                }
                catch(IOException e) {
                    throw new ImapException("IO error occured while communicating with server.\n" + e.toString());
                }
            }
            fireImapResponse(buffer.toString());
        }
	}

	protected static String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int b = 0;

		while ((b = input.read()) != LF && b != -1) {
			if (b != CR) {
				bout.write((byte) b);
			}
		}

		return bout.toString();
	}

	private static String getAnswer(String command, String buffer) {
		String answer = null;
		int p;
		int q;

		if (buffer.indexOf(command) != -1) {
			p = buffer.indexOf('(');
			q = buffer.indexOf(')', p + 1);

			if (p != -1 && q > p) {
				answer = buffer.substring(p + 1, q);
			}
		}

		return answer;
	}

	private static String quoteString(String val) {
		String s = (val == null) ? "" : val;
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static String quote(String val) {
		if (val.indexOf(" ") != -1) {
			return '"' + val + '"';
		}
		return val;
	}
}

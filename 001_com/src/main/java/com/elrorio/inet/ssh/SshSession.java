package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * <code>SshSession</code> provides access to an interactive SSH session.
 *
 * <p>An <code>SshSession</code> supports synchronous interfaces (via methods that do not return until the
 * requested actions have completed) and asynchronous interfaces (via methods that may return while the
 * requested actions are still pending).</p>
 *
 * @see SshScript
 * @see Ssh
 */
public class SshSession {

	/**
	 * Used as a literal, not a regex, prompt by default, so connect and send wait until the server
	 * output ends with "$".
	 */
	private static final String DEFAULT_SHELL_PROMPT = "$";
	private static final String DEFAULT_EOL = "\n";
	/**
	 * In milliseconds. awaitTaskCompleted sleeps this long between checks, so a finished task can
	 * be noticed up to about 100 ms late.
	 */
	private static final int DEFAULT_POLLING_INTERVAL = 100;
	/**
	 * For regex prompts only the last 20 characters of buffered output are searched, so a regex
	 * that needs more text to match never matches.
	 */
	private static final int DEFAULT_REGEX_MATCH_LENGTH = 20;

	private Ssh ssh;
	private String promptPattern;
	private boolean promptPatternIsRegex;
	private int regexMatchLength;
	private String endOfLine;
	private String characterSet;
	private int pollingInterval;
	/**
	 * Volatile because interrupt() is not synchronized: another thread writes it while a send
	 * holds this object's lock and polls the flag.
	 */
	private volatile boolean interrupted;
	/**
	 * Set only by connect(int). Before that, sendRaw and sendNoWait fail with a
	 * NullPointerException. setSsh does not refresh it, so a replaced Ssh is written to only after
	 * connect runs again.
	 */
	private OutputStream out;

	/**
	 * Creates an instance with the given properties.
	 * @param ssh A fully qualified instance of the <code>Ssh</code> used when communicating with the server.
	 * @param promptPattern The pattern used to detect the server's command prompt.
	 * @param promptPatternIsRegex whether or not the prompt pattern is a regular expression.
	 * @param regexMatchLength the number of characters of server output from the end of the buffer that should be used when evaluating a regex pattern.
	 *                         This prevents unnecessarily large regex loops when complex strings are matched.
	 * @param endOfLine The character sequence used to indicate the end of a command. This value
	 * is automatically appended to all commands sent to the server.
	 * @param characterSet The character set used when writing to the underlying SSH pipe.
	 *                     If {@code null}, UTF-8 will be used.
	 * @param pollingInterval The number of milliseconds to wait between testing tasks for completion.
	 */
	public SshSession(Ssh ssh, String promptPattern, boolean promptPatternIsRegex, int regexMatchLength, String endOfLine, String characterSet, int pollingInterval) {
		// regexMatchLength, characterSet and pollingInterval are not checked. A null character set
		// means UTF-8 when writing.
		Parameters.assertNotNull(ssh);
		this.ssh = ssh;

		Parameters.assertNotNull(promptPattern);
		this.promptPattern = promptPattern;
		this.promptPatternIsRegex = promptPatternIsRegex;
		this.regexMatchLength = regexMatchLength;

		Parameters.assertNotNull(endOfLine);
		this.endOfLine = endOfLine;
		this.characterSet = characterSet;

		this.pollingInterval = pollingInterval;
	}

	/**
	 * Creates an instance with the given properties.
	 * @param sshParams The connection parameters.
	 * @param ssh A fully qualified instance of the <code>Ssh</code> used when communicating with the server.
	 */
	public SshSession(SshParameters sshParams, Ssh ssh) {
		// Defaults are a literal "$" prompt, a 20-character regex window, an LF terminator, UTF-8
		// and 100 ms polling.
		this(ssh, DEFAULT_SHELL_PROMPT, false, DEFAULT_REGEX_MATCH_LENGTH, DEFAULT_EOL, null, DEFAULT_POLLING_INTERVAL);
	}

	/**
	 * Creates an instance with the given properties.
	 * @param sshParams The connection parameters used to create the <code>Ssh</code> instance.
	 */
	public SshSession(SshParameters sshParams) {
		this(sshParams, new Ssh(sshParams));
	}

	/**
	 * Creates an instance with the given properties.
	 * @param hostname The server's host name or IP address.
	 * @param port The port on which the server is listening for an SSH connection.
	 * @param username The name of the user account to be used when connecting to the server.
	 * @param password The password associated with the user account to be used when connecting to the server.
	 */
	public SshSession(String hostname, int port, String username, String password) {
		this(new SshParameters(hostname, port, username, password));
	}

	/**
	 * Creates an instance with the given properties.
	 * <b>Note:</b> port 22 will be used.
	 * @param hostname The server's host name or IP address.
	 * @param username The name of the user account to be used when connecting to the server.
	 * @param password The password associated with the user account to be used when connecting to the server.
	 */
	public SshSession(String hostname, String username, String password) {
		this(hostname, 22, username, password);
	}

	/**
	 * @return A fully qualified instance of the <code>Ssh</code> used when communicating with the server.
	 */
	public synchronized Ssh getSsh() {
		return ssh;
	}

	/**
	 * Sets the <code>Ssh</code> used when communicating with the server.
	 * @param value The new <code>Ssh</code>.
	 */
	public synchronized void setSsh(Ssh value) {
		Parameters.assertNotNull(value);
		ssh = value;
	}

	/**
	 * @return The pattern used to detect the server's command prompt.
	 */
	public synchronized String getShellPrompt() {
		return promptPattern;
	}

	/**
	 * Sets the pattern used to detect the server's command prompt. The pattern is not a regular expression.
	 * <p>The default prompt is the {@code "$"} character.</p>
	 * @param string The new prompt pattern.
	 */
	public synchronized void setShellPrompt(String string) {
		setShellPrompt(string, false);
	}

	/**
	 * Sets the pattern used to detect the server's command prompt.
	 * <p>The default prompt is the {@code "$"} character.</p>
	 * @param value The new prompt pattern.
	 * @param isRegex whether or not the prompt pattern is a regular expression.
	 */
	public synchronized void setShellPrompt(String value, boolean isRegex) {
		Parameters.assertNotNull(value);
		promptPattern = value;
		promptPatternIsRegex = isRegex;
	}

	/**
	 * @return The character sequence used to indicate the end of a command. This value
	 * is appended to all commands sent to the server.
	 */
	public synchronized String getCommandTerminator() {
		return endOfLine;
	}

	/**
	 * Sets the character sequence used to indicate the end of a command. This value
	 * is appended to all commands sent to the server.
	 * <p>The default value is the line feed (LF) character.</p>
	 * @param value The new character sequence.
	 */
	public synchronized void setCommandTerminator(String value) {
		Parameters.assertNotNull(value);
		endOfLine = value;
	}

	/**
	 * @return {@code true} if the server is configured to echo all input - therefore duplicating the character
	 * sequence sent to the server in its response.
	 */
	public synchronized boolean getEcho() {
		return ssh.getEcho();
	}

	/**
	 * Defines whether the server to communicate with is configured to echo all input - therefore duplicating the character
	 * sequence sent to the server in its response.
	 * @param value The new value.
	 */
	public synchronized void setEcho(boolean value) {
		ssh.setEcho(value);
	}

	/**
	 * @see #setRegexMatchLength(int)
	 * @return the number of characters of server output from the end of the buffer that should be used when evaluating a regex pattern.
	 */
	public synchronized int getRegexMatchLength() {
		return regexMatchLength;
	}

	/**
	 * Sets the number of characters of server output from the end of the buffer that should be used when evaluating a regex pattern.
	 * This prevents unnecessarily large regex loops when complex strings are matched.
	 * <p>The default value is {@code 20}.</p>
	 * @param value The new value.
	 */
	public synchronized void setRegexMatchLength(int value) {
		regexMatchLength = value;
	}

	/**
	 * Gets the character set used when writing to the underlying SSH pipe.
	 * @return the character set used when writing to the underlying SSH pipe.
	 * If {@code null}, UTF-8 will be used.
	 */
	public synchronized String getCharacterSet() {
		return characterSet;
	}

	/**
	 * Sets the character set used when writing to the underlying SSH pipe.
	 * <p>By default, this property is {@code null} to use UTF-8.</p>
	 *
	 * @param value The new value.
	 */
	public synchronized void setCharacterSet(String value) {
		characterSet = value;
	}

	/**
	 * @see #setPollingInterval(int)
	 * @return The number of milliseconds to wait between testing tasks for completion.
	 */
	public synchronized int getPollingInterval() {
		return pollingInterval;
	}

	/**
	 * Sets the number of milliseconds to wait between testing tasks for completion.
	 * Larger values will consume less processor time, but could have a minor impact
	 * on the synchronous completion of tasks.
	 * <p>The default value is {@code 100}.</p>
	 * @param value The new value.
	 */
	public synchronized void setPollingInterval(int value) {
		pollingInterval = value;
	}

	/**
	 * @see #setDebug(boolean)
	 * @return Indicates whether the <code>SshSession</code>'s debug property is on or off.
	 */
	public synchronized boolean getDebug() {
		return ssh.getDebug();
	}

	/**
	 * Turns the <code>SshSession</code>'s debug property on and off. When debug is enabled, the <code>SshSession</code>
	 * writes diagnostic information to a <code>PrintStream</code>.
	 * @param value The new value.
	 * @see #setDebugStream(PrintStream)
	 */
	public synchronized void setDebug(boolean value) {
		ssh.setDebug(value);
	}

	/**
	 * Sets the <code>PrintStream</code> to which diagnostic information is written.
	 * @param stream The new stream.
	 * @see #setDebug(boolean)
	 */
	public synchronized void setDebugStream(PrintStream stream) {
		ssh.setDebugStream(stream);
	}

	/**
	 * @return The <code>PrintStream</code> to which diagnostic information is written.
	 */
	public synchronized PrintStream getDebugStream() {
		return ssh.getDebugStream();
	}

	/**
	 * Registers the specified listener to receive <code>SshEvent</code>s fired by this object's <code>Ssh</code> instance.
	 * @param listener The listener to add.
	 * @see #removeSshListener
	 */
	public synchronized void addSshListener(SshListener listener) {
		ssh.addSshListener(listener);
	}

	/**
	 * Removes the specified listener to receive <code>SshEvent</code>s fired by this object's <code>Ssh</code> instance.
	 * @param listener The listener to remove.
	 * @see #addSshListener
	 */
	public synchronized void removeSshListener(SshListener listener) {
		ssh.removeSshListener(listener);
	}

	/**
	 * Starts the connection process. This method does not return until the connection is established
	 * and the server's command prompt has been detected.
	 * @param timeout The maximum amount of time, in milliseconds, that this method will wait for
	 * the connection to be established. A value of {@code 0} keeps the default timeouts.
	 * @exception SshTaskTimeoutException if timeout expires before the command prompt is detected.
	 * @see #setEcho(boolean)
	 * @see #setShellPrompt(String, boolean)
	 * @see #disconnect
	 */
	public synchronized void connect(int timeout) throws SshException {
		// The task has no command, so it completes as soon as the prompt is seen; the prompt
		// serves as both start and end pattern. A timeout of 0 leaves the task at its own 120000
		// ms default.
		SshTask task = taskFor(promptPattern, null, promptPattern, promptPatternIsRegex, timeout);
		SshScript script = new SshScript(ssh);
		script.addTask(task);

		// Only a positive timeout changes the Ssh timeout; 0 keeps whatever the Ssh already has.
		if (timeout > 0) {
			ssh.setTimeout(timeout);
		}
		ssh.connect();
		out = ssh.getOutputStream();

		try {
			// If the prompt times out, the exception propagates but the connection stays open;
			// only the script is torn down.
			awaitTaskCompleted(task);
		} finally {
			// Runs on success, on timeout or on a runtime failure, so the script stops listening
			// on the Ssh once this call ends.
			cleanup(script);
		}
	}

	/**
	 * <p>Starts the connection process. This method does not return until the connection is established
	 * and the server's command prompt has been detected.</p>
	 *
	 * @exception SshTaskTimeoutException if the task timeout expires before the command prompt is detected.
	 * @see #setEcho(boolean)
	 * @see #setShellPrompt(String)
	 * @see #disconnect
	 */
	public synchronized void connect() throws SshException {
		connect(0);
	}

	/**
	 * Closes this object's connection with the server.
	 * @see #connect()
	 * @see #connect(int)
	 */
	public synchronized void disconnect() {
		ssh.disconnect();
	}

	/**
	 * Sends the specified text to the server.
	 * <p>This method does not append a command terminator to the output.</p>
	 * @param data The text to send.
	 * @throws IOException if the output stream connecting to the remote host is closed, or if writing the data causes an I/O error.
	 */
	public synchronized void sendRaw(String data) throws IOException {
		// A null character set means UTF-8. An unknown name makes Charset.forName throw before
		// anything is written. The flush pushes the text out at once.
		out.write(characterSet != null ? data.getBytes(Charset.forName(characterSet)) : data.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Sends the given command to the server and returns immediately, without waiting for the command
	 * to complete execution or a response to be sent from the server.
	 * @param command The command to execute on the server.
	 * @throws IOException if the output stream connecting to the remote host is closed, or if writing the command causes an I/O error.
	 */
	public synchronized void sendNoWait(String command) throws IOException {
		// The terminator is appended exactly once here; text passed straight to sendRaw gets none.
		sendRaw(command + endOfLine);
	}

	/**
	 * Sends the given command to the server and blocks until the server's response ends with the specified string,
	 * the task times out or the wait is interrupted.
	 * @param command The command to execute on the server.
	 * @param endPrompt The string used to detect the response's end. Generally, this is either the server's
	 * command prompt or a known success or failure indicator.
	 * @param endPromptIsRegex whether or not the command prompt is a regular expression.
	 * @param timeout The maximum amount of time, in milliseconds, that this method will wait for
	 * the response end prompt to be sent. Values of {@code 0} or less keep the task's default timeout.
	 * @return The response from the server.
	 * @exception SshTaskTimeoutException if timeout expires before a response with the specified end prompt is detected.
	 * @see #send(String)
	 */
	public synchronized String sendWait(String command, String endPrompt, boolean endPromptIsRegex, long timeout) throws SshException {
		// A null start prompt lets the task send its command as soon as it is activated, without
		// waiting for a prompt. Both patterns share the one regex flag.
		SshTask task = taskFor(null, command, endPrompt, endPromptIsRegex, timeout);
		SshScript script = new SshScript(ssh);
		script.addTask(task);

		try {
			awaitTaskCompleted(task);
			// Read after the wait ends, so an interrupted task yields whatever output had arrived
			// by then.
			return task.getResponse();
		} finally {
			cleanup(script);
		}
	}

	/**
	 * Sends the given command to the server and blocks until the server's response ends with the specified string,
	 * the task times out or the wait is interrupted.
	 * <p>This method defaults endPromptIsRegex attribute to false.</p>
	 * @param command The command to execute on the server.
	 * @param endPrompt The string used to detect the response's end. Generally, this is either the server's
	 * command prompt or a known success or failure indicator.
	 * @param timeout The maximum amount of time, in milliseconds, that this method will wait for
	 * the response end prompt to be sent.
	 * @return The response from the server.
	 * @exception SshTaskTimeoutException if timeout expires before a response with the specified end prompt is detected.
	 * @see #send(String)
	 */
	public synchronized String sendWait(String command, String endPrompt, long timeout) throws SshException {
		return sendWait(command, endPrompt, false, timeout);
	}

	/**
	 * Sends the given command to the server and blocks until the server's response ends with the specified string,
	 * the task times out or the wait is interrupted. The task keeps its default timeout.
	 * @param command The command to execute on the server.
	 * @param endPrompt The string used to detect the response's end. Generally, this is either the server's
	 * command prompt or a known success or failure indicator.
	 * @param endPromptIsRegex whether or not the command prompt is a regular expression.
	 * @return The response from the server.
	 * @exception SshTaskTimeoutException if the task timeout expires before a response with the specified end prompt is detected.
	 * @see #send(String)
	 */
	public synchronized String sendWait(String command, String endPrompt, boolean endPromptIsRegex) throws SshException {
		// -1 is not positive, so taskFor leaves the task's 120000 ms default in place.
		return sendWait(command, endPrompt, endPromptIsRegex, -1);
	}

	/**
	 * Sends the given command to the server and blocks until the server's response ends with the specified string,
	 * the task times out or the wait is interrupted. The task keeps its default timeout.
	 * <p>This method defaults endPromptIsRegex attribute to false.</p>
	 * @param command The command to execute on the server.
	 * @param endPrompt The string used to detect the response's end. Generally, this is either the server's
	 * command prompt or a known success or failure indicator.
	 * @return The response from the server.
	 * @exception SshTaskTimeoutException if the task timeout expires before a response with the specified end prompt is detected.
	 * @see #send(String)
	 */
	public synchronized String sendWait(String command, String endPrompt) throws SshException {
		return sendWait(command, endPrompt, false);
	}

	/**
	 * Sends the given command to the server and blocks until the server's response ends with the specified string,
	 * the task times out or the wait is interrupted. This method is a synonym for {@code sendWait}.
	 * @param command The command to execute on the server.
	 * @param endPrompt The string used to detect the response's end. Generally, this is either the server's
	 * command prompt or a known success or failure indicator.
	 * @return The response from the server.
	 * @exception SshTaskTimeoutException if the task timeout expires before a response with the specified end prompt is detected.
	 * @see #sendWait(String, String)
	 */
	public synchronized String send(String command, String endPrompt) throws SshException {
		return sendWait(command, endPrompt);
	}

	/**
	 * Sends the given command to the server and blocks until the server's response ends with this object's command
	 * prompt, the task times out or the wait is interrupted.
	 * @param command The command to execute on the server.
	 * @param timeout The maximum amount of time, in milliseconds, that this method will wait for
	 * the response end prompt to be sent. Values of {@code 0} or less keep the task's default timeout.
	 * @return The response from the server.
	 * @exception SshTaskTimeoutException if timeout expires before a response with this <code>SshSession</code>'s
	 * prompt pattern is detected.
	 * @see #send(String,String)
	 * @see #setCommandTerminator(String)
	 * @see #setShellPrompt(String)
	 * @see #setShellPrompt(String, boolean)
	 */
	public synchronized String send(String command, long timeout) throws SshException {
		// Uses the session's current prompt and its regex flag as the end pattern.
		return sendWait(command, promptPattern, promptPatternIsRegex, timeout);
	}

	/**
	 * Sends the given command to the server and blocks until the server's response ends with this object's command
	 * prompt, the task times out or the wait is interrupted. The task keeps its default timeout.
	 * @param command The command to execute on the server.
	 * @return The response from the server.
	 * @exception SshTaskTimeoutException If the task timeout expires before a response with this <code>SshSession</code>'s
	 * prompt pattern is detected.
	 * @see #send(String,String)
	 * @see #setCommandTerminator(String)
	 * @see #setShellPrompt(String)
	 * @see #setShellPrompt(String, boolean)
	 */
	public synchronized String send(String command) throws SshException {
		// 0 keeps the task's default timeout of 120000 ms.
		return send(command, 0);
	}

	/**
	 * {@code interrupt()} will interrupt an active send while it is still waiting for it to complete.
	 * If a session receives an interrupt, it will call {@link SshTask#cancel cancel} on the waiting task.
	 * <p>If called while no send is active, will interrupt the next blocking send.</p>
	 */
	public void interrupt() {
		// Must stay unsynchronized: every send holds this object's lock while it waits, so a
		// synchronized interrupt could not run until that send had finished. The flag stays set
		// until the next wait consumes it.
		interrupted = true;
	}

	/**
	 * Start and end patterns share one regex flag. The debug settings are copied now, so changing
	 * them on the Ssh later does not affect a task already built.
	 */
	private SshTask taskFor(String startPrompt, String command, String endPrompt, boolean isRegex, long timeout) {
		SshTask task = new SshTask(startPrompt, command, endPrompt);
		task.setStartPromptRegex(isRegex);
		task.setEndPromptRegex(isRegex);
		task.setRegexMatchLength(regexMatchLength);
		task.setTerminator(endOfLine);
		task.setCharacterSet(characterSet);
		// Zero or negative timeouts leave both task timeouts at 120000 ms.
		if (timeout > 0) {
			task.setStartPromptTimeout(timeout);
			task.setEndPromptTimeout(timeout);
		}

		task.setDebug(ssh.getDebug());
		task.setDebugStream(ssh.getDebugStream());
		return task;
	}

	/**
	 * Returns normally when the task completes, is cancelled through interrupt() or fails with an
	 * error; only a timeout becomes an exception.
	 */
	private void awaitTaskCompleted(SshTask task) throws SshTaskTimeoutException {
		while (!task.isComplete() && !interrupted) {
			// Each pass can add up to pollingInterval ms of delay before completion is noticed.
			Time.millis(pollingInterval).sleepSafe();
		}

		// On interrupt, cancel the task and reset the flag.
		if (interrupted) {
			// cancel() does nothing if the task completed at the same moment, so a late interrupt
			// cannot undo a finished result. Clearing the flag keeps it from cancelling the next
			// send.
			task.cancel();
			interrupted = false;
		}
		// Checked after the interrupt handling, so a task that had already timed out still throws.
		if (task.isTimedOut()) {
			throw new SshTaskTimeoutException(task);
		}
	}

	private void cleanup(SshScript script) {
		// Removing the script as a listener stops it from receiving further events from this Ssh.
		script.clear();
		ssh.removeSshListener(script);
	}

}

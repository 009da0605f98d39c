package com.elrorio.inet.ssh;

import com.elrorio.util.Clock;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * SshTask is a data object that describes a unit of work to be
 * performed by an {@code SshScript}.
 * 
 * @see SshSession
 * @see SshScript
 * @see Ssh
 */
public class SshTask implements Serializable {

	/**
	 * The <code>SshTask</code> is pending - it will not take any action until its {@link #activate} method is called.
	 */
	public static final int PENDING = 0;

	/**
	 * The <code>SshTask</code> is waiting for its start prompt.
	 */
	public static final int ACTIVE = 1;

	/**
	 * The <code>SshTask</code> received its start prompt and is running its command.
	 */
	public static final int RUNNING = 2;

	/**
	 * The <code>SshTask</code> received its end prompt, timed out, failed or was cancelled.
	 */
	public static final int COMPLETE = 3;

	/**
	 * Indexed by status value, so the order must match PENDING=0 through COMPLETE=3. status()
	 * indexes it without a range check.
	 */
	private static final String[] STATUS_STRINGS = { "Pending", "Active", "Running", "Complete" };

	private static final long serialVersionUID = 1141550602041941125L;
	private static final String DEFAULT_EOL = "\n";
	/**
	 * 120000 ms is two minutes, used by the shorter constructors for both the start and the end
	 * prompt wait.
	 */
	private static final long DEFAULT_TIMEOUT_MILLIS = 120000;
	private static final int DEFAULT_REGEX_MATCH_LENGTH = 20;
	private static final PrintStream DEFAULT_DEBUG_STREAM = System.out;
	/**
	 * The timeout timer checks every 500 ms, so a timeout is detected up to 500 ms late: a 1000 ms
	 * timeout fires between 1000 and 1500 ms after it starts.
	 */
	private static final int TIMER_PERIOD = 500;

	private String name;
	private String promptPattern;
	private boolean promptPatternIsRegex;
	private String command;
	private String responsePattern;
	private boolean responsePatternIsRegex;
	private int regexMatchLength;
	private String endOfLine;
	private String characterSet;
	private long promptTimeout;
	private long responseTimeout;
	private boolean debug;
	/**
	 * Transient fields are not serialized. readObject restores the debug stream; the listener,
	 * output stream, deadline and timer stay empty until activate runs again.
	 */
	private transient PrintStream debugStream;
	private transient Listener listener;
	private transient OutputStream out;

	private StringBuilder promptBuffer;
	private StringBuilder responseBuffer;
	private Pattern promptRegexpPattern;
	private Pattern responseRegexpPattern;
	/**
	 * Volatile so polling threads can read status, error and the timeout flag without taking this
	 * task's lock.
	 */
	private volatile int status;
	private volatile Exception error;
	private volatile boolean timedOut;

	/**
	 * One deadline serves both phases: activate sets it from the prompt timeout, and sendCommand
	 * moves it to the response timeout.
	 */
	private transient long timeoutDate;
	private transient Timer timer;

	/**
	 * <p>Creates an instance with the given properties.</p>
	 * 
	 * @param name
	 *            The name of this task.
	 * @param promptPattern
	 *            The pattern used to detect the command prompt required to
	 *            start execution, or <code>null</code> to start at once.
	 * @param promptPatternIsRegex
	 *            <code>true</code> if the prompt is a regular expression;
	 *            <code>false</code> otherwise.
	 * @param command
	 *            The command to execute.
	 * @param responsePattern
	 *            The pattern indicating the end of the response or successful
	 *            command execution.
	 * @param responsePatternIsRegex
	 *            <code>true</code> if the response pattern is a regular
	 *            expression; <code>false</code> otherwise.
	 * @param regexMatchLength
	 *            The number of characters of server output from the end of
	 *            the buffer that should be used when evaluating a regex
	 *            pattern. This prevents unnecessarily large regex loops when
	 *            complex strings are matched.
	 * @param endOfLine
	 *            The character sequence used to indicate the end of a
	 *            command. This value is appended to all commands sent to the
	 *            server.
	 * @param characterSet
	 *            The character set used when writing to the underlying SSH
	 *            pipe. If <code>null</code>, UTF-8 will be used.
	 * @param promptTimeout
	 *            The maximum amount of time, in milliseconds, that this
	 *            object will wait for the start prompt after activation.
	 * @param responseTimeout
	 *            The maximum amount of time, in milliseconds, that this
	 *            object will wait for the response end prompt after the
	 *            command was sent.
	 * @see #activate
	 */
	public SshTask(String name, String promptPattern, boolean promptPatternIsRegex, String command,
		String responsePattern, boolean responsePatternIsRegex, int regexMatchLength, String endOfLine,
		String characterSet, long promptTimeout, long responseTimeout) {

		// The prompt pattern and the command may be null. A null prompt starts at once, and a null
		// command completes as soon as the prompt is seen. The response pattern is required even
		// then.
		Parameters.assertNotNull(name);
		this.name = name;
		this.promptPattern = promptPattern;
		this.promptPatternIsRegex = promptPatternIsRegex;
		this.command = command;

		Parameters.assertNotNull(responsePattern);
		this.responsePattern = responsePattern;
		this.responsePatternIsRegex = responsePatternIsRegex;
		this.regexMatchLength = regexMatchLength;

		Parameters.assertNotNull(endOfLine);
		this.endOfLine = endOfLine;
		this.characterSet = characterSet;

		this.promptTimeout = promptTimeout;
		this.responseTimeout = responseTimeout;

		// set default data.
		debugStream = DEFAULT_DEBUG_STREAM;
		status = PENDING;
		promptBuffer = new StringBuilder();
		// Both buffers are replaced again on activate; these instances only serve getResponse
		// before activation.
		responseBuffer = new StringBuilder();
	}

	/**
	 * <p>Creates an instance with the given properties, a regex match length of
	 * <code>20</code>, a line feed terminator, UTF-8 and timeouts of
	 * <code>120000</code> ms.</p>
	 * 
	 * @param name
	 *            The name of this task.
	 * @param promptPattern
	 *            The pattern used to detect the command prompt required to
	 *            start execution.
	 * @param promptPatternIsRegex
	 *            <code>true</code> if the prompt is a regular expression;
	 *            <code>false</code> otherwise.
	 * @param command
	 *            The command to execute.
	 * @param responsePattern
	 *            The pattern indicating the end of the response or successful
	 *            command execution.
	 * @param responsePatternIsRegex
	 *            <code>true</code> if the response pattern is a regular
	 *            expression; <code>false</code> otherwise.
	 * @see #activate
	 */
	public SshTask(String name, String promptPattern, boolean promptPatternIsRegex, String command, String responsePattern,
			boolean responsePatternIsRegex) {
		this(name, promptPattern, promptPatternIsRegex, command, responsePattern, responsePatternIsRegex, DEFAULT_REGEX_MATCH_LENGTH, DEFAULT_EOL, null,
			DEFAULT_TIMEOUT_MILLIS, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * <p>Creates an instance with the given properties. The patterns are not
	 * regular expressions.</p>
	 * 
	 * @param name
	 *            The name of this task.
	 * @param promptPattern
	 *            The pattern used to detect the command prompt required to
	 *            start execution.
	 * @param command
	 *            The command to execute.
	 * @param responsePattern
	 *            The pattern indicating the end of the response or successful
	 *            command execution.
	 * @see #activate
	 */
	public SshTask(String name, String promptPattern, String command, String responsePattern) {
		this(name, promptPattern, false, command, responsePattern, false);
	}

	/**
	 * <p>Creates an instance with the given properties and a random name. The
	 * patterns are not regular expressions.</p>
	 * 
	 * @param promptPattern
	 *            The pattern used to detect the command prompt required to
	 *            start execution.
	 * @param command
	 *            The command to execute.
	 * @param responsePattern
	 *            The pattern indicating the end of the response or successful
	 *            command execution.
	 * @see #activate
	 */
	public SshTask(String promptPattern, String command, String responsePattern) {
		this(UUID.randomUUID().toString(), promptPattern, command, responsePattern);
	}

	/**
	 * @return The name of this task.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The pattern used to detect the command prompt required to
	 *         start execution.
	 */
	public String getStartPrompt() {
		return promptPattern;
	}

	/**
	 * @return <code>true</code> if the start prompt is a regular
	 *         expression; <code>false</code> otherwise.
	 */
	public boolean isStartPromptRegex() {
		return promptPatternIsRegex;
	}

	/**
	 * @param value
	 *            <code>true</code> if the start prompt is a regular
	 *            expression; <code>false</code> otherwise.
	 * @see #setStartPromptTimeout
	 */
	public void setStartPromptRegex(boolean value) {
		promptPatternIsRegex = value;
	}

	/**
	 * @return the command to execute.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * @return The pattern indicating the end of the response or successful
	 *         command execution.
	 */
	public String getEndPrompt() {
		return responsePattern;
	}

	/**
	 * @return <code>true</code> if the end prompt is a regular expression;
	 *         <code>false</code> otherwise.
	 */
	public boolean isEndPromptRegex() {
		return responsePatternIsRegex;
	}

	/**
	 * @param value
	 *            <code>true</code> if the end prompt is a regular
	 *            expression; <code>false</code> otherwise.
	 * @see #setEndPromptTimeout
	 */
	public void setEndPromptRegex(boolean value) {
		responsePatternIsRegex = value;
	}

	/**
	 * @see #setRegexMatchLength
	 * @return the number of characters of server output from the end of the
	 *         buffer that should be used when evaluating a regex pattern.
	 */
	public int getRegexMatchLength() {
		return regexMatchLength;
	}

	/**
	 * Sets the number of characters of server output from the end of the
	 * buffer that should be used when evaluating a regex pattern. This
	 * prevents unnecessarily large regex loops when complex strings are
	 * matched.
	 * 
	 * @param value
	 *            The new value.
	 */
	public void setRegexMatchLength(int value) {
		regexMatchLength = value;
	}

	/**
	 * @return The character sequence used to indicate the end of a command.
	 */
	public String getTerminator() {
		return endOfLine;
	}

	/**
	 * Sets the character sequence used to indicate the end of a command.
	 * <p>
	 * The default value is {@code "\n"} (the line feed character).
	 * </p>
	 * 
	 * @param value
	 *            The new value.
	 */
	public void setTerminator(String value) {
		Parameters.assertNotNull(value);
		endOfLine = value;
	}

	/**
	 * Sets the character set used when writing to the underlying SSH pipe.
	 * <p>
	 * By default, this property is {@code null} to use UTF-8.
	 * </p>
	 * 
	 * @param value
	 *            The new value.
	 */
	public void setCharacterSet(String value) {
		characterSet = value;
	}

	/**
	 * @return The character set used when writing to the underlying SSH
	 *         pipe. If {@code null}, UTF-8 will be used.
	 */
	public String getCharacterSet() {
		return characterSet;
	}

	/**
	 * @return The maximum amount of time, in milliseconds, that this object
	 *         will wait for the start prompt after activation.
	 */
	public long getStartPromptTimeout() {
		return promptTimeout;
	}

	/**
	 * Sets the maximum amount of time, in milliseconds, that this object
	 * will wait for the start prompt after activation.
	 * <p>
	 * The default value is <code>120000</code> ms (2 minutes).
	 * </p>
	 * 
	 * @param value
	 *            The new value.
	 * @see #getStartPromptTimeout
	 * @see #getEndPromptTimeout
	 */
	public void setStartPromptTimeout(long value) {
		promptTimeout = value;
	}

	/**
	 * @return The maximum amount of time, in milliseconds, that this object
	 *         will wait for the response end prompt after the command was
	 *         sent.
	 */
	public long getEndPromptTimeout() {
		return responseTimeout;
	}

	/**
	 * Sets the maximum amount of time, in milliseconds, that this object
	 * will wait for the response end prompt after the command was sent.
	 * <p>
	 * The default value is <code>120000</code> ms (2 minutes).
	 * </p>
	 * 
	 * @param value
	 *            The new value.
	 * @see #getStartPromptTimeout
	 * @see #setEndPromptTimeout
	 */
	public void setEndPromptTimeout(long value) {
		responseTimeout = value;
	}

	/**
	 * @see #setDebug
	 * @return Indicates whether the <code>SshTask</code>'s debug property is
	 *         on or off.
	 */
	public boolean getDebug() {
		return debug;
	}

	/**
	 * Turns the <code>SshTask</code>'s debug property on and off. When
	 * debug is enabled, the <code>SshTask</code> writes diagnostic
	 * information to a <code>PrintStream</code>.
	 * <p>
	 * The default value is <code>false</code>.
	 * </p>
	 * 
	 * @param value
	 *            The new value.
	 * @see #setDebugStream
	 */
	public void setDebug(boolean value) {
		debug = value;
	}

	/**
	 * Sets the object to which diagnostic information is written.
	 * <p>
	 * The default object is {@code System.out}, but you can set
	 * debugStream to a <code>PrintStream</code> connected to any
	 * OutputStream (such as a ByteArrayOutputStream), or to a
	 * <code>FileOutputStream</code> to write to a file.
	 * </p>
	 * 
	 * @param value
	 *            The new stream.
	 * @see #setDebug
	 */
	public void setDebugStream(PrintStream value) {
		Parameters.assertNotNull(value);
		debugStream = value;
	}

	/**
	 * @return The <code>PrintStream</code> to which diagnostic information
	 *         is written.
	 */
	public PrintStream getDebugStream() {
		return debugStream;
	}

	/**
	 * @return One of the tasks status values (<code>PENDING</code>,
	 *         <code>ACTIVE</code>, <code>RUNNING</code> or
	 *         <code>COMPLETE</code>) that reflects the current status of
	 *         this task.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            One of <code>SshTask</code>'s status constants.
	 * @return One of the status strings
	 *         {@code "Pending", "Active", "Running", "Complete"}, or
	 *         {@code "Unknown"} for any other value.
	 */

	public String getStatusString(int status) {
		// Unlike status(), this checks the range first, so any int is accepted.
		return (PENDING <= status && status < STATUS_STRINGS.length) ? STATUS_STRINGS[status] : "Unknown";
	}

	/**
	 * @return <code>true</code> if the task has not been started;
	 *         <code>false</code> otherwise.
	 */
	public boolean isPending() {
		return status == PENDING;
	}

	/**
	 * @return <code>true</code> if the task is waiting for the start
	 *         prompt; <code>false</code> otherwise.
	 */
	public boolean isActive() {
		return status == ACTIVE;
	}

	/**
	 * @return <code>true</code> if the task received its start prompt and
	 *         is sending its command and waiting for the response to end;
	 *         <code>false</code> otherwise.
	 */
	public boolean isRunning() {
		return status == RUNNING;
	}

	/**
	 * @return <code>true</code> if the task received its end prompt or
	 *         otherwise completed; <code>false</code> otherwise.
	 */
	public boolean isComplete() {
		return status == COMPLETE;
	}

	/**
	 * Returns the output received from the server since the command was
	 * sent.
	 * 
	 * @return The server output received since the command was sent,
	 *         including the end prompt if it was matched.
	 */
	public String getResponse() {
		return responseBuffer.toString();
	}

	/**
	 * @return <code>true</code> if the task did not receive its start or end
	 *         prompt within its timeout; <code>false</code> otherwise.
	 * @see #getStartPromptTimeout
	 * @see #getEndPromptTimeout
	 */
	public boolean isTimedOut() {
		return timedOut;
	}

	/**
	 * @return The error that caused the task to complete prematurely, or
	 *         <code>null</code> if no error occurred.
	 */
	public Exception getError() {
		return error;
	}

	/**
	 * For internal use only.
	 */
	public synchronized void activate(Listener listener, OutputStream out, String previousTaskResponse, String endOfLine) {
		Parameters.assertNotNull(listener);
		this.listener = listener;

		Parameters.assertNotNull(out);
		this.out = out;

		// A null terminator keeps the one this task already has.
		if (endOfLine != null) {
			this.endOfLine = endOfLine;
		}

		// Seed the prompt buffer with the previous task's response.
		promptBuffer = new StringBuilder(previousTaskResponse);
		responseBuffer = new StringBuilder();
		// Compiled on each activation, so regex flags changed beforehand take effect here, and an
		// invalid expression throws from activate.
		promptRegexpPattern = (promptPatternIsRegex && promptPattern != null) ? Pattern.compile(promptPattern) : null;
		responseRegexpPattern = (responsePatternIsRegex && responsePattern != null) ? Pattern.compile(responsePattern) : null;
		// Reset so that a task can be activated again after an earlier run.
		timedOut = false;
		error = null;
		// Status and deadline are set before the timer starts, because the timer thread reads
		// both.
		status(ACTIVE);
		timeoutDate = Clock.after(promptTimeout);
		startTimeoutTimer();

		// The previous response may already contain the start prompt.
		if (promptMatched()) {
			// For a null prompt the message is empty, and debug() drops it.
			debug(promptPattern != null ? String.format("Found start prompt matching \"%s\" for task \"%s\" in response \"%s\".", promptPattern, name, promptBuffer) : "");
			sendCommand();
		}
	}

	/**
	 * Feeds one character of server output to the task.
	 * 
	 * @see #cancel()
	 * @see #getResponse()
	 */
	public synchronized void onData(char data) {
		// Output that arrives while the task is PENDING or COMPLETE is discarded.
		if (isActive()) {
			onPromptData(data);
		} else if (isRunning()) {
			onResponseData(data);
		}
	}

	/**
	 * Cancels a currently-active task.
	 * 
	 * <p>
	 * If a task is no longer required after it has been activated, invoke
	 * the <code>cancel</code> method to free the system resources used by
	 * the task.
	 * </p>
	 */
	public void cancel() {
		synchronized (this) {
			// A second cancel, or one after completion, returns without notifying the listener
			// again.
			if (isComplete()) {
				return;
			}
			debug(String.format("Task \"%s\" running command \"%s\" has been cancelled.", name, command != null ? command : "<none>"));
			status(COMPLETE);
			stopTimeoutTimer();
		}

		// notify parent after releasing lock.
		if (listener != null) {
			listener.onTaskCancelled(this);
		}
	}

	/**
	 * Runs on the timer thread every 500 ms.
	 */
	private void onTimer() {
		if (isComplete()) {
			synchronized (this) {
				// Timer.cancel may be called from within one of its own tasks; this run is then
				// the last.
				stopTimeoutTimer();
			}
		} else if (Clock.isAfter(timeoutDate)) {
			synchronized (this) {
				timedOut = true;
				status(COMPLETE);
				stopTimeoutTimer();
			}
			// Called outside the lock, as in cancel.
			listener.onTaskTimeout(this);
		}
	}

	private void sendCommand() {
		// Without a command the task completes as soon as the start prompt is found.
		if (command == null) {
			taskCompleted();
			return;
		}

		debug(String.format("Executing command \"%s\" for task \"%s\"...", command, name));
		// RUNNING is set before the write. sendCommand is reached only under this task's lock, so
		// output arriving later goes to the response buffer.
		status(RUNNING);
		String fullCommand = command + endOfLine;
		try {
			out.write(characterSet != null ? fullCommand.getBytes(Charset.forName(characterSet)) : fullCommand.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// The response deadline starts only once the command was written and flushed; until
			// then the prompt deadline still applies.
			timeoutDate = Clock.after(responseTimeout);
		} catch (Exception e) {
			// A write failure ends the task with its error recorded; the timed-out flag stays
			// false.
			error = e;
			status(COMPLETE);
			stopTimeoutTimer();
			listener.onTaskError(this, e);
		}
	}

	private void onPromptData(char data) {
		promptBuffer.append(data);
		if (promptMatched()) {
			debug(String.format("Found start prompt matching \"%s\" for task \"%s\" in response \"%s\".", promptPattern, name, promptBuffer));
			sendCommand();
		}
	}

	private void onResponseData(char data) {
		responseBuffer.append(data);
		if (responseMatched()) {
			debug(String.format("Found end prompt matching \"%s\" for task \"%s\" in response \"%s\".", responsePattern, name, responseBuffer));
			taskCompleted();
		}
	}

	private boolean promptMatched() {
		if (promptPattern == null) {
			return true;
		}
		if (promptRegexpPattern != null) {
			// Only the last regexMatchLength characters are searched, and find() may match
			// anywhere inside them. Example: with 50 buffered characters and a length of 20,
			// characters 30 to 49 are searched. A length of 0 never matches.
			String data = promptBuffer
					.substring(promptBuffer.length() > regexMatchLength ? (promptBuffer.length() - regexMatchLength) : 0);
			// The length check keeps patterns that match empty text from firing before any output
			// arrives.
			return data.length() > 0 && promptRegexpPattern.matcher(data).find();
		}
		// A literal prompt must sit at the very end of the buffer. The check runs after every
		// character, so the first point where the output ends with the pattern wins, even in
		// mid-line: "$" matches "user@host:~$" as soon as its last character arrives. An empty
		// pattern never matches.
		String data = promptBuffer.substring(promptBuffer.length() > promptPattern.length() ? (promptBuffer.length() - promptPattern.length()) : 0);
		return data.length() > 0 && data.equals(promptPattern);
	}

	private boolean responseMatched() {
		if (responseRegexpPattern != null) {
			// Same window as promptMatched. The response pattern is never null here because the
			// constructor requires it.
			String data = responseBuffer.substring(responseBuffer.length() > regexMatchLength ? (responseBuffer.length() - regexMatchLength) : 0);
			return data.length() > 0 && responseRegexpPattern.matcher(data).find();
		}
		String data = responseBuffer.substring(responseBuffer.length() > responsePattern.length() ? (responseBuffer.length() - responsePattern.length()) : 0);
		return data.length() > 0 && data.equals(responsePattern);
	}

	private void taskCompleted() {
		// Status first, then the timer, then the listener, so the listener already sees the task
		// as complete.
		status(COMPLETE);
		stopTimeoutTimer();
		listener.onTaskCompleted(this);
	}

	private void status(int value) {
		status = value;
		// value must be one of the four constants, or the array lookup throws.
		debug(String.format("Changed task status for task \"%s\" running command \"%s\" to \"%s\".", name, command != null ? command : "<none>", STATUS_STRINGS[status]));
	}

	private void startTimeoutTimer() {
		// Stopping first keeps a reactivated task from leaving its old timer thread running.
		stopTimeoutTimer();
		// A daemon thread, so a pending timeout does not keep the JVM alive. The first check runs
		// 500 ms after activation.
		timer = new Timer(String.format("SSH Task '%s' Timer", name), true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}
		}, TIMER_PERIOD, TIMER_PERIOD);
	}

	private void stopTimeoutTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void debug(String message) {
		if (debug && !message.isEmpty()) {
			debugStream.println(message);
		}
	}

	/**
	 * The listener, output stream and timer remain null after this, so the task must be activated
	 * before it receives data.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		debugStream = DEFAULT_DEBUG_STREAM;
	}

	/**
	 * Cancel and timeout callbacks run without this task's lock. Completion and error callbacks
	 * are made from inside activate or onData, with the lock held.
	 */
	public interface Listener {

		void onTaskCompleted(SshTask task);

		void onTaskCancelled(SshTask task);

		void onTaskError(SshTask task, Exception exception);

		void onTaskTimeout(SshTask task);
	}

}

package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.PrintStream;

/**
 * TelnetSession is a high-level Telnet connection API
 */
public class TelnetSession {
	/**
	 * Defaults to "login:". This is a string of characters signaling the login prompt of
	 * the telnet server you are connecting to.
	 */
	private String loginPrompt = "login:";
	/**
	 * Defaults to: "Password:". This is a string of characters signaling the password
	 * prompt of the telnet server you are connecting to.
	 */
	private String passwordPrompt = "Password:";
	/**
	 * Defaults to "$". This is a string of characters signaling the shell prompt of the
	 * telnet server you are connecting to.
	 */
	private String shellPrompt = "$";
	/**
	 * Defaults to "\n". This is a string of characters signaling the command terminator of
	 * the telnet server you are connecting to.
	 */
	private String commandTerminator = "\n";
	/**
	 * The instance of Telnet that this session contains.
	 */
	private Telnet telnet;
	/**
	 * The instance of TelnetScript.
	 */
	private TelnetScript script;
	/**
	 * The login prompt might be a regular expression.
	 */
	private boolean loginPromptRegex = false;
	/**
	 * The password prompt may be a regular expression.
	 */
	private boolean passwordPromptRegex = false;
	/**
	 * The shell prompt may be a regular expression.
	 */
	private boolean shellPromptRegex = false;

	/**
	 * Milliseconds waited between checks for task completion in sendWait.
	 */
	private int pollingInterval = 100;
	/**
	 * The telnet session will never match a prompt that bigger than this setting. By default
	 * set to 20 characters long.
	 */
	private int regexMatchLength = 20;
	/**
	 * Set to true when the interrupt method is called.
	 */
	private boolean interrupted = false;

	/**
	 * The character set used in the telnet connection.
	 */
	private String characterSet = null;

	/**
	 * Creates a TelnetSession, which will connect to the specified hostname on the default
	 * Telnet port (23) using the default character set once connect is called.
	 */
	public TelnetSession(String hostname) {
		// All constructors delegate to the four-argument one, with port 23, a null character set
		// and the listener on as defaults.
		this(hostname, 23, null, true);
	}

	/**
	 * Creates a TelnetSession, which will connect to the specified hostname on the default
	 * Telnet port (23) using the default character set once connect is called and allows
	 * the developer to prevent listening of all server Telnet codes from happening
	 */
	public TelnetSession(String hostname, boolean listener) {
		this(hostname, 23, null, listener);
	}

	/**
	 * Creates a TelnetSession, which will connect to the specified hostname on the default
	 * Telnet port (23) using the specified character set once connect is called.
	 */
	public TelnetSession(String hostname, String characterSet) {
		this(hostname, 23, characterSet, true);
	}

	/**
	 * Creates a TelnetSession, which will connect to the specified hostname on the default
	 * Telnet port (23) using the specified character set once connect is called and allows
	 * the developer to prevent listening of all server Telnet codes from happening
	 */
	public TelnetSession(String hostname, String characterSet, boolean listener) {
		this(hostname, 23, characterSet, listener);
	}

	/**
	 * Creates a TelnetSession that will connect to the specified hostname on the given port
	 * using the default character set once connect is called and allows the developer to
	 * prevent listening of all server Telnet codes from happening
	 */
	public TelnetSession(String hostname, int port, boolean listener) {
		this(hostname, port, null, listener);
	}

	/**
	 * Creates a TelnetSession that will connect to the specified hostname on the given port
	 * using the default character set once connect is called.
	 */
	public TelnetSession(String hostname, int port) {
		this(hostname, port, null, true);
	}

	/**
	 * Creates a TelnetSession, which will connect to the specified hostname on the given
	 * port using the specified character set once connect is called.
	 */
	public TelnetSession(String hostname, int port, String characterSet) {
		this(hostname, port, characterSet, true);
	}

	/**
	 * Creates a TelnetSession that will connect to the specified hostname on the given port
	 * using the specified character set once connect is called and allows the developer to
	 * prevent listening of all server Telnet codes from happening
	 */
	public TelnetSession(String hostname, int port, String characterSet, boolean listener) {
		// Only creates the Telnet object; no connection is opened until connect.
		telnet = new Telnet(hostname, port);
		// A null characterSet leaves both Telnet and sendRaw on the platform default encoding.
		if (characterSet != null) {
			this.characterSet = characterSet;
			telnet.setCharacterSet(characterSet);
		}
		if (listener) {
			// This listener refuses every option: DO is answered with WONT and WILL with DONT.
			telnet.addTelnetListener(new TelnetSessionListener(this));
		}
		script = new TelnetScript(telnet);
	}

	/**
	 * Connects to the hostname and at a given port all tasks are taken care of: logging
	 * in and bring to the System level.
	 */
	public synchronized void connect(String username, String password, int timeout) throws TelnetException {

		// With both values, a login task is followed by a password task. With only one value, a
		// single task ends at the shell prompt. With both null, no task is queued and connect only
		// opens the connection.
		if (username != null && password != null) {
			TelnetTask loginTask = new TelnetTask("Login task", loginPrompt, username, passwordPrompt);
			loginTask.setTerminator(commandTerminator);
			loginTask.setStartPromptRegex(loginPromptRegex);
			loginTask.setEndPromptRegex(passwordPromptRegex);
			loginTask.setRegexMatchLength(regexMatchLength);

			// Timeouts are applied only when positive; the two-argument connect passes -1, which
			// leaves the task defaults.
			if (timeout > 0) {
				loginTask.setStartPromptTimeout(timeout);
				loginTask.setEndPromptTimeout(timeout);
			}

			TelnetTask passwordTask = new TelnetTask("Password task", passwordPrompt, password, shellPrompt);
			passwordTask.setTerminator(commandTerminator);
			passwordTask.setStartPromptRegex(passwordPromptRegex);
			passwordTask.setEndPromptRegex(shellPromptRegex);
			passwordTask.setRegexMatchLength(regexMatchLength);

			// Only the end timeout is set here. This task's start prompt is the login task's end
			// prompt, which the login task already waited for under the timeout.
			if (timeout > 0) {
				passwordTask.setEndPromptTimeout(timeout);
			}

			loginTask.setDebug(telnet.getDebug());
			loginTask.setDebugStream(telnet.getDebugStream());
			passwordTask.setDebug(telnet.getDebug());
			passwordTask.setDebugStream(telnet.getDebugStream());

			// The tasks are queued before telnet.connect, so the first task is already registered
			// as a listener when the server's first output arrives.
			script.addTask(loginTask);
			script.addTask(passwordTask);
		}
		else if (username == null && password != null) {
			TelnetTask passwordTask = new TelnetTask("Password task", passwordPrompt, password, shellPrompt);
			passwordTask.setTerminator(commandTerminator);
			passwordTask.setStartPromptRegex(passwordPromptRegex);
			passwordTask.setEndPromptRegex(shellPromptRegex);
			passwordTask.setRegexMatchLength(regexMatchLength);

			if (timeout > 0) {
				passwordTask.setStartPromptTimeout(timeout);
				passwordTask.setEndPromptTimeout(timeout);
			}

			passwordTask.setDebug(telnet.getDebug());
			passwordTask.setDebugStream(telnet.getDebugStream());

			script.addTask(passwordTask);
		}
		else if (username != null && password == null) {
			TelnetTask loginTask = new TelnetTask("Login task", loginPrompt, username, shellPrompt);
			loginTask.setTerminator(commandTerminator);
			loginTask.setStartPromptRegex(loginPromptRegex);
			loginTask.setEndPromptRegex(shellPromptRegex);
			loginTask.setRegexMatchLength(regexMatchLength);

			if (timeout > 0) {
				loginTask.setStartPromptTimeout(timeout);
				loginTask.setEndPromptTimeout(timeout);
			}

			loginTask.setDebug(telnet.getDebug());
			loginTask.setDebugStream(telnet.getDebugStream());

			script.addTask(loginTask);

		}

		if (timeout > 0) {
			telnet.setTimeout(timeout);
		}

		TelnetTask current = script.head;
		telnet.connect();

		if (current != null) {
			// Polls every 500 ms until the task completes or interrupt is called.
			while (true) {
				if (current == null || current.isComplete() || interrupted == true) {
					break;
				}
				try {
					Thread.sleep(500);
				}
				catch (Exception e) {
				}
			}

			if (current != null && current.isTimedOut()) {
				throw new TelnetTaskTimeoutException(current);
			}

			// This loop stops before the last task; the tail is waited for separately below.
			if (interrupted == false) {
				current = current.nextTask;
			}
			while ((current != null) && (current.nextTask != null)) {
				if (interrupted == true) {
					break;
				}

				while (true) {
					if (current == null || current.isComplete() || interrupted == true) {
						break;
					}
					try {
						Thread.sleep(500);
					}
					catch (Exception e) {
					}
				}
				if (current != null && current.isTimedOut()) {
					throw new TelnetTaskTimeoutException(current);
				}
				else {
					if (current != null) {
						current = current.nextTask;
					}
				}
			}

			// The flag stays set so the tail wait below also stops, cancels the last task and clears it.
			if (interrupted == true) {
				if (current != null && current != script.tail) {
					debug("Interrupting current task.");
					current.cancel();
					debug("Current task interrupted.");
				}
			}
		}

		// Waiting on the tail covers the last task. When only one task was queued, it repeats the
		// wait on the head.
		TelnetTask last = script.tail;
		if (last != null) {
			while ((last != null) && (last.isComplete() == false) && (interrupted == false)) {
				try {
					Thread.sleep(500);
				}
				catch (Exception e) {
				}
			}
			if (interrupted == true) {
				if (last != null) {
					last.cancel();
				}
				interrupted = false;
			}
			if ((last != null) && (last.isTimedOut())) {
				throw new TelnetTaskTimeoutException(last);
			}
		}
		debug("Attempting to cleanup TelnetSession.connect tasks.");
		// Clearing leaves the script empty, so the next send queues its task as the head and it is
		// started at once.
		script.clear();
		debug("Login tasks cleared.");
	}

	/**
	 * Connects to the hostname and at the given port all tasks are taken care of: logging
	 * in and bring to the System level.
	 */
	public synchronized void connect(String username, String password) throws TelnetException {
		connect(username, password, -1);
	}

	/**
	 * Sends a command string to the server using a terminator set by the developer.
	 */
	public synchronized String send(String command, long timeout) throws TelnetException {
		// shellPromptRegex is set for the end prompt, so the shell prompt is what ends this task.
		TelnetTask task = new TelnetTask(null, command, shellPrompt);
		task.setTerminator(commandTerminator);
		task.setEndPromptRegex(shellPromptRegex);
		task.setRegexMatchLength(regexMatchLength);
		script.telnet.debug(command);
		if (timeout > 0) {
			task.setEndPromptTimeout(timeout);
		}
		script.addTask(task);
		// Polling is fixed at 100 ms here; only sendWait uses pollingInterval.
		while (task.isComplete() == false && interrupted == false) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException ie) {
			}
		}
		// The task is cancelled and the flag reset so the next call is not interrupted at once.
		if (interrupted == true) {
			task.cancel();
			interrupted = false;
		}
		if (task.isTimedOut()) {
			throw new TelnetTaskTimeoutException(task);
		}
		// The response is taken before the script is cleared.
		String response = task.getResponse();
		script.clear();
		return response;
	}

	/**
	 * This method is only useful if called within another thread, as send and sendWait are
	 * blocking operations that will prevent this method from executing until their tasks
	 * have complete. If called from within another thread, this method will interrupt the
	 * current task being executed.
	 */
	public void interrupt() {
		// This method is not synchronized, so another thread can set the flag while send, sendWait
		// or connect holds the lock.
		interrupted = true;
		debug("Session has been interrupted via TelnetSession.interrupt");
	}

	/**
	 * Sends a command string to the server using a terminator set by the developer and
	 * waits for the shellPrompt as the final prompt.
	 */
	public synchronized String send(String command) throws TelnetException {
		return send(command, -1);
	}

	/**
	 * Sends a command string to the server using a terminator set by the developer and
	 * waits for the prompt as the final prompt. Will timeout after timeout milliseconds.
	 */
	public synchronized String sendWait(String command, String prompt, long timeout) throws TelnetException {
		return sendWait(command, prompt, false, timeout);
	}

	/**
	 * Sends a command string to the server using a terminator set by the developer and
	 * waits for the prompt as a final prompt. Will timeout after timeout milliseconds.
	 */
	public synchronized String sendWait(String command, String prompt, boolean regex, long timeout) throws TelnetException {
		// Same flow as send, but the task ends at the caller's prompt instead of the shell prompt.
		TelnetTask task = new TelnetTask(null, command, prompt);
		task.setEndPromptRegex(regex);
		task.setRegexMatchLength(regexMatchLength);
		if (timeout > 0) {
			task.setEndPromptTimeout(timeout);
		}
		task.setTerminator(commandTerminator);

		script.addTask(task);

		// Waits pollingInterval milliseconds per check. A negative value makes Thread.sleep throw
		// IllegalArgumentException, which is not caught here.
		while (task.isComplete() == false && interrupted == false) {
			try {
				Thread.sleep(pollingInterval);
			}
			catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		if (interrupted == true) {
			task.cancel();
			interrupted = false;
		}
		if (task.isTimedOut()) {
			throw new TelnetTaskTimeoutException(task);
		}
		String response = task.getResponse();
		script.clear();
		return response;
	}

	/**
	 * Sends a command string to the server using a terminator set by the developer and
	 * waits for the prompt as a final prompt.
	 */
	public synchronized String sendWait(String command, String prompt) throws TelnetException {
		return sendWait(command, prompt, false, -1);
	}

	/**
	 * Sends a command string to the server using a terminator set by the developer and
	 * waits for the prompt as a final prompt.
	 */
	public synchronized String sendWait(String command, String prompt, boolean regex) throws TelnetException {
		return sendWait(command, prompt, regex, -1);
	}

	/**
	 * Sends a command string to the server using a terminator set by the developer and without waiting for comparison
	 * of any prompt. This method is most useful (and primarily used) to send passwords where
	 * the prompt isn't returned to the user.
	 */
	public synchronized void sendNoWait(String command) throws java.io.IOException {
		// Bypasses the script and waits for no prompt; it relies on telnet's output stream being a
		// TelnetOutputStream.
		TelnetOutputStream out = (TelnetOutputStream) telnet.getOutputStream();
		out.println(command, commandTerminator);
	}

	/**
	 * Sends a raw string to the server without terminating it with the commandTerminator. This method can
	 * be used to send command keys like up and down arrows.
	 */
	public synchronized void sendRaw(String data) throws java.io.IOException {
		TelnetOutputStream out = (TelnetOutputStream) telnet.getOutputStream();
		// No terminator is appended, so key sequences go out exactly as encoded.
		if (characterSet == null) {
			out.write(data.getBytes());
		}
		else {
			out.write(data.getBytes(characterSet));
		}
		out.flush();

	}

	/**
	 * Disconnects from the server.
	 */
	public synchronized void disconnect() throws TelnetException {
		telnet.disconnect();
	}

	/**
	 * Returns the login prompt.
	 */
	public synchronized String getLoginPrompt() {
		return loginPrompt;
	}

	/**
	 * Returns the password prompt.
	 */
	public synchronized String getPasswordPrompt() {
		return passwordPrompt;
	}

	/**
	 * Returns the shell prompt.
	 */
	public synchronized String getShellPrompt() {
		return shellPrompt;
	}

	/**
	 * Sets the login prompt.
	 */
	public synchronized void setLoginPrompt(String prompt) {
		setLoginPrompt(prompt, false);
	}

	/**
	 * Sets the login prompt. If the regex flag is set to true, the login prompt is treated
	 * as a regular expression.
	 */
	public synchronized void setLoginPrompt(String loginPrompt, boolean regex) {
		// The prompts apply only to tasks that connect builds after this call.
		this.loginPrompt = loginPrompt;
		this.loginPromptRegex = regex;
	}

	/**
	 * Sets the password prompt.
	 */
	public synchronized void setPasswordPrompt(String prompt) {
		setPasswordPrompt(prompt, false);
	}

	/**
	 * Sets the password prompt. If the regex flag is set to true, the password prompt is
	 * treated as a regular expression.
	 */
	public synchronized void setPasswordPrompt(String prompt, boolean regex) {
		passwordPrompt = prompt;
		passwordPromptRegex = regex;
	}

	/**
	 * Sets the shell prompt.
	 */
	public synchronized void setShellPrompt(String prompt) {
		setShellPrompt(prompt, false);
	}

	/**
	 * Sets the shell prompt. If the regex flag is set to true, the shell prompt is treated
	 * as a regular expression.
	 */
	public synchronized void setShellPrompt(String prompt, boolean regex) {
		shellPrompt = prompt;
		shellPromptRegex = regex;
	}

	/**
	 * Sets the maximum length of the string comparison of prompts that are regular expressions.
	 */
	public synchronized void setRegexMatchLength(int regexMatchLength) {
		// Applies only to tasks created after this call; tasks already queued keep the value they
		// were given.
		this.regexMatchLength = regexMatchLength;
	}

	/**
	 * Returns the maximum length of the string comparison of prompts that are regular expressions.
	 */
	public synchronized int getRegexMatchLength() {
		return this.regexMatchLength;
	}

	/**
	 * Sets the number of milliseconds waited between checks for task completion in sendWait.
	 * The default is 100 milliseconds.
	 */
	public synchronized void setPollingInterval(int pollingInterval) {
		// Read only by sendWait; send and connect poll at fixed intervals.
		this.pollingInterval = pollingInterval;
	}

	/**
	 * Returns the number of milliseconds waited between checks for task completion in sendWait.
	 * The default is 100 milliseconds.
	 */
	public synchronized int getPollingInterval() {
		return pollingInterval;
	}

	class TelnetSessionListener extends TelnetAdapter {
		private TelnetSession session;

		TelnetSessionListener(TelnetSession session) {
			this.session = session;
		}

		public void doOption(DoOptionEvent event) {
			telnet.sendWontOption(event.getOption());
		}

		public void willOption(WillOptionEvent event) {
			telnet.sendDontOption(event.getOption());
		}
	}

	/**
	 * Return the debug setting.
	 */
	public synchronized boolean isDebug() {
		return telnet.getDebug();
	}

	/**
	 * Send a debug message to a debug stream if trace is set to true.
	 */
	public synchronized void debug(String msg) {
		telnet.debug(msg);
	}

	/**
	 * Sets the value of the debug flag.
	 */
	public synchronized void setDebug(boolean enabled) {
		telnet.setDebug(enabled);
	}

	/**
	 * Sets the print stream which debug messages will be sent to.
	 */
	public synchronized void setDebugStream(PrintStream stream) {
		telnet.setDebugStream(stream);
	}

	/**
	 * Gets the print stream to which debug messages are sent.
	 */
	public synchronized PrintStream getDebugStream() {
		return telnet.getDebugStream();
	}

	/**
	 * Returns the command terminator.
	 */
	public synchronized String getCommandTerminator() {
		return commandTerminator;
	}

	/**
	 * Sets the command terminator.
	 */
	public synchronized void setCommandTerminator(String terminator) {
		// Used by tasks created afterwards and by sendNoWait; sendRaw never appends it.
		this.commandTerminator = terminator;
	}

	/**
	 * Returns the port to which the Telnet connection is established.
	 */
	public synchronized int getPort() {
		return telnet.getPort();
	}

	/**
	 * Returns the hostname to which the Telnet connection is established.
	 */
	public synchronized String getHostname() {
		return telnet.getHostname();
	}

	/**
	 * Sets the hostname to which the Telnet connection is established.
	 */
	public synchronized void setHostname(String hostname) {
		telnet.setHostname(hostname);
	}

	/**
	 * Sets the port to which the Telnet connection is established.
	 */
	public synchronized void setPort(int port) {
		telnet.setPort(port);
	}

	/**
	 * Adds a listener for this session to receive events on.
	 */
	public synchronized void addTelnetListener(TelnetListener listener) {
		telnet.addTelnetListener(listener);
	}

	/**
	 * Removes this listener from the session.
	 */
	public synchronized void removeTelnetListener(TelnetListener listener) {
		telnet.removeTelnetListener(listener);
	}

	/**
	 * Causes this method to sleep for a given timeout.
	 */
	public synchronized void pause(long timeout) {
		try {
			// Sleeps while holding the session lock, so other synchronized session calls wait
			// until it returns. interrupt is not blocked by it.
			Thread.sleep(timeout);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns the instance of Telnet held by this TelnetSession.
	 */
	public synchronized Telnet getTelnet() {
		return telnet;
	}

}

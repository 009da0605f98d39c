package com.elrorio.inet.telnet;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A single step of a TelnetScript. It waits for its start prompt, sends its command, then collects
 * output until the end prompt appears. Status moves PENDING, then ACTIVE (armed by the previous
 * task), RUNNING (command sent), and finally COMPLETE (end prompt, cancel or timeout).
 */
public class TelnetTask extends TelnetAdapter implements Serializable {

    /**
     * getStatusString maps any int outside these four to "Unknown".
     */
    public static final int PENDING = 0;
    public static final int ACTIVE = 1;
    public static final int RUNNING = 2;
    public static final int COMPLETE = 3;

    private TelnetScript script = null;
    /**
     * Package-private links, set outside this class. Null at either end marks the first or last
     * task of the chain.
     */
    TelnetTask nextTask = null;
    TelnetTask prevTask = null;
    private String startPrompt;
    private String command;
    private String endPrompt;
    /**
     * buffer gathers text while ACTIVE and is searched for the start prompt. response gathers text
     * while RUNNING and is what getResponse returns. Neither is ever cleared here.
     */
    private StringBuffer buffer = new StringBuffer();
    private StringBuffer response = new StringBuffer();
    private int status = PENDING;

    private String name;
    private String terminator = "\n"; // default terminator

    /**
     * Both are in milliseconds; 120000 is two minutes. The monitors count in whole seconds, so
     * 1500 times out after 2000.
     */
    private long endPromptTimeout = 120000;
    private long startPromptTimeout = 120000;

    private boolean startPromptRegex = false;
    private boolean endPromptRegex =   false;

    private Pattern startPromptPattern = null;
    private Pattern endPromptPattern =   null;

    // number of trailing characters searched when matching a regex prompt
    private int regexMatchLength = 20;

    /**
     * Set only by the monitor threads, just before they cancel the task.
     */
    private boolean timedOut;

    private boolean debug = false;
    private PrintStream debugStream = System.out;


    private TelnetTaskMonitor telnetTaskMonitor;

    /**
     * Create a new TelnetTask with a name.
     */
    public TelnetTask(String name, String startPrompt, String command, String endPrompt) {
        // Validation happens in the delegated constructor. The name may stay null, and getName
        // then returns null.
        this(startPrompt, command, endPrompt);
        this.name = name;
    }

    public TelnetTask(String startPrompt, String command, String endPrompt) {
        // startPrompt may be null. dataReceived then never starts the task.
        if ((command == null) || (endPrompt == null)) {
            throw new IllegalArgumentException("command and endPrompt must not be null");
        } else {
            this.startPrompt = startPrompt;
            this.command = command;
            this.endPrompt = endPrompt;
        }
    }

    /**
     * Get this task's next task.
     *
     * @return the next task or null if this is the last task.
     */
    public TelnetTask getNextTask() {
        return nextTask;
    }

    /**
     * Get this task's previous task.
     *
     * @return the previous task or null if this is the first task.
     */
    public TelnetTask getPreviousTask() {
        return prevTask;
    }

    /**
     * Set the script associated with this task.
     *
     * @param script The TelnetScript to be associated with this task.
     */
    protected void setScript(TelnetScript script) {
        this.script = script;
    }

    /**
     * Get the script associated with this task.
     *
     * @return The TelnetScript associated with this task.
     */
    public TelnetScript getScript() {
        return script;
    }

    private void debug(String msg) {
        if (debug) {
            debugStream.println(msg);
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Set the PrintStream to use for debugging.  By default
     * debug messages are printed to System.out.
     *
     * @param debugStream The PrintStream to use for debugging
     */
    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public PrintStream getDebugStream(){
        return debugStream;
    }

    /**
     * Returns whether or not this task is in debug mode.
     *
     * @return true if in debug mode or false otherwise.
     */
    public boolean getDebug() {
        return debug;
    }

    /**
     * Processes incoming text from telnet server (or service).  Will
     * search for the startPrompt as the connection is established or
     * the endPrompt while the run is in progress.
     *
     * This method will typically only be called by the Telnet client.
     *
     * @param event The TelnetDataReceivedEvent that triggered this method.
     */
    public void dataReceived(TelnetDataReceivedEvent event) {

        // Locks the task so that appends, prompt checks and status changes from successive events
        // do not interleave.
        synchronized (this) {
            if (isActive() && (startPrompt != null)) {

                // The whole buffer is kept, but only its tail is compared.
                buffer.append(event.getData());

                if (startPromptRegex) {
                    // find() searches only the last regexMatchLength characters (default 20),
                    // anywhere within them. A prompt longer than that window can never match as a
                    // whole.
                    if (startPromptPattern.matcher(getCompareString(buffer, regexMatchLength)).find()) {
                        debug("Found start prompt matching regex \"" +
                                startPrompt +
                                "\" for task \"" +
                                getName() +
                                "\" in response \"" +
                                buffer.toString() +
                                "\"");

                        // if this is first task then execute it
                        if (prevTask != null) {
                            // we only execute this task if it was previously
                            // marked as ACTIVE and the last task is complete.
                            if (prevTask.isComplete()) {
                                // Waits for the previous task to finish. Otherwise this command
                                // would be sent while the earlier one is still producing output.
                                execute();
                            }
                        } else {
                            execute();
                        }
                    }
                } else {
                    // The literal prompt must be the very end of the text received so far. If more
                    // text follows it in the same chunk, the later data pushes it off the end and
                    // it is never matched.
                    if ( getCompareString(buffer, startPrompt.length()).endsWith(startPrompt) ) {
                        debug( "Found start prompt matching \"" +
                                startPrompt +
                                "\" for task \"" +
                                getName() +
                                "\" in response \"" +
                                buffer.toString() +
                                "\"");

                        // if this is first task then execute it
                        if (prevTask != null) {
                            // we only execute this task if it was previously
                            // marked as ACTIVE and the last task is complete.
                            if (prevTask.isComplete()) {
                                execute();
                            }
                        } else {
                            execute();
                        }
                    }
                }
            } else if (isRunning()) {
                // Everything received while RUNNING is kept, including the end prompt itself.
                response.append(event.getData());

                if (endPromptRegex) {
                    if (endPromptPattern.matcher(getCompareString(response, regexMatchLength)).find()) {
                        debug("Found end prompt matching regex \"" +
                                endPrompt +
                                "\" for task \"" +
                                getName() +
                                "\" in response \"" +
                                response.toString() +
                                "\"");

                        // COMPLETE is set first so the monitor loop stops. Removing the listener
                        // makes this task ignore any later data.
                        setStatus(COMPLETE);
                        script.telnet.removeTelnetListener(this);
                    }
                } else {
                    if ( getCompareString(response, endPrompt.length()).endsWith(endPrompt) ) {
                        debug( "Found end prompt matching \"" +
                                endPrompt +
                                "\" for task \"" +
                                getName() +
                                "\" in response \"" +
                                response.toString() +
                                "\"");

                        setStatus(COMPLETE);
                        script.telnet.removeTelnetListener(this);
                    }
                }
            }
        }
    }

    /*
        Return the last maxBufferLength characters of the buffer.
     */
    private String getCompareString(StringBuffer buffer, int maxBufferLength) {

        // For example, buffer "host$ " (length 6) with max 20 returns the whole text; with max 2
        // it returns "$ ".
        int bufferLength = buffer.length();
        if (maxBufferLength > bufferLength) {
            return buffer.toString();
        } else {
            return buffer.substring(bufferLength - maxBufferLength);
        }
    }

    /**
     * Execute this task's command on the telnet server and send any needed terminator.  Will
     * also change the task status to "RUNNING" and add next task as a listener if it exists.
     */
    protected void execute() {
        debug("Executing command \"" + command + "\" for task \"" + getName() + "\"");
        // The next task is armed and listening before the command goes out. A start prompt
        // arriving with the reply is therefore not missed.
        if (nextTask != null) {
            nextTask.setStatus(TelnetTask.ACTIVE);
            script.telnet.addTelnetListener(nextTask);
        }

        // RUNNING is set before sending, which starts the end-prompt monitor and fires the start
        // event. Response capture begins before the server can answer.
        setStatus(TelnetTask.RUNNING);
        TelnetOutputStream out =
            (TelnetOutputStream) script.telnet.getOutputStream();

        try {
            // A send failure is reported through fireTaskFailed, not thrown. The status stays
            // RUNNING, so the monitor later times the task out.
            out.println(command, terminator);
            out.flush();
            script.telnet.debug(command+terminator);
        } catch (Exception e) {
            script.fireTaskFailed(this, e);
        }
    }

    /**
     *  Get the command assoicated with this task.
     *
     *  @return The command.
     */
    public String getCommand() {
        return command;
    }

    /**
     * Get the start prompt associated with this task.
     *
     * @return The start prompt.
     */
    public String getStartPrompt() {
        return startPrompt;
    }


    /**
     * Get the end prompt associated with this task.
     *
     * @return The end prompt.
     */
    public String getEndPrompt() {
        return endPrompt;
    }

    /**
     * The current status of this task.
     *
     * @return The status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * The response from the execution of this task.
     *
     * @return The response.
     */
    public String getResponse() {
        return response.toString();
    }

    /**
     * Set the status of this TelnetTask.
     *
     * @param status the new task status
     */
    protected void setStatus(int status) {

        // Every change to RUNNING or ACTIVE starts a new monitor thread. COMPLETE fires the end
        // event on any path, including cancel and timeout.
        this.status = status;
        debug("Changed task status for task \"" +
                getName() +
                "\" running command \"" +
                getCommand() +
                "\" to \"" +
                getStatusString(status) +
                "\""
        );

        if (status == RUNNING) {
            // Kept so that cancel can interrupt the latest RUNNING monitor.
            telnetTaskMonitor = new TelnetTaskMonitor(this);
            telnetTaskMonitor.start();
            script.fireTaskStart(this);
        } else if (status == ACTIVE) {
            TelnetTaskActiveMonitor monitor = new TelnetTaskActiveMonitor(this);
            monitor.start();
        } else if (status == COMPLETE) {
            script.fireTaskEnd(this);
        }
        debug("Change task status for task \"" + getName() + "\" complete.");
    }

    /**
     * Get a String representation of this TelnetTask's status.
     *
     * @param status One of the static status ints.
     * @return A string representation of the status.
     */
    public String getStatusString(int status) {
        String tmp = "Unknown";

        switch (status) {
            case PENDING:
                tmp = "Pending";
                break;
            case ACTIVE:
                tmp = "Active";
                break;
            case RUNNING:
                tmp = "Running";
                break;
            case COMPLETE:
                tmp = "Complete";
                break;
            default:
        }

        return tmp;
    }

    /**
     * Is this task's status "PENDING"?
     *
     * @return true if status is pending or false otherwise.
     */
    public boolean isPending() {
        if (status == PENDING) {
            return true;
        }

        return false;
    }

    /**
     * Is this task's status "ACTIVE"?
     *
     * @return true if status is ACTIVE or false otherwise.
     */
    public boolean isActive() {
        if (status == ACTIVE) {
            return true;
        }

        return false;
    }

    /**
     * Is this task's status "RUNNING"?
     *
     * @return true if status is RUNNING or false otherwise.
     */
    public boolean isRunning() {
        if (status == RUNNING) {
            return true;
        }

        return false;
    }

    /**
     * Is this task's status "COMPLETE"?
     *
     * @return true if status is COMPLETE or false otherwise.
     */
    public boolean isComplete() {
        if (status == COMPLETE) {
            return true;
        }

        return false;
    }

    /**
     * Gets the name of this task.
     *
     * @return The tasks name or null if the task name has not been set.
     */
    public String getName() {
        return name;
    }

    /**
     * The terminator string used when sending the command.
     *
     * @return The terminator string.
     */
    public String getTerminator() {
        return terminator;
    }

    /**
     * Set the terminator string used when sending the command.  Used
     * for when the default of "\n" is not ok.
     *
     * @param terminator The new terminator string to use.
     */
    public void setTerminator(String terminator) {
        this.terminator = terminator;
    }

    /**
     *  Cancel this task and all following tasks, and stop its timeout monitor.
     *
     */
    public void cancel() {
        // COMPLETE is set first so monitor loops end. The recursion then cancels every later task,
        // one call per task, and each fires its own end event.
        setStatus(COMPLETE);

        if (nextTask != null) {
            nextTask.cancel();
        }

        if (telnetTaskMonitor != null) {
            // Cuts the sleep short; the loop then exits because the status is no longer RUNNING.
            telnetTaskMonitor.interrupt();
        }
    }

    /**
     * Get the timeout in milleseconds used for this task.
     *
     * @return The timeout in milleseconds value.
     */
    public long getEndPromptTimeout() {
        return endPromptTimeout;
    }

    public long getStartPromptTimeout() {
        return startPromptTimeout;
    }


    /**
     * Set the timeout to use for this task, i.e. after how long should the client wait for the end prompt to be found?
     *
     * @param endPromptTimeout The timeout in milleseconds value.
     */
    public void setEndPromptTimeout(long endPromptTimeout) {
        this.endPromptTimeout = endPromptTimeout;
    }


    public void setStartPromptTimeout(long startPromptTimeout) {
        this.startPromptTimeout = startPromptTimeout;
    }

    /**
     * Polls once a second while RUNNING. After endPromptTimeout ms it marks the task timed out,
     * cancels it and all later tasks, then fires the timeout event.
     */
    class TelnetTaskMonitor extends Thread {

        private TelnetTask task = null;

        TelnetTaskMonitor(TelnetTask task) {
            this.task = task;
        }

        public void run() {
            long time = 0;

            while(task.isRunning()) {
                try {
                    // An interrupted sleep is ignored but still counted as a full second.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                time += 1000;
                synchronized (task) {
                    if (task.isRunning() && time >= task.getEndPromptTimeout()) {
                        task.timedOut=true; // actually would be great if we knew exactly how long it took to retrieve the prompt
                        task.cancel();
                        script.fireTaskTimeout(task);
                    }
                }
            }
        }
    }

    /**
     * Watches an ACTIVE task the same way, bounded by getEndPromptTimeout.
     */
    class TelnetTaskActiveMonitor extends Thread {

        private TelnetTask task = null;

        TelnetTaskActiveMonitor(TelnetTask task) {
            this.task = task;
        }

        public void run() {
            long time = 0;

            while((task != null) && (task.isActive())) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                time += 1000;
                synchronized (task) {
                    if (task.isActive() && time >= task.getEndPromptTimeout()) {
                        try {
                            task.timedOut=true; // actually would be great if we knew exactly how long it took to retrieve the prompt
                            task.cancel();
                            script.fireTaskTimeout(task);
                        } catch (NullPointerException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Not validated. 0 makes the compared text empty. A negative value makes getCompareString
     * throw StringIndexOutOfBoundsException.
     */
    public void setRegexMatchLength(int matchLength){
        this.regexMatchLength = matchLength;
    }

    public int getRegexMatchLength() {
        return regexMatchLength;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public boolean isEndPromptRegex() {
        return endPromptRegex;
    }

    public boolean isStartPromptRegex() {
        return startPromptRegex;
    }

    /**
     * Compiles the end prompt once, here. An invalid pattern throws TelnetException and leaves the
     * previous flag and pattern unchanged.
     */
    public void setEndPromptRegex(boolean regex) throws TelnetException {
        if (regex) {
            try {
                endPromptPattern = Pattern.compile(endPrompt);

            } catch(Exception e) {
                throw new TelnetException("Invalid end prompt regex: " + e.getMessage());
            }
        } else {
            endPromptPattern = null;
        }
        this.endPromptRegex = regex;
    }

    /**
     * Pattern.compile rejects a null start prompt with NullPointerException, which is reported
     * here as TelnetException.
     */
    public void setStartPromptRegex(boolean regex) throws TelnetException {
        if (regex) {
            try {
                startPromptPattern = Pattern.compile(startPrompt);

            } catch(Exception e) {
                throw new TelnetException("Invalid start prompt regex: " + e.getMessage());
            }
        } else {
            startPromptPattern = null;
        }
        this.startPromptRegex = regex;
    }

}

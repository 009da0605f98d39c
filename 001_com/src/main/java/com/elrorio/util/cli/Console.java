package com.elrorio.util.cli;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

/**
 * Console interface.
 */
public class Console {

    private static final String DEFAULT_ECHO = "";

    /**
     * Created lazily. The volatile field lets close() compare against it without taking the lock.
     */
    private static volatile Console systemConsole;

    /**
     * @return console for System.in/System.out.
     */
    public synchronized static Console systemConsole() {
        // The lock ensures only one system console is ever created.
        if (systemConsole == null) {
            systemConsole = new Console(new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset())), System.out);
        }

        return systemConsole;
    }

    private final BufferedReader reader;
    private final PrintStream writer;

    /**
     * Creates instance of console.
     *
     * @param reader console input reader.
     * @param writer console output stream.
     */
    public Console(Reader reader, PrintStream writer) {
        Parameters.assertNotNull(reader);

        // The reader is wrapped again even if it is already buffered.
        this.reader = new BufferedReader(reader);

        Parameters.assertNotNull(writer);

        this.writer = writer;
    }

    /**
     * Prints object to console.
     *
     * @param message message to be printed.
     */
    public void print(String message) {
        writer.print(message);
    }

    /**
     * Prints object to console, ending line after that.
     *
     * @param message message to be printed.
     */
    public void println(String message) {
        writer.println(message);
    }

    /**
     * Prints empty line.
     */
    public void println() {
        writer.println();
    }

    /**
     * Prints object to console, using supplied template and parameters.
     *
     * @param template  template string.
     * @param arguments template parameters.
     */
    public void printf(String template, Object... arguments) {
        writer.printf(template, arguments);
    }

    /**
     * Prints throwable stacktrace to console.
     *
     * @param error error to be printed.
     */
    public void print(Throwable error) {
        error.printStackTrace(writer);
    }

    /**
     * Prompts user for input on console.
     *
     * @param prompt prompt message.
     * @return input string.
     */
    public String prompt(String prompt) throws IOException {
        return prompt(prompt, false);
    }

    /**
     * Prompts user for input on console, ending prompt with newline.
     *
     * @param prompt  prompt message.
     * @param newLine <code>true</code> if prompt should be ended with newline, <code>false</code> otherwise.
     * @return input string.
     */
    public String prompt(String prompt, boolean newLine) throws IOException {
        print(prompt);

        if (newLine) {
            println();
        }

        return readLine();
    }

    /**
     * With an empty echo, each tick only prints a backspace, erasing what was typed without
     * printing a replacement.
     */
    public String promptMasked(String prompt) throws IOException {
        return promptPassword(prompt, DEFAULT_ECHO, false);
    }

    /**
     * Prompts user for input on console, masking the user input with the echo string.
     *
     * @param prompt prompt message.
     * @return input string.
     */
    public String promptPassword(String prompt, String echo, boolean newLine) throws IOException {
        // The masker overwrites input on its own thread while the line is read. The finally block
        // stops it even if reading throws.
        InputMasker masker = new InputMasker(writer, echo);

        try {
            masker.start();

            return prompt(prompt, newLine);
        } finally {
            // This only sets a flag. The masker thread ends after its current sleep, so it may
            // print one more echo after this returns.
            masker.stop();
        }
    }

    /**
     * Prompts user for predefined set of responses.
     *
     * @param prompt         prompt message.
     * @param validResponses valid user responses.
     * @return response string.
     */
    public String prompt(String prompt, String... validResponses) throws IOException {
        List<String> responsesList = adjustResponses(validResponses);

        String response;

        // Repeats until the answer matches one of the valid responses, ignoring case. The response
        // is returned as typed.
        do {
            response = prompt(prompt);
        } while (!responsesList.contains(response.toUpperCase()));

        return response;
    }

    /**
     * Reads line from console.
     *
     * @return line read from console.
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * Awaits specific keypress.
     *
     * @param target symbol to await for, i.e. key press.
     * @throws IOException read error.
     */
    public void awaitInput(char target) throws IOException {
        int ch;

        // Reads raw bytes from System.in, not from this console's reader. It also returns quietly
        // at end of stream.
        while ((ch = System.in.read()) != -1) {
            if (ch == target) {
                return;
            }
        }
    }

    /**
     * Closes instance of console class.
     * Closes reader and writer members if instance was not created by {@link #systemConsole}.
     */
    public void close() {
        // The shared system console is never closed, so System.in and System.out stay open.
        if (this != systemConsole) {
            IOTools.close(reader);
            IOTools.close(writer);
        }
    }

    private List<String> adjustResponses(String[] responses) {
        List<String> ret = new LinkedList<String>();

        for (String response : responses) {
            ret.add(response.toUpperCase());
        }

        return ret;
    }

    /**
     * Masks input on system console.
     */
    public static class InputMasker implements Runnable {

        private static final String BACKSPACE = "\b";

        private static final String THREAD_NAME = "Console Input Masker";

        private final PrintStream writer;
        private final String echo;

        private Thread thread;
        private int priority;

        private volatile boolean stopped;

        /**
         * Creates instance of input masker.
         *
         * @param writer stream to write echo symbols to (not <code>null</code>).
         * @param echo   echo symbol(s) (not <code>null</code>).
         */
        public InputMasker(PrintStream writer, String echo) {
            Parameters.assertNotNull(writer);

            this.writer = writer;
            // Each tick first backspaces over the character just typed, then prints the echo in
            // its place.
            this.echo = BACKSPACE + echo;
        }

        /**
         * Starts masker thread.
         */
        public void start() {
            stopped = false;
            thread = new Thread(this, THREAD_NAME);
            thread.start();
        }

        /**
         * Stops masker thread.
         */
        public void stop() {
            stopped = true;
        }

        /**
         * Masks console input until stopped.
         */
        public void run() {
            // Runs at maximum priority so the overwriting keeps up with typing. The finally block
            // restores the saved priority.
            raiseThreadPriority();

            try {
                while (!stopped) {
                    replaceCurrentSymbol();

                    awaitNextSymbol();
                }
            } finally {
                restoreThreadPriority();

                cleanup();
            }
        }

        private void raiseThreadPriority() {
            priority = Thread.currentThread().getPriority();

            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        }

        private void restoreThreadPriority() {
            Thread.currentThread().setPriority(priority);
        }

        private void replaceCurrentSymbol() {
            writer.print(echo);
        }

        private void awaitNextSymbol() {
            try {
                // Overwrites roughly once per millisecond.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Keeps the interrupt status and ends the loop.
                Thread.currentThread().interrupt();

                stopped = true;
            }
        }

        private void cleanup() {
            thread = null;
        }

    }

}

/*
 * Runs an interactive shell over SSH. connect builds a session through SshConnectors, opens a
 * session channel, requests a vt100 pseudo terminal and a shell, and exposes the channel as an
 * output stream for commands. A daemon reader thread decodes server output as UTF-8 and raises one
 * data event per char to the listeners. The connection fields are guarded by the instance lock.
 * disconnect closes both connections and raises a disconnected event only if a channel was open,
 * whether the caller invokes it or the reader does when the server ends the channel.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.protocol.v2.connection.SessionChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.messages.Opcode;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Parameters;
import com.elrorio.util.log.DebugStreamLogger;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Interactive SSH shell client: opens a session channel with a pseudo terminal and a shell.
 * Everything the server sends is passed to the listeners one character at a time, from a reader
 * thread; commands are written to {@link #getOutputStream()}.
 */
public class Ssh {

    /**
     * Fixed values of the pty request: terminal type, 80 columns and 24 rows; connect sends the
     * pixel sizes as 0.
     */
    private static final String TERMINAL_TYPE = "vt100";
    private static final int TERMINAL_WIDTH = 80;
    private static final int TERMINAL_HEIGHT = 24;

    private final SshParameters parameters;
    private final SshConfiguration configuration;
    /**
     * Copy-on-write, so raiseEvent iterates a snapshot and listeners may be added or removed from
     * any thread, even from inside a callback, without locking.
     */
    private final List<SshListener> listeners = new CopyOnWriteArrayList<SshListener>();
    private boolean echo = true;
    private boolean debug;
    private PrintStream debugStream = System.out;
    private int timeout;
    /**
     * These two fields and out are set together in connect and cleared together in close;
     * isConnected looks only at channelConnection.
     */
    private SessionConnection sessionConnection;
    private SessionChannelConnection channelConnection;
    private OutputStream out;
    private Thread reader;

    public Ssh(SshParameters parameters, SshConfiguration configuration) {
        Parameters.assertNotNull(parameters);
        this.parameters = new SshParameters(parameters);
        Parameters.assertNotNull(configuration);
        this.configuration = configuration;
    }

    public Ssh(SshParameters parameters) {
        this(parameters, SshConfiguration.defaultClientConfiguration());
    }

    public synchronized boolean getEcho() {
        return echo;
    }

    /**
     * Whether the server echoes the input back; the pseudo terminal is requested with the ECHO
     * mode set accordingly.
     */
    public synchronized void setEcho(boolean value) {
        echo = value;
    }

    public synchronized boolean getDebug() {
        return debug;
    }

    public synchronized void setDebug(boolean value) {
        debug = value;
    }

    public synchronized PrintStream getDebugStream() {
        return debugStream;
    }

    public synchronized void setDebugStream(PrintStream stream) {
        debugStream = stream;
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    /**
     * Connection timeout in milliseconds; 0 keeps the one of the SSH parameters.
     */
    public synchronized void setTimeout(int value) {
        Parameters.assertGreaterOrEqual(value, 0, "Bad timeout value.");
        timeout = value;
    }

    public void addSshListener(SshListener listener) {
        Parameters.assertNotNull(listener);
        listeners.add(listener);
    }

    public void removeSshListener(SshListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isConnected() {
        // A channel the server has closed reads as disconnected here even before the reader thread
        // gets to call disconnect.
        return channelConnection != null && !channelConnection.closed();
    }

    /**
     * Null while not connected.
     */
    public synchronized OutputStream getOutputStream() {
        return out;
    }

    public synchronized void connect() throws SshException {
        // A second call while connected does nothing, so the existing session and reader stay in
        // place.
        if (isConnected()) {
            return;
        }
        try {
            // The timeout override goes on a new SshParameters built from the stored one, so the
            // stored parameters keep their own timeout; for example, setTimeout(5000) gives this
            // attempt 5000 ms.
            SshParameters connectParameters = new SshParameters(parameters);
            if (timeout > 0) {
                connectParameters.setConnectionTimeout(timeout);
            }
            // The protocol logger logs at FINE only when debug is on; otherwise level OFF silences
            // it.
            Connector<SessionConnection> connector = SshConnectors.sessionConnector(connectParameters, configuration,
                DebugStreamLogger.systemOutLogger(debug ? Level.FINE : Level.OFF));
            sessionConnection = connector.connect();
            channelConnection = sessionConnection.openSessionChannel(false);
            // ECHO is the only terminal mode sent, as 1 when echo is on and 0 when it is off.
            List<TerminalMode> modes = Arrays.asList(new TerminalMode(Opcode.ECHO, echo ? 1 : 0));
            channelConnection.pseudoTerminal(TERMINAL_TYPE, TERMINAL_WIDTH, TERMINAL_HEIGHT, 0, 0, modes, true);
            channelConnection.shell(true);
            out = new SyncRawConnection.ConnectionOutputStream(channelConnection);
        } catch (Exception e) {
            // Clears partly built state, such as a session whose pty or shell request failed, so
            // isConnected stays false. The cause is then wrapped, with its toString used when it
            // has no message.
            close();
            throw new SshException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        debug("Connected to " + parameters.getHostname() + ":" + parameters.getPort());
        // The reader starts before the connected event, and connect still holds the lock while
        // listeners run, so data events from the reader thread may reach a listener first.
        startReader(channelConnection);
        raiseEvent(new SshConnectedEvent(this));
    }

    public void disconnect() {
        boolean wasConnected;
        synchronized (this) {
            // The check and the close happen under the lock, but the event is raised after the
            // lock is released; a second call finds no channel and raises nothing.
            wasConnected = channelConnection != null;
            close();
        }
        if (wasConnected) {
            debug("Disconnected from " + parameters.getHostname());
            raiseEvent(new SshDisconnectedEvent(this));
        }
    }

    private void close() {
        // The channel is closed before its session. Nulling the fields afterwards makes
        // isConnected false and getOutputStream return null.
        if (channelConnection != null) {
            channelConnection.close();
        }
        if (sessionConnection != null) {
            sessionConnection.close();
        }
        channelConnection = null;
        sessionConnection = null;
        out = null;
    }

    private void startReader(final SessionChannelConnection channel) {
        reader = new Thread(new Runnable() {
            public void run() {
                read(channel);
            }
        }, "Ssh reader " + parameters.getHostname());
        // Daemon, so a reader still blocked on the channel does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Passes the server output on until the channel ends; a channel ended by the server
     * disconnects the client.
     */
    private void read(SessionChannelConnection channel) {
        try {
            // UTF-8 decoding joins multi-byte sequences into one char; a character outside the
            // Basic Multilingual Plane arrives as two events, one per UTF-16 unit.
            Reader in = new InputStreamReader(new SyncRawConnection.ConnectionInputStream(channel), StandardCharsets.UTF_8);
            for (int ch = in.read(); ch != -1; ch = in.read()) {
                raiseEvent(new SshDataReceivedEvent(this, (char) ch));
            }
        } catch (Exception e) {
            // Read errors, and exceptions thrown by a listener inside raiseEvent, end the loop
            // just as end of stream does.
            debug("Reading failed: " + e);
        }
        synchronized (this) {
            // If this channel is no longer current, the caller has already disconnected or
            // reconnected. Returning here avoids closing a newer session or raising a second
            // disconnected event.
            if (channel != channelConnection) {
                return;
            }
        }
        disconnect();
    }

    private void raiseEvent(SshEvent event) {
        // A listener that throws stops delivery to the listeners after it, and the exception
        // reaches the caller.
        for (SshListener listener : listeners) {
            event.accept(listener);
        }
    }

    private void debug(String message) {
        // Read into a local so the null check and println use the same stream if setDebugStream
        // runs meanwhile.
        PrintStream stream = debugStream;
        if (debug && stream != null) {
            stream.println(message);
        }
    }

    @Override
    public String toString() {
        return "Ssh {host=" + parameters.getHostname() + ", port=" + parameters.getPort() + ", connected=" + isConnected() + '}';
    }
}

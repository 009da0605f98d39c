/*
 * Client view of a session channel. Each request method builds the matching channel request
 * addressed to the peer's remoteId and sends it. For pty-req, env, shell, exec, subsystem and
 * break, it then passes the wantReply flag to processRequestResult from ChannelConnection.
 * window-change and signal take no wantReply and return right after sending. The exit status the
 * peer reports arrives through the handle method and is kept for exitStatus to return.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestBreak;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestShell;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSignal;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSubsystem;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.MessageConnection;
import com.elrorio.util.net.connection.SyncMessageConnection;

import java.util.List;

public class SessionChannelConnection extends ChannelConnection
        implements SshMsgChannelRequestExitStatus.Handler {

    /**
     * Boxed so that null can mean no exit-status message has been handled yet.
     */
    private Integer exitStatus;

    public SessionChannelConnection(
            SyncMessageConnection<Message> base,
            int localId,
            int remoteId,
            long localInitialWindowSize,
            int localMaxPacketSize,
            long remoteInitialWindowSize,
            int remoteMaxPacketSize,
            boolean closeConfirmationRequired) {
        super(base, localId, remoteId, localInitialWindowSize, localMaxPacketSize, remoteInitialWindowSize, remoteMaxPacketSize, closeConfirmationRequired);
    }

    public void pseudoTerminal(String terminalEnvironmentVariable, int terminalCharactersWidth,
                               int terminalRowsHeight, int terminalPixelsWidth, int terminalPixelsHeight, List<TerminalMode> terminalModes, boolean wantReply) throws Connection.ConnectionException {
        send(new SshMsgChannelRequestPtyReq(remoteId, wantReply, terminalEnvironmentVariable, terminalCharactersWidth, terminalRowsHeight, terminalPixelsWidth, terminalPixelsHeight, terminalModes));
        processRequestResult(wantReply);
    }

    public void environmentVariable(String name, String value, boolean wantReply) throws Connection.ConnectionException {
        send(new SshMsgChannelRequestEnv(remoteId, wantReply, name, value));
        processRequestResult(wantReply);
    }

    /**
     * shell, exec and subsystem each send one request and share the same reply step through
     * processRequestResult(wantReply).
     */
    public void shell(boolean wantReply) throws Connection.ConnectionException {
        send(new SshMsgChannelRequestShell(remoteId, wantReply));
        processRequestResult(wantReply);
    }

    public void exec(String command, boolean wantReply) throws Connection.ConnectionException {
        send(new SshMsgChannelRequestExec(remoteId, wantReply, command));
        processRequestResult(wantReply);
    }

    public void subsystem(String subsystemName, boolean wantReply) throws Connection.ConnectionException {
        send(new SshMsgChannelRequestSubsystem(remoteId, wantReply, subsystemName));
        processRequestResult(wantReply);
    }

    public void windowChange(int terminalCharactersWidth, int terminalRowsHeight,
                             int terminalPixelsWidth, int terminalPixelsHeight) throws Connection.ConnectionException {
        send(new SshMsgChannelRequestWindowChange(remoteId, terminalCharactersWidth, terminalRowsHeight, terminalPixelsWidth, terminalPixelsHeight));
    }

    public void signal(String signalName) throws Connection.ConnectionException {
        send(new SshMsgChannelRequestSignal(remoteId, signalName));
    }

    /**
     * Sends the enum's code string, so signal(Signal) and signal(String) put the same message on
     * the wire.
     */
    public void signal(Signal signal) throws Connection.ConnectionException {
        signal(signal.code);
    }

    /**
     * The break length goes into the message in milliseconds exactly as given; nothing here checks
     * its range.
     */
    public void breakSignal(int breakLengthMillis, boolean wantReply) throws Connection.ConnectionException {
        send(new SshMsgChannelRequestBreak(remoteId, wantReply, breakLengthMillis));
        processRequestResult(wantReply);
    }

    /**
     * Null until the peer's exit-status has been handled, so check for null before unboxing.
     */
    public Integer exitStatus() {
        return exitStatus;
    }

    /**
     * Keeps only the latest value if the peer sends more than one exit-status.
     */
    @Override
    public void handle(SshMsgChannelRequestExitStatus message, MessageConnection<Message> connection) {
        this.exitStatus = message.exitStatus;
    }

}

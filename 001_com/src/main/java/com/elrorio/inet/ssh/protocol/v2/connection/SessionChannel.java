/*
 * Holds the session state the receiving side collects from channel requests. pty-req, env and
 * window-change messages reach the handle methods, which store the terminal type, size, modes and
 * environment variables, then call sendRequestSuccess with the request's wantReply flag. Other
 * code reads the stored values through the accessors, marks the channel with setOccupied and
 * reports a finished command with exitStatus. Ids, windows and the closed flag come from Channel.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionChannel extends Channel
        implements SshMsgChannelRequestPtyReq.Handler, SshMsgChannelRequestEnv.Handler, SshMsgChannelRequestWindowChange.Handler {

    /**
     * Concurrent map, so values can be read while further env requests arrive. A second env with
     * the same name replaces the first, and a null name or value throws.
     */
    private final Map<String, String> environmentVariables;
    /**
     * One-way flag: setOccupied sets it and nothing in this class clears it.
     */
    private boolean occupied;

    /**
     * Null, and the four sizes 0, until a pty-req arrives.
     */
    private String terminalEnvironmentVariable;
    private int terminalCharactersWidth;
    private int terminalRowsHeight;
    private int terminalPixelsWidth;
    private int terminalPixelsHeight;
    /**
     * Starts as the immutable empty list, so callers see an empty list rather than null before a
     * pty-req. Afterwards it is the list taken from the message.
     */
    private List<TerminalMode> terminalModes;

    public SessionChannel(
            MessageConnection<Message> connection,
            int localId,
            int remoteId,
            long localInitialWindowSize,
            int localMaxPacketSize,
            long remoteInitialWindowSize,
            int remoteMaxPacketSize) {
        super(connection, localId, remoteId, localInitialWindowSize, localMaxPacketSize, remoteInitialWindowSize, remoteMaxPacketSize);
        environmentVariables = new ConcurrentHashMap<>();
        terminalModes = Collections.emptyList();
    }

    /**
     * Replaces all terminal settings at once, so a later pty-req overwrites the earlier one
     * completely.
     */
    @Override
    public void handle(SshMsgChannelRequestPtyReq message, MessageConnection<Message> connection) {
        terminalEnvironmentVariable = message.terminalEnvironmentVariable;
        terminalCharactersWidth = message.terminalCharactersWidth;
        terminalRowsHeight = message.terminalRowsHeight;
        terminalPixelsWidth = message.terminalPixelsWidth;
        terminalPixelsHeight = message.terminalPixelsHeight;
        terminalModes = message.terminalModes;
        sendRequestSuccess(message.wantReply);
    }

    @Override
    public void handle(SshMsgChannelRequestEnv message, MessageConnection<Message> connection) {
        environmentVariables.put(message.name, message.value);
        sendRequestSuccess(message.wantReply);
    }

    /**
     * Updates only the four size fields. Terminal type and modes stay as the last pty-req set
     * them.
     */
    @Override
    public void handle(SshMsgChannelRequestWindowChange message, MessageConnection<Message> connection) {
        terminalCharactersWidth = message.terminalCharactersWidth;
        terminalRowsHeight = message.terminalRowsHeight;
        terminalPixelsWidth = message.terminalPixelsWidth;
        terminalPixelsHeight = message.terminalPixelsHeight;
        sendRequestSuccess(message.wantReply);
    }

    public boolean occupied() {
        return occupied;
    }

    public void setOccupied() {
        this.occupied = true;
    }

    /**
     * Returns the live map, not a copy, so edits by the caller and later env requests are visible
     * in both directions.
     */
    public Map<String, String> environmentVariables() {
        return environmentVariables;
    }

    public String terminalEnvironmentVariable() {
        return terminalEnvironmentVariable;
    }

    public int terminalCharactersWidth() {
        return terminalCharactersWidth;
    }

    public int terminalRowsHeight() {
        return terminalRowsHeight;
    }

    public int terminalPixelsWidth() {
        return terminalPixelsWidth;
    }

    public int terminalPixelsHeight() {
        return terminalPixelsHeight;
    }

    public List<TerminalMode> terminalModes() {
        return terminalModes;
    }

    /**
     * Sends an exit-status request addressed to the peer's channel id, remoteId.
     */
    public void exitStatus(int exitStatus) {
        send(new SshMsgChannelRequestExitStatus(remoteId, exitStatus));
    }

    @Override
    public String toString() {
        return "SessionChannel {"
                + "localId=" + localId
                + ", remoteId=" + remoteId
                + ", localWindow=" + localWindow
                + ", localWindowMinSize=" + localWindowMinSize
                + ", localMaxPacketSize=" + localMaxPacketSize
                + ", remoteWindow=" + remoteWindow
                + ", remoteMaxPacketSize=" + remoteMaxPacketSize
                + ", environmentVariables=" + environmentVariables
                + ", occupied=" + occupied
                + ", closed=" + closed
                + '}';
    }

}

/*
 * Registers the session-related connection messages with a MessageCodec. Three top-level entries
 * bind message numbers to codecs: 90 to the channel-open codec, 91 to the open-confirmation codec
 * and 98 to the channel-request codec. The open and request codecs are built from CHANNEL_ENTRIES
 * and REQUEST_ENTRIES, where each entry pairs a name string with its own codec and message class.
 * init installs these entries, then passes the codec on to ConnectionMessages.init.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenConfirmationCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenDirectTcpIpCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenSessionCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestBreakCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestEnvCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestExecCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestExitStatusCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestPtyReqCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestShellCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestSignalCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestSubsystemCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelRequestWindowChangeCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenDirectTcpIp;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenSession;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestBreak;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestShell;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSignal;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSubsystem;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;

public class SessionConnectionMessages {

    /**
     * The message classes the channel-open codec under number 90 can yield, given to its
     * MessageCodec entry. It lists the same two classes as CHANNEL_ENTRIES.
     */
    public static final Class[] CHANNEL_TYPES = {
            SshMsgChannelOpenSession.class,
            SshMsgChannelOpenDirectTcpIp.class
    };

    /**
     * The nine request classes, the same set as REQUEST_ENTRIES, registered together under number
     * 98 because one codec handles them all.
     */
    public static final Class[] REQUEST_TYPES = {
            SshMsgChannelRequestPtyReq.class,
            SshMsgChannelRequestEnv.class,
            SshMsgChannelRequestShell.class,
            SshMsgChannelRequestExec.class,
            SshMsgChannelRequestSubsystem.class,
            SshMsgChannelRequestWindowChange.class,
            SshMsgChannelRequestSignal.class,
            SshMsgChannelRequestBreak.class,
            SshMsgChannelRequestExitStatus.class,
    };

    /**
     * Each entry ties a channel type name to the codec and class for that open message. A new
     * channel type added here also needs its class in CHANNEL_TYPES to be registered under 90.
     */
    public static final SshMsgChannelOpenCodec.Entry[] CHANNEL_ENTRIES = {
            new SshMsgChannelOpenCodec.Entry("session", new SshMsgChannelOpenSessionCodec(), SshMsgChannelOpenSession.class),
            new SshMsgChannelOpenCodec.Entry("direct-tcpip", new SshMsgChannelOpenDirectTcpIpCodec(), SshMsgChannelOpenDirectTcpIp.class),
    };

    /**
     * Same scheme for channel requests: each name string is paired with a codec and class, for
     * example "exec" with SshMsgChannelRequestExecCodec and SshMsgChannelRequestExec. A new
     * request type also belongs in REQUEST_TYPES.
     */
    public static final SshMsgChannelRequestCodec.Entry[] REQUEST_ENTRIES = {
            new SshMsgChannelRequestCodec.Entry("pty-req", new SshMsgChannelRequestPtyReqCodec(), SshMsgChannelRequestPtyReq.class),
            new SshMsgChannelRequestCodec.Entry("env", new SshMsgChannelRequestEnvCodec(), SshMsgChannelRequestEnv.class),
            new SshMsgChannelRequestCodec.Entry("shell", new SshMsgChannelRequestShellCodec(), SshMsgChannelRequestShell.class),
            new SshMsgChannelRequestCodec.Entry("exec", new SshMsgChannelRequestExecCodec(), SshMsgChannelRequestExec.class),
            new SshMsgChannelRequestCodec.Entry("subsystem", new SshMsgChannelRequestSubsystemCodec(), SshMsgChannelRequestSubsystem.class),
            new SshMsgChannelRequestCodec.Entry("window-change", new SshMsgChannelRequestWindowChangeCodec(), SshMsgChannelRequestWindowChange.class),
            new SshMsgChannelRequestCodec.Entry("signal", new SshMsgChannelRequestSignalCodec(), SshMsgChannelRequestSignal.class),
            new SshMsgChannelRequestCodec.Entry("break", new SshMsgChannelRequestBreakCodec(), SshMsgChannelRequestBreak.class),
            new SshMsgChannelRequestCodec.Entry("exit-status", new SshMsgChannelRequestExitStatusCodec(), SshMsgChannelRequestExitStatus.class),
    };

    /**
     * Must stay below the two tables above, because static fields initialize in textual order and
     * the codecs here are built from CHANNEL_ENTRIES and REQUEST_ENTRIES.
     */
    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(90, new SshMsgChannelOpenCodec(CHANNEL_ENTRIES), CHANNEL_TYPES),
            new MessageCodec.Entry(91, new SshMsgChannelOpenConfirmationCodec(), SshMsgChannelOpenConfirmation.class),
            new MessageCodec.Entry(98, new SshMsgChannelRequestCodec(REQUEST_ENTRIES), REQUEST_TYPES),
    };

    /**
     * Sets this class's entries first, hands the codec returned by set to ConnectionMessages.init
     * and returns that call's result.
     */
    public static MessageCodec init(MessageCodec codec) {
        return ConnectionMessages.init(codec.set(ENTRIES));
    }

    /**
     * Private so the class is never instantiated; it only holds static tables and init.
     */
    private SessionConnectionMessages() {
    }

}

/*
 * Lists the connection-protocol message numbers that a MessageCodec must handle, each with its
 * codec and, for every entry but 80, a message class. init registers the whole table on a codec in
 * one call.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelCloseCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelDataCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelEofCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelExtendedDataCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelOpenFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelSuccessCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgChannelWindowAdjustCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgGlobalRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgRequestFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;

/**
 * Codec table for the channel-independent messages of the SSH connection protocol (RFC 4254):
 * global requests, request failure, and the channel messages other than open, open confirmation
 * and channel request, which SessionConnectionMessages adds.
 */
public class ConnectionMessages {

    /**
     * The numbers follow RFC 4254: 80 global request, 82 request failure, 92 open failure, 93
     * window adjust, 94 data, 95 extended data, 96 EOF, 97 close, 99 success and 100 failure. The
     * global request entry alone is built without a message class.
     */
    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(80, new SshMsgGlobalRequestCodec()),
            new MessageCodec.Entry(82, new SshMsgRequestFailureCodec(), SshMsgRequestFailure.class),
            new MessageCodec.Entry(92, new SshMsgChannelOpenFailureCodec(), SshMsgChannelOpenFailure.class),
            new MessageCodec.Entry(93, new SshMsgChannelWindowAdjustCodec(), SshMsgChannelWindowAdjust.class),
            new MessageCodec.Entry(94, new SshMsgChannelDataCodec(), SshMsgChannelData.class),
            new MessageCodec.Entry(95, new SshMsgChannelExtendedDataCodec(), SshMsgChannelExtendedData.class),
            new MessageCodec.Entry(96, new SshMsgChannelEofCodec(), SshMsgChannelEof.class),
            new MessageCodec.Entry(97, new SshMsgChannelCloseCodec(), SshMsgChannelClose.class),
            new MessageCodec.Entry(99, new SshMsgChannelSuccessCodec(), SshMsgChannelSuccess.class),
            new MessageCodec.Entry(100, new SshMsgChannelFailureCodec(), SshMsgChannelFailure.class),
    };

    /**
     * Registers these entries on codec and returns it.
     */
    public static MessageCodec init(MessageCodec codec) {
        return codec.set(ENTRIES);
    }

    /**
     * Holds only a static table; never instantiated.
     */
    private ConnectionMessages() {
    }
}

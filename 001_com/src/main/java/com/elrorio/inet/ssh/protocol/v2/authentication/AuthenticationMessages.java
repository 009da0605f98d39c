/*
 * Maps the SSH message numbers of authentication failure, success and banner to their codecs and
 * message classes for a MessageCodec.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthBannerCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthSuccessCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthBanner;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthSuccess;

/**
 * Codec table for the authentication messages shared by every method (RFC 4252): failure,
 * success and banner.
 */
public class AuthenticationMessages {

    /**
     * Each entry pairs a message number with its codec and message class: 51 is
     * SSH_MSG_USERAUTH_FAILURE, 52 SUCCESS and 53 BANNER.
     */
    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(51, new SshMsgUserAuthFailureCodec(), SshMsgUserAuthFailure.class),
            new MessageCodec.Entry(52, new SshMsgUserAuthSuccessCodec(), SshMsgUserAuthSuccess.class),
            new MessageCodec.Entry(53, new SshMsgUserAuthBannerCodec(), SshMsgUserAuthBanner.class),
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
    private AuthenticationMessages() {
    }
}

/*
 * Supplies message codec entries for password authentication: request messages under number 50,
 * where the method name password covers both the plain and the new-password request classes, and
 * the password change request under 60. Instances apply their stored entries to a codec through
 * update, while the static init sets ENTRIES and then hands the codec to
 * AuthenticationMessages.init.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPasswdChangeReqCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPasswordCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPasswdChangeReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNewPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.util.CollectionTools;
import com.elrorio.util.Parameters;

import java.util.Collection;

public class PasswordAuthenticationMessages implements MessageCodec.Factory {

    /**
     * Every request class encoded under number 50, including the new-password variant.
     */
    public static final Class[] REQUEST_TYPES = {
            SshMsgUserAuthRequestNone.class,
            SshMsgUserAuthRequestPassword.class,
            SshMsgUserAuthRequestNewPassword.class
    };

    /**
     * The password method lists two message classes, so both are written with one codec under that
     * name.
     */
    public static final SshMsgUserAuthRequestCodec.Entry[] METHOD_ENTRIES = {
            new SshMsgUserAuthRequestCodec.Entry("none", new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
            new SshMsgUserAuthRequestCodec.Entry("password", new SshMsgUserAuthRequestPasswordCodec(), SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class)
    };

    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(METHOD_ENTRIES), REQUEST_TYPES),
            new MessageCodec.Entry(60, new SshMsgUserAuthPasswdChangeReqCodec(), SshMsgUserAuthPasswdChangeReq.class)
    };

    /**
     * Sets these entries first, then passes the result of set to AuthenticationMessages.init and
     * returns what that call returns.
     */
    public static MessageCodec init(MessageCodec codec) {
        return AuthenticationMessages.init(codec.set(ENTRIES));
    }

    /**
     * The default instance merges the general entries with these into one array, with the general
     * entries first.
     */
    public static PasswordAuthenticationMessages defaultMessages() {

        Collection<MessageCodec.Entry> entries = CollectionTools.collect(AuthenticationMessages.ENTRIES, ENTRIES);
        return new PasswordAuthenticationMessages(entries.toArray(new MessageCodec.Entry[entries.size()]));
    }

    private final MessageCodec.Entry[] entries;

    public PasswordAuthenticationMessages(MessageCodec.Entry ... entries) {
        Parameters.assertNotNull(entries);
        this.entries = entries;
    }

    @Override
    public MessageCodec update(MessageCodec codec) {
        return codec.set(entries);
    }
}

/*
 * Supplies message codec entries for keyboard-interactive authentication: request messages under
 * number 50, with each method name mapped to its own codec and class, plus the info request and
 * response under 60 and 61. The default instance merges these with the general
 * AuthenticationMessages.ENTRIES, and update installs the stored entries into a session's codec.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthInfoRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthInfoResponseCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestKeyboardInteractiveCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoResponse;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestKeyboardInteractive;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.util.CollectionTools;
import com.elrorio.util.Parameters;

import java.util.Collection;

public class KeyboardInteractiveMessages implements MessageCodec.Factory {

    /**
     * All request classes that the number-50 entry encodes; the method table below picks the codec
     * for each class.
     */
    public static final Class[] REQUEST_TYPES = {
            SshMsgUserAuthRequestNone.class,
            SshMsgUserAuthRequestKeyboardInteractive.class
    };

    /**
     * Maps each method name string to its request codec and message class, for example
     * keyboard-interactive to SshMsgUserAuthRequestKeyboardInteractive.
     */
    public static final SshMsgUserAuthRequestCodec.Entry[] METHOD_ENTRIES = {
            new SshMsgUserAuthRequestCodec.Entry("none", new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
            new SshMsgUserAuthRequestCodec.Entry("keyboard-interactive", new SshMsgUserAuthRequestKeyboardInteractiveCodec(), SshMsgUserAuthRequestKeyboardInteractive.class)
    };

    /**
     * Number 60 maps to the info request here but to the password change request in
     * PasswordAuthenticationMessages.
     */
    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(METHOD_ENTRIES), REQUEST_TYPES),
            new MessageCodec.Entry(60, new SshMsgUserAuthInfoRequestCodec(), SshMsgUserAuthInfoRequest.class),
            new MessageCodec.Entry(61, new SshMsgUserAuthInfoResponseCodec(), SshMsgUserAuthInfoResponse.class),
    };

    /**
     * Puts the general authentication entries first and these after them, then copies the combined
     * collection into the array that the constructor keeps.
     */
    public static KeyboardInteractiveMessages defaultMessages() {
        Collection<MessageCodec.Entry> entries = CollectionTools.collect(AuthenticationMessages.ENTRIES, ENTRIES);
        return new KeyboardInteractiveMessages(entries.toArray(new MessageCodec.Entry[entries.size()]));
    }

    private final MessageCodec.Entry[] entries;

    public KeyboardInteractiveMessages(MessageCodec.Entry ... entries) {
        Parameters.assertNotNull(entries);
        this.entries = entries;
    }

    @Override
    public MessageCodec update(MessageCodec codec) {
        return codec.set(entries);
    }
}

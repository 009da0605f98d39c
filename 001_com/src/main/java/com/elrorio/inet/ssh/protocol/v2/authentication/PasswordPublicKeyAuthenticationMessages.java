/*
 * Builds message codec entries for SSH user authentication requests that use the "none",
 * "password" or "publickey" methods. All three share message number 50, and a nested request codec
 * picks the per-method codec by method name. The entries can be applied two ways: the static init
 * puts them on an existing codec and then passes that codec to AuthenticationMessages.init, while
 * defaultMessages bundles AuthenticationMessages.ENTRIES with them into a factory whose update
 * applies them later. Number 60 has two meanings, so neither reply is included by default;
 * separate helpers register either the password change request or the public key OK reply.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPasswdChangeReqCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPkOkCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPasswordCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPasswdChangeReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNewPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.util.CollectionTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.security.PublicKey;
import java.util.Collection;

public class PasswordPublicKeyAuthenticationMessages implements MessageCodec.Factory {

    /**
     * These are the request classes bound to number 50, and each one also appears in one of the
     * method entries, which ties it to its method name.
     */
    public static final Class[] REQUEST_TYPES = {
            SshMsgUserAuthRequestNone.class,
            SshMsgUserAuthRequestPassword.class,
            SshMsgUserAuthRequestNewPassword.class,
            SshMsgUserAuthRequestPublicKey.class,
            SshMsgUserAuthRequestPublicKeySignature.class
    };

    /**
     * The request entry is set first, and the codec returned by set is then passed to
     * AuthenticationMessages.init; that call's result is returned.
     */
    public static MessageCodec init(MessageCodec codec) {
        return AuthenticationMessages.init(codec.set(entries()));
    }

    public static PasswordPublicKeyAuthenticationMessages defaultMessages() {
        // Joins the common entries and this class's request entry into a single array, common ones
        // first, so that one update call applies the whole set.
        Collection<MessageCodec.Entry> entries =
                CollectionTools.collect(new MessageCodec.Entry[][]{AuthenticationMessages.ENTRIES, entries()});
        return new PasswordPublicKeyAuthenticationMessages(entries.toArray(new MessageCodec.Entry[entries.size()]));
    }

    /**
     * This helper and initPublicKeyOkEntry both register number 60, each for a different reply
     * class. Neither is part of init or defaultMessages, so a caller adds the one that matches the
     * method it runs.
     */
    public static MessageCodec initPasswordChangeRequestEntry(MessageCodec codec) {
        // 60 = SSH_MSG_USERAUTH_PASSWD_CHANGEREQ
        return codec.set(
                new MessageCodec.Entry(60, new SshMsgUserAuthPasswdChangeReqCodec(), SshMsgUserAuthPasswdChangeReq.class)
        );
    }

    /**
     * A new public key codec is built on each call, and the reply codec uses it to decode the key
     * echoed in the reply.
     */
    public static MessageCodec initPublicKeyOkEntry(MessageCodec codec) {
        DataCodec<PublicKey> publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
        // 60 = SSH_MSG_USERAUTH_PK_OK
        return codec.set(
                new MessageCodec.Entry(60, new SshMsgUserAuthPkOkCodec(publicKeyCodec), SshMsgUserAuthPkOk.class)
        );
    }

    private static MessageCodec.Entry[] entries() {
        // 50 = SSH_MSG_USERAUTH_REQUEST
        return new MessageCodec.Entry[]{
                new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(methodEntries()), REQUEST_TYPES)
        };
    }

    /**
     * The "password" entry covers both the plain request and the new-password request. The
     * "publickey" entry covers both the unsigned query and the signed request, so it needs a
     * signature codec as well as the key codec.
     */
    private static SshMsgUserAuthRequestCodec.Entry[] methodEntries() {
        DataCodec<PublicKey> publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
        DataCodec<Signature> signatureCodec = Signatures.init(new SignatureCodec());
        return new SshMsgUserAuthRequestCodec.Entry[]{
                new SshMsgUserAuthRequestCodec.Entry("none", new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
                new SshMsgUserAuthRequestCodec.Entry("password", new SshMsgUserAuthRequestPasswordCodec(), SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class),
                new SshMsgUserAuthRequestCodec.Entry("publickey", new SshMsgUserAuthRequestPublicKeyCodec(publicKeyCodec, signatureCodec), SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class)
        };
    }

    /**
     * The varargs array is kept by reference, not copied, so later changes a caller makes to that
     * array show up in every update.
     */
    private final MessageCodec.Entry[] entries;

    public PasswordPublicKeyAuthenticationMessages(MessageCodec.Entry... entries) {
        Parameters.assertNotNull(entries);
        this.entries = entries;
    }

    /**
     * Applies the stored entries to the given codec and returns what set returns.
     */
    public MessageCodec update(MessageCodec codec) {
        return codec.set(entries);
    }

}

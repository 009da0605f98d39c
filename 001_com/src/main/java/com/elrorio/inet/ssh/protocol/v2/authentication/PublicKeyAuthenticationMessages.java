/*
 * Builds message codec entries for SSH user authentication restricted to the "none" and
 * "publickey" methods, with a nested request codec under number 50 that picks the method codec by
 * name. Unlike the password-and-public-key variant, its entries also register number 60 as the
 * public key OK reply, since no password change request needs that number here. The static init
 * adds these entries to a codec and then calls AuthenticationMessages.init, while defaultMessages
 * combines them with AuthenticationMessages.ENTRIES into a factory whose update sets them later.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPkOkCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.util.CollectionTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.security.PublicKey;
import java.util.Collection;

public class PublicKeyAuthenticationMessages implements MessageCodec.Factory {

    /**
     * These request classes are bound to number 50, and each one is mapped to a method name in
     * methodEntries.
     */
    public static final Class[] REQUEST_TYPES = {
            SshMsgUserAuthRequestNone.class,
            SshMsgUserAuthRequestPublicKey.class,
            SshMsgUserAuthRequestPublicKeySignature.class
    };

    /**
     * The entries are set first, and the codec returned by set then goes through
     * AuthenticationMessages.init, whose result is returned.
     */
    public static MessageCodec init(MessageCodec codec) {
        return AuthenticationMessages.init(codec.set(entries()));
    }

    /**
     * The common entries come before this class's entries in the combined array held by the
     * factory.
     */
    public static PublicKeyAuthenticationMessages defaultMessages() {
        Collection<MessageCodec.Entry> entries =
                CollectionTools.collect(new MessageCodec.Entry[][]{AuthenticationMessages.ENTRIES, entries()});
        return new PublicKeyAuthenticationMessages(entries.toArray(new MessageCodec.Entry[entries.size()]));
    }

    private static MessageCodec.Entry[] entries() {
        // This key codec serves only the OK reply; methodEntries builds its own, so each call
        // creates two separate key codecs.
        DataCodec<PublicKey> publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
        // 50 = SSH_MSG_USERAUTH_REQUEST, 60 = SSH_MSG_USERAUTH_PK_OK
        return new MessageCodec.Entry[]{
                new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(methodEntries()), REQUEST_TYPES),
                new MessageCodec.Entry(60, new SshMsgUserAuthPkOkCodec(publicKeyCodec), SshMsgUserAuthPkOk.class)
        };
    }

    /**
     * The "publickey" entry handles both the unsigned query and the signed request, which is why
     * it takes a signature codec too.
     */
    private static SshMsgUserAuthRequestCodec.Entry[] methodEntries() {
        DataCodec<PublicKey> publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
        DataCodec<Signature> signatureCodec = Signatures.init(new SignatureCodec());
        return new SshMsgUserAuthRequestCodec.Entry[]{
                new SshMsgUserAuthRequestCodec.Entry("none", new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
                new SshMsgUserAuthRequestCodec.Entry("publickey", new SshMsgUserAuthRequestPublicKeyCodec(publicKeyCodec, signatureCodec), SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class)
        };
    }

    /**
     * The given array is stored without copying.
     */
    private final MessageCodec.Entry[] entries;

    public PublicKeyAuthenticationMessages(MessageCodec.Entry... entries) {
        Parameters.assertNotNull(entries);
        this.entries = entries;
    }

    /**
     * Sets the stored entries on the given codec and returns the codec that set produces.
     */
    public MessageCodec update(MessageCodec codec) {
        return codec.set(entries);
    }

}

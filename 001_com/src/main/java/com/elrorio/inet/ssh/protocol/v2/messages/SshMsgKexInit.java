/*
 * Holds one key-exchange init offer: a random cookie, ten name lists of algorithms and languages
 * split by direction, and a flag saying whether a first key-exchange packet follows. Outgoing
 * offers come from messageFor, which draws a fresh 16-byte cookie from cookie() and fixes the flag
 * to false. The public constructor instead takes every field as given, including the cookie and
 * the flag. As in the other message classes, accept hands this message and its connection to the
 * nested Handler that handlerClass reports.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.HexFormat;
import com.elrorio.util.net.connection.MessageConnection;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgKexInit extends Message<SshMsgKexInit.Handler> {
    /**
     * Length of a cookie made by cookie(); the constructor does not compare a caller-supplied
     * cookie against it, so any non-null array is accepted there.
     */
    public static final int COOKIE_LENGTH = 16;
    public final byte[] cookie;
    /**
     * Each list is stored as the caller's own list object in the caller's order; the constructor
     * only passes it to assertNotNull, so an empty list is accepted.
     */
    public final List<String> kexAlgorithms;
    public final List<String> serverHostKeyAlgorithms;
    public final List<String> encryptionAlgorithmsClientToServer;
    public final List<String> encryptionAlgorithmsServerToClient;
    public final List<String> macAlgorithmsClientToServer;
    public final List<String> macAlgorithmsServerToClient;
    public final List<String> compressionAlgorithmsClientToServer;
    public final List<String> compressionAlgorithmsServerToClient;
    public final List<String> languagesClientToServer;
    public final List<String> languagesServerToClient;
    /**
     * Set only through the constructor; messageFor always passes false here.
     */
    public final boolean firstKexPacketFollows;
    /**
     * The constructor does not set this and toString leaves it out, so it stays null until other
     * code assigns it.
     */
    public byte[] rawData;

    /**
     * Each call gets a new random cookie, so two offers built with the same lists still differ in
     * their first 16 bytes; callers that need firstKexPacketFollows set to true must use the
     * constructor directly.
     */
    public static SshMsgKexInit messageFor(List<String> kexAlgorithms, List<String> serverHostKeyAlgorithms,
                                           List<String> encryptionAlgorithmsClientToServer,
                                           List<String> encryptionAlgorithmsServerToClient,
                                           List<String> macAlgorithmsClientToServer,
                                           List<String> macAlgorithmsServerToClient,
                                           List<String> compressionAlgorithmsClientToServer,
                                           List<String> compressionAlgorithmsServerToClient,
                                           List<String> languagesClientToServer,
                                           List<String> languagesServerToClient) {
        byte[] cookie = cookie();
        return new SshMsgKexInit(cookie, kexAlgorithms, serverHostKeyAlgorithms,
                encryptionAlgorithmsClientToServer, encryptionAlgorithmsServerToClient,
                macAlgorithmsClientToServer, macAlgorithmsServerToClient,
                compressionAlgorithmsClientToServer, compressionAlgorithmsServerToClient,
                languagesClientToServer, languagesServerToClient, false);
    }


    /**
     * Creates a new SecureRandom on each call and fills all COOKIE_LENGTH bytes from it, so every
     * call returns a fresh 16-byte array that no earlier message shares.
     */
    private static byte[] cookie() {
        Random random = new SecureRandom();
        byte[] cookie = new byte[COOKIE_LENGTH];
        random.nextBytes(cookie);
        return cookie;
    }

    /**
     * The cookie and all ten lists go through assertNotNull in declaration order, so a null
     * argument stops construction at the first null field; the boolean needs no check.
     */
    public SshMsgKexInit(byte[] cookie, List<String> kexAlgorithms, List<String> serverHostKeyAlgorithms,
                         List<String> encryptionAlgorithmsClientToServer, List<String> encryptionAlgorithmsServerToClient,
                         List<String> macAlgorithmsClientToServer, List<String> macAlgorithmsServerToClient,
                         List<String> compressionAlgorithmsClientToServer, List<String> compressionAlgorithmsServerToClient,
                         List<String> languagesClientToServer, List<String> languagesServerToClient, boolean firstKexPacketFollows) {

        assertNotNull(cookie);
        this.cookie = cookie;

        assertNotNull(kexAlgorithms);
        this.kexAlgorithms = kexAlgorithms;

        assertNotNull(serverHostKeyAlgorithms);
        this.serverHostKeyAlgorithms = serverHostKeyAlgorithms;

        assertNotNull(encryptionAlgorithmsClientToServer);
        this.encryptionAlgorithmsClientToServer = encryptionAlgorithmsClientToServer;

        assertNotNull(encryptionAlgorithmsServerToClient);
        this.encryptionAlgorithmsServerToClient = encryptionAlgorithmsServerToClient;

        assertNotNull(macAlgorithmsClientToServer);
        this.macAlgorithmsClientToServer = macAlgorithmsClientToServer;

        assertNotNull(macAlgorithmsServerToClient);
        this.macAlgorithmsServerToClient = macAlgorithmsServerToClient;

        assertNotNull(compressionAlgorithmsClientToServer);
        this.compressionAlgorithmsClientToServer = compressionAlgorithmsClientToServer;

        assertNotNull(compressionAlgorithmsServerToClient);
        this.compressionAlgorithmsServerToClient = compressionAlgorithmsServerToClient;

        assertNotNull(languagesClientToServer);
        this.languagesClientToServer = languagesClientToServer;

        assertNotNull(languagesServerToClient);
        this.languagesServerToClient = languagesServerToClient;

        this.firstKexPacketFollows = firstKexPacketFollows;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;

    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);

    }

    @Override
    public String toString() {
        // The cookie is printed as hex via HexFormat and the lists through their own toString.
        return "SshMsgKexInit {" +
                "cookie=" + HexFormat.formatData(cookie) +
                ", kexAlgorithms=" + kexAlgorithms +
                ", serverHostKeyAlgorithms=" + serverHostKeyAlgorithms +
                ", encryptionAlgorithmsClientToServer=" + encryptionAlgorithmsClientToServer +
                ", encryptionAlgorithmsServerToClient=" + encryptionAlgorithmsServerToClient +
                ", macAlgorithmsClientToServer=" + macAlgorithmsClientToServer +
                ", macAlgorithmsServerToClient=" + macAlgorithmsServerToClient +
                ", compressionAlgorithmsClientToServer=" + compressionAlgorithmsClientToServer +
                ", compressionAlgorithmsServerToClient=" + compressionAlgorithmsServerToClient +
                ", languagesClientToServer=" + languagesClientToServer +
                ", languagesServerToClient=" + languagesServerToClient +
                ", firstKexPacketFollows=" + firstKexPacketFollows +
                '}';

    }

    /**
     * accept calls handle with the message and connection, so this interface is the one entry
     * point through which an init offer reaches processing code.
     */
    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgKexInit msg, MessageConnection<Message> connection);

    }

}

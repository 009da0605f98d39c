/*
 * Negotiates one algorithm per category for an SSH connection from the client's and the server's
 * key-exchange init messages. For each list, algorithmsFor takes the first name in the client's
 * order that the server also offers. If any of the eight cryptographic categories has no name in
 * common, CommonAlgorithmsNotFoundException is thrown. The two language categories fall back to an
 * empty string instead. The result is an immutable holder, and its constructor rejects null for
 * every field.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.Parameters;

import java.util.List;

public class Algorithms {

    /**
     * The client's preference always wins, because each pair of lists is walked in client order.
     * For example, client kex [a, b] and server kex [b, a] give a. The first category without a
     * match aborts the whole negotiation.
     */
    public static Algorithms algorithmsFor(SshMsgKexInit clientMessage, SshMsgKexInit serverMessage)
        throws CommonAlgorithmsNotFoundException
    {
        String keyExchange = select(clientMessage.kexAlgorithms, serverMessage.kexAlgorithms, true);

        String serverHostKey = select(clientMessage.serverHostKeyAlgorithms,
            serverMessage.serverHostKeyAlgorithms, true);

        String encryptionClientToServer = select(clientMessage.encryptionAlgorithmsClientToServer,
            serverMessage.encryptionAlgorithmsClientToServer, true);

        String encryptionServerToClient = select(clientMessage.encryptionAlgorithmsServerToClient,
            serverMessage.encryptionAlgorithmsServerToClient, true);

        String macClientToServer = select(clientMessage.macAlgorithmsClientToServer,
            serverMessage.macAlgorithmsClientToServer, true);

        String macServerToClient = select(clientMessage.macAlgorithmsServerToClient,
            serverMessage.macAlgorithmsServerToClient, true);

        String compressionClientToServer = select(clientMessage.compressionAlgorithmsClientToServer,
            serverMessage.compressionAlgorithmsClientToServer, true);

        String compressionServerToClient = select(clientMessage.compressionAlgorithmsServerToClient,
            serverMessage.compressionAlgorithmsServerToClient, true);

        // Language lists are non-strict, so when no language is shared the result is "" rather
        // than an exception.
        String languageClientToServer = select(clientMessage.languagesClientToServer,
            serverMessage.languagesClientToServer, false);

        String languageServerToClient = select(clientMessage.languagesServerToClient,
            serverMessage.languagesServerToClient, false);

        return new Algorithms(
            keyExchange,
            serverHostKey,
            encryptionClientToServer,
            encryptionServerToClient,
            macClientToServer,
            macServerToClient,
            compressionClientToServer,
            compressionServerToClient,
            languageClientToServer,
            languageServerToClient);
    }

    /**
     * For each client name, contains scans the server list, so the cost is client size times
     * server size. With an empty client list the loop never runs: strict mode throws and
     * non-strict mode returns "". Duplicate names don't change which name matches first.
     */
    private static String select(List<String> clientList, List<String> serverList, boolean strict)
        throws CommonAlgorithmsNotFoundException
    {
        for (String name : clientList)
            if (serverList.contains(name))
                return name;

        if (strict)
            throw new CommonAlgorithmsNotFoundException();

        return "";
    }

    public final String keyExchange;
    public final String serverHostKey;
    public final String encryptionClientToServer;
    public final String encryptionServerToClient;
    public final String macClientToServer;
    public final String macServerToClient;
    public final String compressionClientToServer;
    public final String compressionServerToClient;
    public final String languageClientToServer;
    public final String languageServerToClient;

    public Algorithms(
        String keyExchange,
        String serverHostKey,
        String encryptionClientToServer,
        String encryptionServerToClient,
        String macClientToServer,
        String macServerToClient,
        String compressionClientToServer,
        String compressionServerToClient,
        String languageClientToServer,
        String languageServerToClient)
    {
        // Each argument is checked before assignment. The "" that select returns for languages is
        // non-null, so it passes these checks.
        Parameters.assertNotNull(keyExchange);
        this.keyExchange = keyExchange;

        Parameters.assertNotNull(serverHostKey);
        this.serverHostKey = serverHostKey;

        Parameters.assertNotNull(encryptionClientToServer);
        this.encryptionClientToServer = encryptionClientToServer;

        Parameters.assertNotNull(encryptionServerToClient);
        this.encryptionServerToClient = encryptionServerToClient;

        Parameters.assertNotNull(macClientToServer);
        this.macClientToServer = macClientToServer;

        Parameters.assertNotNull(macServerToClient);
        this.macServerToClient = macServerToClient;

        Parameters.assertNotNull(compressionClientToServer);
        this.compressionClientToServer = compressionClientToServer;

        Parameters.assertNotNull(compressionServerToClient);
        this.compressionServerToClient = compressionServerToClient;

        Parameters.assertNotNull(languageClientToServer);
        this.languageClientToServer = languageClientToServer;

        Parameters.assertNotNull(languageServerToClient);
        this.languageServerToClient = languageServerToClient;
    }

    @Override
    public String toString() {
        return "Algorithms {" +
            "keyExchange='" + keyExchange + '\'' +
            ", serverHostKey='" + serverHostKey + '\'' +
            ", encryptionClientToServer='" + encryptionClientToServer + '\'' +
            ", encryptionServerToClient='" + encryptionServerToClient + '\'' +
            ", macClientToServer='" + macClientToServer + '\'' +
            ", macServerToClient='" + macServerToClient + '\'' +
            ", compressionClientToServer='" + compressionClientToServer + '\'' +
            ", compressionServerToClient='" + compressionServerToClient + '\'' +
            ", languageClientToServer='" + languageClientToServer + '\'' +
            ", languageServerToClient='" + languageServerToClient + '\'' +
            '}';
    }

    /**
     * This is a checked exception raised by select in strict mode. Its message is fixed and
     * doesn't name the category that failed.
     */
    public static class CommonAlgorithmsNotFoundException extends Exception {

        public CommonAlgorithmsNotFoundException() {
            super("Common algorithms not found.");
        }
    }

}

/*
 * Holds the fixed settings an SSH session is built from: the identification string, the key
 * exchange, encryption, MAC and compression factories, and the initial window and maximum packet
 * sizes. Static factory methods supply defaults or take caller-chosen factories. Every one of them
 * ends in the single constructor, which builds the identification string and rejects a null
 * factory through Parameters.assertNotNull.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.ComponentCompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compressions;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceEncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceEncryptions;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceMacFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceMacs;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.MacFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchangeFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchanges;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ComponentClientKeyExchangeFactory;
import com.elrorio.util.Parameters;

public class SshConfiguration {
    /**
     * 2 * 1024 * 1024 = 2,097,152. Every static factory below passes this as the initial window
     * size.
     */
    public static final int DEFAULT_WINDOW_SIZE = 2 * 1024 * 1024;
    /**
     * 32 * 1024 = 32,768. Every static factory below passes this as the maximum packet size.
     */
    public static final int DEFAULT_PACKET_SIZE = 32 * 1024;

    /**
     * Built only in the constructor, with a null first argument and the protocol version fixed at
     * 2.0.
     */
    public final IdentificationString identificationString;
    public final ClientKeyExchangeFactory keyExchangeFactory;
    public final EncryptionFactory encryptionFactory;
    public final MacFactory macFactory;
    public final CompressionFactory compressionFactory;
    public final int initialWindowSize;
    public final int maxPacketSize;

    /**
     * Server defaults fill each algorithm factory through its initAll method, while the client
     * defaults use initAllClient. Identification comments are left null.
     */
    public static SshConfiguration defaultServerConfiguration(String softwareVersion) {
        return new SshConfiguration(softwareVersion, null, ClientKeyExchanges.initAll(new ComponentClientKeyExchangeFactory()),
            JceEncryptions.initAll(new JceEncryptionFactory()), JceMacs.initAll(new JceMacFactory()),
            Compressions.initAll(new ComponentCompressionFactory()), DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE);
    }

    public static SshConfiguration defaultServerConfiguration() {
        // "ELRORIO" becomes the software version part of the identification string.
        return defaultServerConfiguration("ELRORIO");
    }

    /**
     * Client counterpart of defaultServerConfiguration. It uses the same window and packet sizes,
     * but fills each algorithm factory through initAllClient.
     */
    public static SshConfiguration defaultClientConfiguration(String softwareVersion) {
        return new SshConfiguration(softwareVersion, null, ClientKeyExchanges.initAllClient(new ComponentClientKeyExchangeFactory()),
            JceEncryptions.initAllClient(new JceEncryptionFactory()), JceMacs.initAllClient(new JceMacFactory()),
            Compressions.initAllClient(new ComponentCompressionFactory()), DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE);
    }

    /**
     * Uses the same fixed software version as the no-argument server default.
     */
    public static SshConfiguration defaultClientConfiguration() {
        return defaultClientConfiguration("ELRORIO");
    }

    /**
     * Lets the caller choose all four algorithm factories while keeping the default window and
     * packet sizes. A null factory fails in the constructor.
     */
    public static SshConfiguration configurationFor(ClientKeyExchangeFactory keyExchangeFactory, EncryptionFactory encryptionFactory,
                                                    MacFactory macFactory, CompressionFactory compressionFactory) {
        // The software version here is "ELRORIO-2.0", not the "ELRORIO" used by the defaults.
        return new SshConfiguration("ELRORIO-2.0", null, keyExchangeFactory, encryptionFactory, macFactory,
            compressionFactory, DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE);
    }

    /**
     * Every static factory routes through here. The checks run in field order, so a null
     * macFactory fails after identificationString, keyExchangeFactory and encryptionFactory are
     * already assigned, and no object is returned.
     */
    public SshConfiguration(String softwareVersion, String identificationStringComments, ClientKeyExchangeFactory keyExchangeFactory,
                            EncryptionFactory encryptionFactory, MacFactory macFactory, CompressionFactory compressionFactory,
                            int initialWindowSize, int maxPacketSize) {
        this.identificationString = new IdentificationString(null, "2.0", softwareVersion, identificationStringComments);
        Parameters.assertNotNull(keyExchangeFactory);
        this.keyExchangeFactory = keyExchangeFactory;
        Parameters.assertNotNull(encryptionFactory);
        this.encryptionFactory = encryptionFactory;
        Parameters.assertNotNull(macFactory);
        this.macFactory = macFactory;
        Parameters.assertNotNull(compressionFactory);
        this.compressionFactory = compressionFactory;
        Parameters.assertNotNull(initialWindowSize);
        this.initialWindowSize = initialWindowSize;
        Parameters.assertNotNull(maxPacketSize);
        this.maxPacketSize = maxPacketSize;
    }

    /**
     * Lists every field, so the output depends on each factory's own toString.
     */
    public String toString() {
        return "SshConfiguration {" +
            "identificationString=" + identificationString +
            ", keyExchangeFactory=" + keyExchangeFactory +
            ", encryptionFactory=" + encryptionFactory +
            ", macFactory=" + macFactory +
            ", compressionFactory=" + compressionFactory +
            ", initialWindowSize=" + initialWindowSize +
            ", maxPacketSize=" + maxPacketSize +
            '}';
    }
}

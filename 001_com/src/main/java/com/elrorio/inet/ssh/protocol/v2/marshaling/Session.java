/*
 * Holds one connection's SSH state: the message codec, a PacketCodec built around it, both
 * identification strings, both KEXINIT messages, the negotiated algorithms and the session ID. The
 * algorithm setters forward to the packet codec, which reads its algorithm fields on every packet,
 * so a change applies from the next read or write on that side.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Algorithms;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compression;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Encryption;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.Parameters;

/**
 * Aggregates {@link MessageCodec} and {@link PacketCodec}. And negotiated {@link Algorithms} if they exist
 */
public class Session {

    public final MessageCodec messageCodec;
    public final PacketCodec packetCodec;

    public final IdentificationString clientIdentificationString;
    public final IdentificationString serverIdentificationString;

    public SshMsgKexInit clientKexInitMessage;
    public SshMsgKexInit serverKexInitMessage;

    public Algorithms algorithms;
    public byte[] sessionId;

    public Session(MessageCodec messageCodec, IdentificationString clientIdentificationString, IdentificationString serverIdentificationString) {
        Parameters.assertNotNull(messageCodec);
        this.messageCodec = messageCodec;

        // The packet codec is created here and owned by the session; readingAlgorithms and
        // writingAlgorithms reconfigure this same instance.
        packetCodec = new PacketCodec(this.messageCodec);

        Parameters.assertNotNull(clientIdentificationString);
        this.clientIdentificationString = clientIdentificationString;
        Parameters.assertNotNull(serverIdentificationString);
        this.serverIdentificationString = serverIdentificationString;
    }

    /**
     * The session ID is the first exchange hash; later ones are ignored.
     */
    public void initSessionId(byte[] exchangeHash) {
        // Once a non-null array is stored it never changes; the caller's array is kept by
        // reference.
        if(sessionId == null) {
            sessionId = exchangeHash;
        }
    }

    /**
     * Initialize negotiated {@linkplain Algorithms}
     */
    public void initAlgorithms() throws Exception {
        // Passes whatever both KEXINIT fields hold at call time, so both are assigned first; any
        // exception from negotiation propagates.
        algorithms = Algorithms.algorithmsFor(clientKexInitMessage, serverKexInitMessage);
    }

    /**
     * Sets SSH reading algorithms
     */
    public void readingAlgorithms(
            Encryption encryption,
            Mac mac, Compression
            compression
    ) {
        // Each setter rejects null; readingEncryption also recomputes the block divisor (at least
        // 8) and readingMac resizes the received-MAC buffer.
        packetCodec.readingEncryption(encryption);
        packetCodec.readingMac(mac);
        packetCodec.readingCompression(compression);
    }

    /**
     * Sets SSH writing algorithms
     */
    public void writingAlgorithms(Encryption encryption, Mac mac, Compression compression) {
        packetCodec.writingEncryption(encryption);
        packetCodec.writingMac(mac);
        packetCodec.writingCompression(compression);
    }

}

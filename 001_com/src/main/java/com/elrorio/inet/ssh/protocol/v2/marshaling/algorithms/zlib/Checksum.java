package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.zlib;

/**
 * A running checksum over a byte stream.
 */
public interface Checksum {

    void update(byte[] buf, int index, int len);

    void reset();

    void reset(long init);

    long getValue();

    Checksum copy();
}

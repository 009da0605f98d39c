/*
 * Shared base for the main version 5 codecs, which write VERSION first and check it on read.
 * assertVersionSupported throws IOException for any value but 5.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;

public abstract class BaseCodec implements DataCodec<Message> {
    protected static final int VERSION = 5;

    protected void assertVersionSupported(int version) throws IOException {
        if (version != VERSION) {
            throw new IOException("Unsupported message version: " + version);
        }
    }
}

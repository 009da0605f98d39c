/*
 * Shared base for the password authentication codecs, whose messages carry version 1 rather than
 * 5. assertVersionSupported throws IOException for any other version.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;

public abstract class BaseAuthenticationCodec implements DataCodec<Message> {
    protected static final int VERSION = 1;

    protected void assertVersionSupported(int version) throws IOException {
        if (version != VERSION) {
            throw new IOException("Unsupported message version: " + version);
        }
    }
}

/*
 * The OK message has no body: read consumes nothing and write emits nothing, so on the wire it is
 * just the id byte that MessageCodec writes.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.OkMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link OkMessage} codec.
 */
public class OkMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        return new OkMessage();
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // write nothing here
    }

}

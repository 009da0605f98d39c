package com.elrorio.util.net.connection;

import com.elrorio.util.io.DataCodec;

/**
 * A message connection whose message codec can be swapped while it is open, e.g. after a
 * protocol handshake.
 */
public interface MessageCodecConnection<M> extends MessageConnection<M> {

    DataCodec<M> messageCodec();

    void messageCodec(DataCodec<M> value);
}

package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.util.net.connection.SyncMessageConnection;

/**
 * The client side of one key exchange method. It runs after both KEXINIT messages are known and
 * before NEWKEYS is sent.
 */
public interface ClientKeyExchange {

    KeyExchangeResult exchangeKeys(SyncMessageConnection<Message> connection, ClientSession session, HostKeyVerificationService hostKeyVerificationService) throws Exception;
}

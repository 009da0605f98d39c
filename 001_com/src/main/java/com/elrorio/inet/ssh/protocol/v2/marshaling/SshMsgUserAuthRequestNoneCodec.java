/*
 * Method codec for requests with no method-specific data: read consumes nothing more and builds
 * the message from the username and service name it is given, and write emits nothing, since the
 * outer codec has already written every field.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUserAuthRequestNoneCodec implements SshMsgUserAuthRequestCodec.MethodCodec {

    @Override
    public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException {
        return new SshMsgUserAuthRequestNone(username, serviceName);
    }

    @Override
    public void write(SshMsgUserAuthRequest value, OutputStream out) throws IOException {
    }

}

/*
 * Handles the method-specific tail of a keyboard-interactive authentication request: a language
 * tag followed by a name list of submethods decoded as UTF-8. It plugs into the user
 * authentication request codec as a MethodCodec and receives the username and service name already
 * read, so it can build the full message.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.NameListCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestKeyboardInteractive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SshMsgUserAuthRequestKeyboardInteractiveCodec implements SshMsgUserAuthRequestCodec.MethodCodec {

    @Override
    public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException {
        String languageTag = StringCodec.readUsAsciiValue(in);
        List<String> subMethods = NameListCodec.readUtf8Value(in);

        return new SshMsgUserAuthRequestKeyboardInteractive(username, serviceName, languageTag, subMethods);
    }

    @Override
    public void write(SshMsgUserAuthRequest value, OutputStream out) throws IOException {
        // The cast means any request type other than keyboard-interactive raises a
        // ClassCastException.
        SshMsgUserAuthRequestKeyboardInteractive message = (SshMsgUserAuthRequestKeyboardInteractive) value;

        StringCodec.writeUtf8Value(message.languageTag, out);
        NameListCodec.writeUtf8Value(message.subMethods, out);
    }

}

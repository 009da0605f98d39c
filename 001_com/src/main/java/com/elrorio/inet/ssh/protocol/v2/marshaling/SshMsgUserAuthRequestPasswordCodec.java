/*
 * Method codec for password authentication requests, where a leading boolean selects between two
 * layouts: false means one UTF-8 password, true means an old and a new UTF-8 password. read
 * branches on that flag to build either a plain password request or a new-password request, and
 * write picks the flag from the message's runtime type.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNewPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.util.io.primitive.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUserAuthRequestPasswordCodec implements SshMsgUserAuthRequestCodec.MethodCodec {

    @Override
    public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException {
        // For example, a flag of true followed by two strings yields a new-password request with
        // the first string as the old password and the second as the new one.
        boolean newPasswordRequest = BooleanCodec.readValue(in);

        if (newPasswordRequest) {
            String oldPassword = StringCodec.readUtf8Value(in);
            String newPassword = StringCodec.readUtf8Value(in);

            return new SshMsgUserAuthRequestNewPassword(username, serviceName, oldPassword, newPassword);
        }

        String password = StringCodec.readUtf8Value(in);

        return new SshMsgUserAuthRequestPassword(username, serviceName, password);
    }

    @Override
    public void write(SshMsgUserAuthRequest value, OutputStream out) throws IOException {
        // The new-password type is checked first; every other value is cast to the plain password
        // type, so an unrelated request type raises a ClassCastException.
        if (value instanceof SshMsgUserAuthRequestNewPassword) {
            SshMsgUserAuthRequestNewPassword message = (SshMsgUserAuthRequestNewPassword) value;

            BooleanCodec.writeValue(true, out);

            StringCodec.writeUtf8Value(message.oldPassword, out);
            StringCodec.writeUtf8Value(message.newPassword, out);
        } else {
            SshMsgUserAuthRequestPassword message = (SshMsgUserAuthRequestPassword) value;

            BooleanCodec.writeValue(false, out);

            StringCodec.writeUtf8Value(message.password, out);
        }
    }

}

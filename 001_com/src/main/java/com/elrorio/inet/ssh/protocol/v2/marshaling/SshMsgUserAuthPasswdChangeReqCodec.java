/*
 * Encodes and decodes the password change request message as a UTF-8 prompt followed by a US-ASCII
 * language tag. read and write handle the two strings in the same fixed order, and write casts its
 * argument, so passing another message type raises a ClassCastException.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPasswdChangeReq;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUserAuthPasswdChangeReqCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        String prompt = StringCodec.readUtf8Value(in);
        String languageTag = StringCodec.readUsAsciiValue(in);

        return new SshMsgUserAuthPasswdChangeReq(prompt, languageTag);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgUserAuthPasswdChangeReq message = (SshMsgUserAuthPasswdChangeReq) value;

        StringCodec.writeUtf8Value(message.prompt, out);
        StringCodec.writeUsAsciiValue(message.languageTag, out);
    }

}

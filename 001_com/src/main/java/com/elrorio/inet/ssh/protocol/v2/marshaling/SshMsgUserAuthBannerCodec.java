/*
 * Reads and writes the user authentication banner message as two strings in a row: the banner text
 * in UTF-8, then a language tag in US-ASCII. Both directions keep that field order, and the stream
 * format depends on it, so swapping the two calls in either method would misalign the fields.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthBanner;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUserAuthBannerCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        String message = StringCodec.readUtf8Value(in);
        String languageTag = StringCodec.readUsAsciiValue(in);

        return new SshMsgUserAuthBanner(message, languageTag);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgUserAuthBanner message = (SshMsgUserAuthBanner) value;

        StringCodec.writeUtf8Value(message.message, out);
        StringCodec.writeUsAsciiValue(message.languageTag, out);
    }

}

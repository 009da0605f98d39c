/*
 * Encodes the window-change channel request: four uint32 values giving the terminal width in
 * characters, the height in rows, and then the width and height in pixels. As with exit-status and
 * signal, its message is built without the header's wantReply.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequestWindowChangeCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        // The read order is character width, row height, pixel width, pixel height, and write uses
        // the same order. Swapping two lines on only one side would exchange those values on a
        // round trip.
        int terminalCharactersWidth = Uint32Codec.readValue(in);
        int terminalRowsHeight = Uint32Codec.readValue(in);
        int terminalPixelsWidth = Uint32Codec.readValue(in);
        int terminalPixelsHeight = Uint32Codec.readValue(in);
        return new SshMsgChannelRequestWindowChange(recipientChannel, terminalCharactersWidth, terminalRowsHeight,
                terminalPixelsWidth, terminalPixelsHeight);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        SshMsgChannelRequestWindowChange message = (SshMsgChannelRequestWindowChange) value;

        Uint32Codec.writeValue(message.terminalCharactersWidth, out);
        Uint32Codec.writeValue(message.terminalRowsHeight, out);
        Uint32Codec.writeValue(message.terminalPixelsWidth, out);
        Uint32Codec.writeValue(message.terminalPixelsHeight, out);
    }
}

/*
 * Encodes the pty-req channel request. Its payload is a US-ASCII terminal type string, four uint32
 * dimensions (character width, row height, pixel width, pixel height), and then a list of terminal
 * modes handled by TerminalModesCodec. read and write walk these fields in the same order with the
 * modes last, so any new field must be placed identically on both sides.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SshMsgChannelRequestPtyReqCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        String terminalEnvironmentVariable = StringCodec.readUsAsciiValue(in);
        int terminalCharactersWidth = Uint32Codec.readValue(in);
        int terminalRowsHeight = Uint32Codec.readValue(in);
        int terminalPixelsWidth = Uint32Codec.readValue(in);
        int terminalPixelsHeight = Uint32Codec.readValue(in);
        // The modes are decoded only after all four dimensions. TerminalModesCodec owns their
        // framing, so this codec does not count or bound the list itself.
        List<TerminalMode> terminalModes = TerminalModesCodec.readValue(in);

        return new SshMsgChannelRequestPtyReq(recipientChannel, wantReply, terminalEnvironmentVariable,
                terminalCharactersWidth, terminalRowsHeight,
                terminalPixelsWidth, terminalPixelsHeight,
                terminalModes);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        // Any other request class passed here fails this cast with ClassCastException.
        SshMsgChannelRequestPtyReq message = (SshMsgChannelRequestPtyReq) value;

        StringCodec.writeUsAsciiValue(message.terminalEnvironmentVariable, out);
        Uint32Codec.writeValue(message.terminalCharactersWidth, out);
        Uint32Codec.writeValue(message.terminalRowsHeight, out);
        Uint32Codec.writeValue(message.terminalPixelsWidth, out);
        Uint32Codec.writeValue(message.terminalPixelsHeight, out);
        TerminalModesCodec.writeValue(message.terminalModes, out);
    }
}

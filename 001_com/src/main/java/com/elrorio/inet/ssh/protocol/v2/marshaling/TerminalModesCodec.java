/*
 * Converts a list of terminal modes to and from one SSH string. The string's bytes hold pairs of a
 * one-byte opcode and a uint32 value, ended by a zero opcode byte. readValue reads the whole
 * string first, then parses pairs from an in-memory buffer until it meets the end marker.
 * writeValue builds the pairs in a buffer, appends the end marker, and then writes the buffer out
 * as a string.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class TerminalModesCodec {

    private static final byte TTY_OP_END = 0x00;

    public static List<TerminalMode> readValue(InputStream in) throws IOException {
        byte[] data = StringCodec.readValue(in);

        ByteArrayInputStream buffer = new ByteArrayInputStream(data);

        List<TerminalMode> modes = new LinkedList<TerminalMode>();
        TerminalMode mode;
        while ((mode = readMode(buffer)) != null)
            modes.add(mode);

        return modes;
    }

    public static void writeValue(List<TerminalMode> value, OutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        for (TerminalMode mode : value)
            writeMode(mode, buffer);

        ByteCodec.writeValue(TTY_OP_END, buffer);

        // Only the bytes up to position are sent, because the backing array returned by buffer()
        // can be longer than what was written.
        StringCodec.writeValue(buffer.buffer(), 0, buffer.position(),out);
    }

    private static TerminalMode readMode(InputStream in) throws IOException {
        // Masking with 255 turns the signed byte into 0..255, so for example byte -128 becomes
        // opcode 128 instead of a negative int.
        int opcode = ByteCodec.readValue(in) & 255;
        if (opcode == TTY_OP_END)
            return null;

        int value = Uint32Codec.readValue(in);

        return new TerminalMode(opcode, value);
    }

    private static void writeMode(TerminalMode mode, OutputStream out) throws IOException {
        // The opcode goes out as a single byte, which mirrors the masking in readMode.
        ByteCodec.writeValue((byte) mode.opcode, out);
        Uint32Codec.writeValue(mode.value, out);
    }

    private TerminalModesCodec() {
    }

}

/*
 * Writes a string as its encoded bytes followed by one zero byte, and reads bytes up to a zero
 * terminator, decoding them with the given charset.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringCodec {
    private static final byte[] EOL = new byte[] {0x00};

    public static void writeValue(String value, Charset charset, OutputStream out) throws IOException {
        // For example, the user id "ab" in ASCII is written as 0x61 0x62 0x00. A zero character
        // inside the value would end the string early on read.
        out.write(value.getBytes(charset));
        out.write(0x00);
    }

    public static String readValue(Charset charset, InputStream in) throws IOException {
        byte[] data = IOTools.readSequence(in, EOL, false);
        return new String(data, charset);
    }

    @SuppressWarnings("unused")
    private StringCodec() {
    }
}

/*
 * Maps a codec name to a new Codec instance, ignoring case; the short names "b" and "q" select the
 * same codecs as "base64" and "quoted-printable".
 */
package com.elrorio.inet.util;

public class CodecFactory {
    private CodecFactory() {
    }

    public static Codec getCodec(String name) {
        if (null == name) {
            return null;
        }

        String c = name.toLowerCase();
        Codec codec = null;

        if (c.equals("base64")) {
            codec = new Base64();
        } else if (c.equals("quoted-printable")) {
            codec = new QuotedPrintable();
        } else if (c.equals("uuencode")) {
            codec = new Uuencode();
        } else if (c.equals("b")) {
            codec = new Base64();
        } else if (c.equals("q")) {
            codec = new QuotedPrintable();
        }
        // A null name or any unrecognized name returns null, so callers must check the result.
        return codec;
    }
}

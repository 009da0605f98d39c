/*
 * Pairs a MIME type with the byte signatures a file must all match.
 */
package com.pelvonia.asteria.usutils.filetypes;

import java.util.Vector;

class FileSignature {
    Vector<ByteSignature> signatures;
    String mimeType;
    FileSignature(String mimeType) {
        signatures = new Vector<ByteSignature>();
        this.mimeType = mimeType;
    }
}

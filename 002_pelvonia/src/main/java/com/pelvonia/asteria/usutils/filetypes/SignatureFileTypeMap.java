/*
 * Guesses a file's MIME type from bytes at fixed offsets, trying each registered signature in
 * turn. It falls back to the extension-based lookup of MimetypesFileTypeMap when none matches or
 * the file cannot be read.
 */
package com.pelvonia.asteria.usutils.filetypes;

import jakarta.activation.MimetypesFileTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

public class SignatureFileTypeMap
{
    private static Vector<FileSignature> fileSignatures;

    public static String getContentType(File file) throws IOException
    {
        String ret = null;

        try
        {
            RandomAccessFile raf = new RandomAccessFile(file, "r");

            // The first entry whose signatures all match wins, so the order set in the static
            // block, GIF before JPEG, decides which type is returned.
            for (int i=0; ret == null && i<fileSignatures.size(); i++) {

                FileSignature fileSig = fileSignatures.get(i);

                boolean mismatch = false;

                for (int j=0; !mismatch && j<fileSig.signatures.size(); j++) {
                    ByteSignature sig = fileSig.signatures.get(j);
                    byte[] bytes = new byte[sig.length];
                    raf.seek(sig.offset);
                    raf.read(bytes);
                    mismatch = !Arrays.equals(bytes, sig.sig);
                }

                if (!mismatch) {
                    ret = fileSig.mimeType;
                }
            }
            raf.close();
        }
        catch (IOException e) {}


        // This branch is also reached when opening or reading failed, since that IOException is
        // swallowed above.
        if (ret == null) {
            ret = baseMap.getContentType(file);
        }
        return ret;
    }

    public static String getContentType(String fileName) throws IOException
    {
        return getContentType(new File(fileName));
    }

    /**
     * Static fields and the static block run in textual order before any lookup, so this map and
     * the signature list both exist when getContentType is first called.
     */
    private static MimetypesFileTypeMap baseMap = new MimetypesFileTypeMap();

    static {
        fileSignatures = new Vector<>();

        fileSignatures.add(new GIFFileSignature());
        fileSignatures.add(new JPEGFileSignature());

    }
}

/*
 * Supplies the image/jpeg type with one four-byte signature.
 */
package com.pelvonia.asteria.usutils.filetypes;

/**
 * JPEG file signature ("JFIF" at offset 6)
 */
class JPEGFileSignature extends FileSignature
{
   /**
    * constructor
    */
   JPEGFileSignature()
   {
      super("image/jpeg");
      byte[] sig = new byte[4];
      sig[0] = (byte)'J';
      sig[1] = (byte)'F';
      sig[2] = (byte)'I';
      sig[3] = (byte)'F';
      // Offset 6 passes the start-of-image marker, APP0 marker and segment length, two bytes each.
      signatures.add(new ByteSignature(6, 4, sig));
   }
}

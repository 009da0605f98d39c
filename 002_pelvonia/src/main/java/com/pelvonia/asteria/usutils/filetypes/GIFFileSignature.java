/*
 * Declares image/gif content by adding one signature: the ASCII bytes G, I, F starting at file
 * offset 0.
 */
package com.pelvonia.asteria.usutils.filetypes;

class GIFFileSignature extends FileSignature
{
   /**
    * constructor
    */
   GIFFileSignature()
   {
      super("image/gif");
      byte[] sig = new byte[3];
      sig[0] = (byte)'G';
      sig[1] = (byte)'I';
      sig[2] = (byte)'F';
      signatures.add(new ByteSignature(0, 3, sig));
   }
}

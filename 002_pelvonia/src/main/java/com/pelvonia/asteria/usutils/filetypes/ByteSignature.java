package com.pelvonia.asteria.usutils.filetypes;

/**
 * this is a simple struct class for managing file signatures
 */
class ByteSignature
{
   /**
    * byte array offset in file
    */
   public long offset;
   /**
    * length of byte array
    */
   public int length;
   /**
    * byte array
    */
   public byte[] sig;

   /**
    * Matching compares length bytes with all of sig, so length must equal sig.length.
    */
   ByteSignature(long offset, int length, byte[] sig)
   {
      this.offset = offset;
      this.length = length;
      this.sig = sig;
   }
}

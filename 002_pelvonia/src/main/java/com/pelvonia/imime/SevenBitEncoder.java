package com.pelvonia.imime;

/** 7bit encoding.
* Encoding and decoding are handled by this class.
* */
public class SevenBitEncoder extends Encoder
{
  /**
   * Encode the strData to 7bit string.
   * @param strData body string to encode
   * @param nPos start position to encode
   * @param nLen length to encode
   * @return encoded string
   * @exception MIMEException encode error
  */
  @Override
  public ByteBuffer encode(ByteBuffer strData, int nPos, int nLen)
  throws MIMEException
  {
    // nLen of -1 means up to the end of strData.
    int nLength = nLen;

    if (nLength == -1)
      nLength = strData.length() - nPos;

    // 1) To check violation
    for(int n = nPos; n < nPos + nLength; n++)
    {
      byte c = strData.charAt(n);

      if (c == '\0' || (c & 0xFF) > 127)
        throw new MIMEException((short) 2);

      // A CR must be followed by LF inside the range, and an LF must be preceded by CR; only CRLF
      // pairs pass.
      if (c == '\r' && ((n + 1) >= nPos + nLength || strData.charAt(n + 1) != '\n'))
        throw new MIMEException((short) 2);

      if (c == '\n' && (n == 0 || strData.charAt(n - 1) != '\r'))
        throw new MIMEException((short) 2);
    }

    // For the whole buffer the same object is returned; otherwise a substring.
    if (nPos == 0 && nLen == -1)
    {
      return strData;
    }
    else
    {
      return strData.substring(nPos, nPos + nLength);
    }
  }

  /**
   * Decode the strData to original string.
   * However, 7bit encoder return same string as a param.
   * @param strData body string to decode.
   * @param nPos start position to decode
   * @param nLen length to decode
   * @return decoded string
   * @exception MIMEException decode error
  */
  @Override
  public ByteBuffer decode(ByteBuffer strData, int nPos, int nLen)
  throws MIMEException
  {
    // No validation is done when decoding. A range outside strData is reported as MIMEException
    // code 9.
    if (nPos == 0 && nLen == -1)
    {
      return strData;
    }
    else
    {
      try
      {
        return strData.substring(nPos, nLen == -1 ? strData.length() : nPos + nLen);
      }
      catch(IndexOutOfBoundsException ex)
      {
        throw new MIMEException((short) 9);
      }
    }
  }
}

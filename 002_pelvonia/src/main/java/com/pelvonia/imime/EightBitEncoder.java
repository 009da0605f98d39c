package com.pelvonia.imime;

/** 8bit encoding.
* Data passes unchanged; encoding only checks that it is valid 8bit text
* (no NUL, line breaks only as CRLF).
* */
public class EightBitEncoder extends Encoder
{
  /**
   * Check the strData as 8bit string.
   * @param strData body string to encode
   * @param nPos start position to encode
   * @param nLen length to encode, -1 for up to the end
   * @return the same data
   * @exception MIMEException data is not valid 8bit text
  */
  @Override
  public ByteBuffer encode(ByteBuffer strData, int nPos, int nLen)
  throws MIMEException
  {
    int nLength = nLen;

    if (nLength == -1)
      nLength = strData.length() - nPos;

    for(int n = nPos; n < nPos + nLength; n++)
    {
      byte c = strData.charAt(n);

      if (c == '\0')
        throw new MIMEException((short) 2);

      if (c == '\r' && ((n + 1) >= nPos + nLength || strData.charAt(n + 1) != '\n'))
        throw new MIMEException((short) 2);

      if (c == '\n' && (n == 0 || strData.charAt(n - 1) != '\r'))
        throw new MIMEException((short) 2);
    }

    if (nPos == 0 && nLen == -1)
      return strData;
    return strData.substring(nPos, nPos + nLength);
  }

  /**
   * Decode the strData; 8bit data is returned unchanged.
   * @param strData body string to decode.
   * @param nPos start position to decode
   * @param nLen length to decode, -1 for up to the end
   * @return decoded string
   * @exception MIMEException range outside the data
  */
  @Override
  public ByteBuffer decode(ByteBuffer strData, int nPos, int nLen)
  throws MIMEException
  {
    if (nPos == 0 && nLen == -1)
      return strData;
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

package com.pelvonia.imime;

/**
 A <B>Base64</B> (<a href="http://www.ietf.org/rfc/rfc2045.txt">RFC2045</a>) encoder/decoder class.<br>
 This class is used at MIME module like as following:<br>
 ...<br>
 Base64Encoder encoder = new Base64Encoder();<br>
 String strText = "a black bird";<br>
 ByteBuffer str = new ByteBuffer(strText,"US-ASCII");<br>
 ByteBuffer strEncode = encoder.encode(str);<br>
 ...<br>
 <br>
 @see        Encoder
 @see        com.pelvonia.imime.MIME
 */
public class Base64Encoder extends Encoder {
    /**
     When encoding data is greater than line length, a this class automatically inserts CRLF.<br>
     Before encoding, you can read or change line-length of Base64 text.<br>
     Default value is 76 that is specified in <a href="http://www.ietf.org/rfc/rfc2045.txt">RFC2045</a>.
     */
    public int getLineLength() { return(_nLineLength); }

    /**
     When encoding data is greater than line length, a this class automatically inserts CRLF.<br>
     Before encoding, you can read or change line-length of Base64 text.<br>
     Default value is 76 that is specified in <a href="http://www.ietf.org/rfc/rfc2045.txt">RFC2045</a>
     When the line length is less than 1, a this class doesn't insert CRLF.<br>
     */
    public void setLineLength( int nLineLength ) { _nLineLength = nLineLength; }

    /**
     Even if a bad character is found when in decoding, a this class don't throw a <I>MIMEException</I> exception and it proceeds to process you want to do.<br>
     Default is true.
     */
    public boolean isIgnoreError() { return(_bIgnoreError); }

    /**
     Even if a bad character is found when in decoding, a this class don't throw a <I>MIMEException</I> exception and it proceeds to process you want to do.<br>
     Default is true.
     */
    public void setIgnoreError( boolean bIgnoreError ) { _bIgnoreError = bIgnoreError; }

    /**
     Encodes raw data to Base64 text data.
     @param strData raw data
     @param nPos first byte of the data
     @param nLen length of the data
     @exception imime.MIMEException class with error code
     @return encoded data
     @see #decode(ByteBuffer,int,int)
     */
    public ByteBuffer encode( ByteBuffer strData,int nPos,int nLen ) throws MIMEException {
        // nLen of -1 means up to the end of strData.
        if (nLen == -1) nLen = strData.length()-nPos;
        ByteBuffer strRet = new ByteBuffer(strData.length()*4/3+10);
        int nLineLen	=0;
        // Only whole 3-byte groups go through the loop. For example, nLen 5 gives one group plus 2
        // trailing bytes, and the output ends in 3 chars and one '='.
        int nLength	= nLen-(nLen%3);
        int n = 0;
        for (n = nPos;n < nPos+nLength;n+=3)
        {
            if (strRet.capacity() < strRet.length()+10)
                strRet.ensureCapacity(strRet.capacity()*2);
            encodeChars(strData.charAt(n),strData.charAt(n+1),strData.charAt(n+2),strRet);
            nLineLen+=4;
            // A CRLF follows each group that brings the line to the limit: at 76, after 19 groups.
            // A limit that is not a multiple of 4 gives longer lines; 10 gives 12 chars. Output
            // ending exactly on a full line ends with CRLF.
            if (_nLineLength > 0 && nLineLen >= _nLineLength)
            {
                strRet.append(Const.B_CRLF);
                nLineLen = 0;
            }
        }
        // nRetLen marks how many chars of the last group are real. One leftover byte gives 2 chars
        // and "==", two give 3 chars and "=".
        int nRetLen = strRet.length();
        switch(nLen%3)
        {
            case 1: {
                encodeChars(strData.charAt(nPos+nLength),(byte)0,(byte)0,strRet);
                nRetLen+=2;
            } break;
            case 2: {
                encodeChars(strData.charAt(nPos+nLength),strData.charAt(nPos+nLength+1),(byte)0,strRet);
                nRetLen+=3;
            } break;
        }
        // Chars produced from the zero filler bytes are overwritten with '='.
        for (n = nRetLen;n < strRet.length();n++)
            strRet.setCharAt(n,(byte)'=');
        return(strRet);
    }
    /**
     Decodes Base64 text data to raw(MIME discrete-type character set) data.
     If a CRLF is found in text data, this class eats it out.
     @param strData text data
     @param nPos first byte of the data
     @param nLen length of the data
     @exception imime.MIMEException class with error code
     @return decoded data
     @see #encode(ByteBuffer,int,int)
     */
    public ByteBuffer decode( ByteBuffer strData,int nPos,int nLen ) throws MIMEException {
        if (nLen == -1) nLen = strData.length()-nPos;
        ByteBuffer strRet = new ByteBuffer(strData.length());
        byte[] buf = { 0,0,0,0 };
        int p = 0;
        for (int n = nPos;n < nPos+nLen;n++)
        {
            if (strRet.capacity() < strRet.length()+10)
                strRet.ensureCapacity(strRet.capacity()*2);
            byte c = strData.charAt(n);
            if (c != '\r' && c != '\n' )
            {
                // Bytes outside the alphabet yield -1 and are skipped when errors are ignored. CR
                // and LF are always skipped.
                buf[p] = getCode(c);
                if (buf[p] == -1)
                {
                    if (!isIgnoreError())
                        throw new MIMEException((short)2);
                }
                else
                {
                    // 64 is the padding character '='
                    if (buf[p] == 64)
                    {
                        if (p == 0 || p == 1)
                        {
                            if (!isIgnoreError())
                                throw new MIMEException((short)2);
                            continue;
                        }
                    }
                    else if (p == 3)
                    {
                        if (buf[2] == 64)
                        {
                            if (!isIgnoreError())
                                throw new MIMEException((short)2);
                            continue;
                        }
                    }
                    if (p == 3)
                    {
                        decodeChars(buf,strRet);
                        p = 0;
                    }
                    else p++;
                }
            }
        }
        // One to three leftover chars are an error unless errors are ignored, in which case they
        // are dropped.
        if (p != 0 && !isIgnoreError())
            throw new MIMEException((short)3);
        return(strRet);
    }

    private static byte getCode( byte c ) {
        if (('A' <= c && c <= 'Z'))
            return((byte)(c-'A'));
        else if (('a' <= c && c <= 'z'))
            return((byte)(c-'a'+26));
        else if (('0' <= c && c <= '9'))
            return((byte)(c-'0'+26*2));
        else if (c == '+')
            return(62);
        else if (c == '/')
            return(63);
        else if (c == '=')
            return(64);
        else return(-1);
    }

    private static void encodeChars( byte c1,byte c2,byte c3,ByteBuffer str ) {
        // Three bytes become four 6-bit indexes. "Man" gives "TWFu".
        str.append( szTable[(c1&0xfc) >> 2] );
        str.append( szTable[((c1&0x3) << 4)|((c2&0xf0) >> 4)] );
        str.append( szTable[((c2&0x0f) << 2)|((c3&0xc0) >> 6)] );
        str.append( szTable[c3&0x3f] );
    }
    private static void decodeChars( byte[] cs,ByteBuffer str ) {
        // Indexes are 0..64, so the shifts need no masking, and the byte cast drops the high bits.
        // '=' in the third slot emits 1 byte, and in the fourth slot 2 bytes.
        str.append((byte)((cs[0] << 2)|(cs[1] >> 4)));
        if (cs[2] != 64)
        {
            str.append((byte)((cs[1] << 4)|(cs[2] >> 2)));
            if (cs[3] != 64)
                str.append((byte)((cs[2] << 6)|cs[3]));
        }
    }
    private static byte[] szTable =
            {
                    'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
                    'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
                    '0','1','2','3','4','5','6','7','8','9','+','/'
            };

    /**
     * 76 is the line length limit of RFC 2045. Errors are ignored by default.
     */
    private int _nLineLength = 76;
    private boolean _bIgnoreError = true;

}

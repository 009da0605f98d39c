package com.pelvonia.imime;

/**
 Base class of the Content-Transfer-Encoding codecs (base64, quoted-printable, 7bit ...).<br>
 Instances are made by {@link EncoderFactory#getInstance(String)}.<br>
 @see        EncoderFactory
 */
public abstract class Encoder {
    /**
     Encodes part of the data.
     @param strData raw data
     @param nPos first byte of the data
     @param nLen length of the data, -1 for up to the end
     @exception MIMEException class with error code
     @return encoded data
     */
    public abstract ByteBuffer encode( ByteBuffer strData,int nPos,int nLen ) throws MIMEException;

    /**
     Decodes part of the data.
     @param strData encoded data
     @param nPos first byte of the data
     @param nLen length of the data, -1 for up to the end
     @exception MIMEException class with error code
     @return decoded data
     */
    public abstract ByteBuffer decode( ByteBuffer strData,int nPos,int nLen ) throws MIMEException;

    /**
     Encodes the whole data.
     @param strData raw data
     @exception MIMEException class with error code
     @return encoded data
     */
    public ByteBuffer encode( ByteBuffer strData ) throws MIMEException { return(encode(strData,0,-1)); }

    /**
     Decodes the whole data.
     @param strData encoded data
     @exception MIMEException class with error code
     @return decoded data
     */
    public ByteBuffer decode( ByteBuffer strData ) throws MIMEException { return(decode(strData,0,-1)); }
}

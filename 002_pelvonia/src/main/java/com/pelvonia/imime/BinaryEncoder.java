package com.pelvonia.imime;

/**
 A no-encoding class.<br>
 This class is used by MIME class.<br>
 <br>
 @see        Encoder
 */
public class BinaryEncoder extends Encoder {
    /**
     Simply copies raw data and passes through at encode.
     @param strData raw data
     @param nPos first byte of the data
     @param nLen length of the data
     @exception imime.MIMEException class with error code
     @return encoded data
     */
    public ByteBuffer encode( ByteBuffer strData,int nPos,int nLen ) throws MIMEException {
        // For the whole buffer the same object is returned, so changing the result changes the
        // input.
        if (nPos == 0 && nLen == -1)
            return(strData);
        return( strData.substring(nPos,nLen == -1 ? strData.length() : nPos+nLen) );
    }
    /**
     Simply copies raw data and passes through at decode.
     @param strData raw data
     @param nPos first byte of the data
     @param nLen length of the data
     @exception imime.MIMEException class with error code
     @return decoded data
     */
    public ByteBuffer decode( ByteBuffer strData,int nPos,int nLen ) throws MIMEException {
        // As in encode, the whole buffer is returned as the same object.
        if (nPos == 0 && nLen == -1)
            return(strData);
        return( strData.substring(nPos,nLen == -1 ? strData.length() : nPos+nLen) );
    }

}

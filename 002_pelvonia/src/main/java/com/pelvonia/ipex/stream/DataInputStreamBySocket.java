package com.pelvonia.ipex.stream;

import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.NumberParser;
import com.pelvonia.imime.Part;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/*
 * Data input stream by socket
 */
class DataInputStreamBySocket extends FilterInputStream {
  /**
   * States of the header scan. Scanning starts in LF, so a CR LF at the very start counts as the
   * blank line. Only CR LF CR LF ends the header. For example, "A\r\n\r\n" moves through NONE, CR,
   * LF, CR2 and LF2, while an LF not preceded by CR resets the state to NONE.
   */
  private static final short NONE = 0;
  private static final short CR = 1;
  private static final short LF = 2;
  private static final short CR2 = 3;
  private static final short LF2 = 4;

  private int _nSize;
  private int _nCurrent;
  private String _strEncoding;

  /*
   * Specifies input
   *
   * @param socket The socket specified data input
   */
  public DataInputStreamBySocket( Socket socket )
    throws IOException, SocketException
  {
    this( socket, 60 );
  }

  /*
   * Specifies input
   *
   * @param socket The socket specified data input
   * @param nTimeout The timeout seconds for the socket
   */
  public DataInputStreamBySocket( Socket socket, int nTimeout )
    throws IOException, SocketException
  {
    super( socket.getInputStream() );
    // The timeout is given in seconds. For example, 60 becomes 60000 ms for setSoTimeout, and 0
    // waits without limit.
    socket.setSoTimeout( nTimeout * 1000 );

    _nCurrent = 0;
    _nSize = 0;

    // read header up to the empty line
    ByteBuffer strHeader = new ByteBuffer( 100 );
    short state = LF;
    while( state != LF2 ) {
      int c = in.read();
      // End of stream or a byte above 127 stops the scan before the blank line. No header is then
      // parsed, the size stays 0, and every read returns -1.
      if( c == -1 || c > 127 ) {
        break;
      }
      if( c == 13 ) {
        if( state == LF ) {
          state = CR2;
        } else {
          state = CR;
        }
      } else if( c == 10 ) {
        if( state == CR ) {
          state = LF;
        } else if( state == CR2 ) {
          state = LF2;
        } else {
          state = NONE;
        }
      } else {
        state = NONE;
      }
      strHeader.append( c );
    }
    if( state == LF2 ) {
      // parse header fields
      try {
        // A malformed header is ignored, and the fields keep whatever values were set before the
        // failure.
        HTTPContentParser parser = new HTTPContentParser();
        Part part = new Part( strHeader, parser );
        NumberParser contentLength = new NumberParser( true );
        BooleanHolder bExist = new BooleanHolder( false );
        part.getField( "Content-Length", contentLength, bExist );
        // Without Content-Length the body size stays 0 and Content-Type is not examined.
        if( bExist.b ) {
          _nSize = contentLength.getValue();

          ContentTypeParser contentType = new ContentTypeParser();
          part.getField( "Content-Type", contentType, bExist );
          // A charset is taken only for text/xml, compared case-insensitively, and a missing or
          // empty one becomes us-ascii. Other types leave the encoding null.
          if( bExist.b && contentType.getMediaType().compareToIgnoreCase( "text" ) == 0
           && contentType.getSubType().compareToIgnoreCase( "xml" ) == 0 )
          {
            _strEncoding = contentType.getParameter( "charset" );
            if( _strEncoding == null || _strEncoding.length() == 0 ) {
              _strEncoding = "us-ascii";
            }
          }
        }
      } catch( MIMEException ex ) {
      }
    }
  }

  /*
   * Reads the next byte of data from this input stream.
   */
  public int read()
    throws IOException
  {
    // Reading stops at Content-Length without reading further from the socket.
    if( 1 > _nSize - _nCurrent ) {
      return -1;
    }
    int c = in.read();
    if( c != -1 ) {
      _nCurrent++;
    }
    return c;
  }

  /*
   * Reads some number of bytes from this mime input stream
   * and stores them into buffer array b.
   */
  public int read( byte[] b )
    throws IOException
  {
    return read( b, 0, b.length );
  }

  /*
   * Reads up to len bytes of data from this mime input stream
   * into an array of bytes.
   */
  public int read( byte[] b, int off, int len )
    throws IOException
  {
    // len is clipped to the bytes left. For example, with size 100, 90 already read and len 50,
    // the socket is asked for at most 10.
    if( len > _nSize - _nCurrent ) {
      len = _nSize - _nCurrent;
      if( len <= 0 ) {
        return -1;
      }
    }
    len = in.read( b, off, len );
    if( len != -1 ) {
      _nCurrent += len;
    }
    return len;
  }

  /*
   * Doesn't close this stream.
   */
  public void close() throws IOException {}


//==============================================================
// Methods for attribute
//==============================================================


  //
  // Returns content character set
  //
  // @return The character set
  public String getEncoding() {
    return _strEncoding;
  }

  //
  // Returns the size in bytes of this stream
  //
  // @ return The size in bytes of this stream
  public int getSize() {
    return _nSize;
  }


}

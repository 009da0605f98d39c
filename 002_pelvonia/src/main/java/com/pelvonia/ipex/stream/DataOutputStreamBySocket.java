package com.pelvonia.ipex.stream;

import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.NumberParser;
import com.pelvonia.imime.Part;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;

/*
 * Data output stream by socket
 */
class DataOutputStreamBySocket extends FilterOutputStream {
  private Socket _socket;
  private int _nTimeout;
  private String _strEncoding;
  private ByteArrayOutputStream _stream;

  /*
   * Specifies output
   *
   * @param socket The socket specified data output
   */
  DataOutputStreamBySocket( Socket socket, String strEncoding ) {
    this( socket, strEncoding, 60 );
  }

  /*
   * Specifies output
   *
   * @param socket The socket specified data output
   * @param nTimeout The timeout seconds for the socket
   */
  DataOutputStreamBySocket( Socket socket, String strEncoding, int nTimeout ) {
    // All data is buffered in memory until close, because the Content-Length header is written
    // before the body and needs its total size.
    super( new ByteArrayOutputStream() );
    _socket = socket;
    _strEncoding = strEncoding;
    _nTimeout = nTimeout;
    _stream = (ByteArrayOutputStream)out;
  }

  /*
   * Writes the header and the buffered data to the socket
   */
  public void close() throws IOException {
    // Clearing _socket after sending makes a second close do nothing.
    if( _socket != null ) {
      int nLen = _stream.size();

      Part part = new Part();
      NumberParser contentLength = new NumberParser( nLen );
      part.setField( "Content-Length", contentLength );
      ContentTypeParser contentType = new ContentTypeParser(
        "text",
        "xml"
      );
      // The charset comes from the constructor or from the last setEncoding call before close.
      contentType.setParameter( "charset", _strEncoding );
      part.setField(
        "Content-Type",
        contentType
      );
      SocketContentParser parser = new SocketContentParser();
      ByteBuffer strHeader = part.getContent( parser );
      // The timeout is kept in seconds and converted here, so 60 gives 60000 ms. The header is
      // written before the body.
      TimeoutOutputStream s = new TimeoutOutputStream(
        _socket.getOutputStream(),
        _nTimeout * 1000
      );
      
      // write header
      s.write( strHeader.toByteArray() );
      
      // write entity
      _stream.writeTo( s );
      _stream.close();

      // free
      _socket = null;
    }
  }

//==============================================================
// Methods for attribute
//==============================================================

  /*
   * Sets the content character set
   *
   * @param The character set
   */
  public void setEncoding( String strEncoding ) {
    _strEncoding = strEncoding;
  }

}

package com.pelvonia.asteria.monitor.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * 클라이언트에서 전달된 문자열 명령을 분석한다. 
 */

public class InputCommand {

  /** 통신용 소켓 */
  private Socket _socket;
  
  /** 소켓 타임아웃 */
  private int _timeout;
  
  /** 헤더 형식의 명령들을 저장한다. */
  private Map<String, String> _map = new HashMap<>();
  
  /** 명령의 바디 부분 */
  private byte[] _body = null;
  
  /** 헤더의 최대 크기 */
  private static final int MAX_HEADER_SIZE = 65536;
  
  public InputCommand( Socket socket ) {
	  this( socket, 0 );
  }
  
  public InputCommand( Socket socket, int timeout ) {
    _socket = socket;
    
    _timeout = timeout;
    if ( _timeout > 0 ) {
      try {
        _socket.setSoTimeout( _timeout );
      } catch ( SocketException e ) {
      }
    }
  }
  
  public void read() throws IOException, ParseException {
    InputStream in = _socket.getInputStream();
    
    // CRLF+CRLF(\r\n\r\n)을 찾기 위한 상태값들.
    byte[] buff = new byte[128];
    int buffpos = 0;
    
    final int STATE_NONE = 0;
    final int STATE_CR   = 1;
    final int STATE_LF   = 2;
    final int STATE_CR2  = 3;
    final int STATE_LF2  = 4;
    
    int state = STATE_LF;
  
    // 헤더의 끝을 나타내는 CRLF+CRLF(\r\n\r\n)을 찾는다.
    while ( state != STATE_LF2 ) {
      int c = in.read();
      if ( c == -1 || c > 127 )
        break;
      if ( c == '\r' ) {
        if ( state == STATE_LF )
          state = STATE_CR2;
        else
          state = STATE_CR;
      } else if ( c == '\n' ) {
        if ( state == STATE_CR )
          state = STATE_LF;
        else if ( state == STATE_CR2 )
          state = STATE_LF2;
        else 
          state = STATE_NONE;
      } else {
        state = STATE_NONE;
      }
        
      if ( buffpos >= buff.length ) {
        if ( buff.length >= MAX_HEADER_SIZE )
          throw new ParseException( "Header too large", buffpos );
        byte[] newbuff = new byte[buff.length * 2];
        System.arraycopy( buff, 0, newbuff, 0, buff.length );
        buff = newbuff;
      }
      buff[buffpos++] = (byte)c;
    }
    
    if ( state != STATE_LF2 ) {
      throw new ParseException( "Invalid header", buffpos );
    }
    
    // 헤더를 분석한다.
    parse( buff, buffpos );
    
    // 헤더에 지정되어 있는 길이만큼의 바이너리 내용을 받는다. ( body )
    String s = get( "Content-Length" );
    if ( s == null || s.length() == 0 ) {
      throw new ParseException( "'Content-Length' not found.", 0 );
    } else {
      int nsize = 0;
      try {
        nsize = Integer.parseInt( s );
      } catch ( NumberFormatException e ) {
        throw new ParseException( "Invalid 'Content-Length'.", 0 );
      }
      
      if ( nsize > 0 ) {
        _body = new byte[Math.min( nsize, 4096 )];
        // 한 번의 read로 모두 받지 못할 수 있으므로 끝까지 반복해서 읽는다.
        // 버퍼는 실제로 수신된 데이터 양에 맞추어 늘려 간다.
        int offset = 0;
        while ( offset < nsize ) {
          if ( offset >= _body.length ) {
            int newsize = (int)Math.min( (long)nsize, _body.length * 2L );
            _body = Arrays.copyOf( _body, newsize );
          }
          int n = in.read( _body, offset, _body.length - offset );
          if ( n == -1 )
            break;
          offset += n;
        }
        if ( offset < _body.length ) {
          _body = Arrays.copyOf( _body, offset );
        }
      }
    }
  }
  
  /** 사용자가 입력한 명령의 헤더 부분에 파라미터가 존재하는지 확인한다. */
  public boolean exist( String s ) {
    return _map.containsKey( s );
  }
  
  /* 헤더에서 해당 변수를 조회한다. */
  public String get( String s ) {
    return _map.get( s );
  }
  
  /* 설정된 헤더 변수 목록을 조회한다. */
  public String[] list() {
    String[] result = new String[ _map.size() ];
    if ( _map.size() > 0 ) {
      int i = 0;
      Iterator<String> it = _map.keySet().iterator();
      while ( it.hasNext() ) {
        result[i++] = it.next();
      }
    }
    
    return result;
  }
  
  /** 헤더 전체를 맵 형태로 조회한다. */
  public Map<String,String> getMap() {
    return _map;
  }
  
  /** 명령의 바디 부분을 조회한다. */
  public byte[] getBody() {
    return _body;
  }
  
  /** HTTP 형식의 헤더를 분석한다. */
  private void parse( byte[] buff, int length ) throws ParseException {
    int pos = 0;
    
    StringBuilder sbuff = new StringBuilder( 32 );
    do {
      // Header-name의 끝(':')을 찾는다.
      int start = pos;
      while ( pos < length && buff[pos] != ':' )
        ++pos;
      if ( pos >= length )
        throw new ParseException( "Invalid header", pos );
  
      // Header-name을 가져온다.
      sbuff.delete( 0 , sbuff.length() );
      while ( start < pos )
        sbuff.append( (char)buff[start++] );
      String name = sbuff.toString();
      
      // Header-value의 시작을 찾는다.
      pos++;
      while ( pos < length && buff[pos] == ' ' )
        ++pos;
      if ( pos >= length )
        throw new ParseException( "Invalid header", pos );
      start = pos;
      
      // Header-value를 가져온다.
      while ( pos < length && buff[pos] != '\n' && buff[pos] != '\r' )
        ++pos;
      if ( pos >= length )
        throw new ParseException( "Invaid header", pos );
      sbuff.delete( 0 , sbuff.length() );
      while ( start < pos )
        sbuff.append( (char)buff[start++] );
      String value = sbuff.toString();
      
      // 해드값을 저장한다.
      _map.put( name, value );
      
      // Header가 구분되는 CRLF를 넘어간다.
      while ( pos < length && ( ( buff[pos] == '\n' ) || ( buff[pos] == '\r' ) ) )
        ++pos;
    } while ( pos < length );
  }
  
}

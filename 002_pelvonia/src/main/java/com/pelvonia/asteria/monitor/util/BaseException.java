/*
 * Checked exception that can hold another throwable in its own field, not as the standard cause,
 * and reports itself under its runtime class name. Every constructor calls _init last, so
 * printStackTrace and toString always have that name.
 */
package com.pelvonia.asteria.monitor.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class BaseException extends Exception {

  private static final long serialVersionUID = -7410926311170766440L;

  /** 내부 예외 객체 */  
  private Throwable _targetException = null;
  
  /** 에러 발생 객체 이름 */
  private String _name;
  
  
  public BaseException() {
    _init();
  }
  
  public BaseException( String s ) {
    super(s);
    
    _init();
  }
  
  public BaseException( Throwable t ) {
    // With no explicit message, the wrapped exception's message is reused, or its toString when
    // that message is null.
    super( ( (t.getMessage() == null ) ? t.toString() : t.getMessage()) );
    
    _targetException = t;
    
    _init();
  }
  
  public BaseException( String msg, Throwable t ) {
    super(msg);
    
    _targetException = t;
    
    _init();
  }

  private void _init() {
    // Runtime class name, so a subclass reports its own name rather than BaseException.
    _name = getClass().getName();
  }
  
  /** 내부 예외 객체를 리턴한다. */
  public Throwable getTargetException() {
    return _targetException;
  }
  
  public void printStackTrace() {
    printStackTrace( System.err );
  }
  
  public void printStackTrace( PrintStream ps ) {
    // 멀티쓰레드 환경에서 출력의 순서를 보장하기 위해 스트림을 동기화 한다.
    synchronized ( ps ) {
      // When wrapping, only the wrapped exception's trace is printed, prefixed with this
      // exception's name; this exception's own frames are not shown.
      if ( _targetException != null ) {
        ps.print( _name + ": " );
        _targetException.printStackTrace( ps );
      } else {
        super.printStackTrace( ps );
      }
    }
  }
  
  public void printStackTrace( PrintWriter pw ) {
    // 멀티쓰레드 환경에서 출력의 순서를 보장하기 위해 스트림을 동기화 한다.
    synchronized ( pw ) {
      if ( _targetException != null ) {
        pw.print( _name + ": " );
        _targetException.printStackTrace( pw );
      } else {
        super.printStackTrace( pw );
      }
    }
  }
  
  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder( 128 );
    
    // Produces e.g. BaseException{msg="boom", targetException=null}; a null message prints
    // unquoted as null.
    buff.append( this._name ).append( "{msg=" );
    if ( this.getMessage() == null )
      buff.append( "null" );
    else
      buff.append( "\"" ).append( this.getMessage() ).append( "\"" );
    buff.append( ", targetException=" )
      .append( ( _targetException == null ) ? "null" : _targetException.toString() )
      .append( "}" );
    
    return buff.toString();  
  }
  
}

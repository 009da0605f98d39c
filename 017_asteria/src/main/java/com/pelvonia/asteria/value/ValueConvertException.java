package com.pelvonia.asteria.value;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * 자료형을 변환하면서 발생한 {@link Exception}을 바로 외부로 전파하지 않고 한번 더 감싼다.
 * 이렇게 함으로서 몇가지 추가적인 정보를 제공할 수 있다.
 */
public class ValueConvertException extends Exception {
	private static final long serialVersionUID = -3936326813259398219L;

	private Value.Type _type ;
	private Object _value ;
	/**
	 * Stays null with the message-only constructor; it is not passed to super as a cause.
	 */
	private Exception _exception = null ;

	/**
	 * 주어진 {@link Exception} 인스턴스를 변환을 시도한 타입의 변환이 실패했음을 알리기 위해 
	 * 감싸는 {@link Exception}이다.
	 * @param e 변환 과정에서 발생한 {@link Exception}
	 * @param t 변환을 시도한 타입.
	 * @param value 변환에 시도한 값, null 인 경우 null 값을 갖는다.
	 */
	public ValueConvertException(Exception e, Value.Type t, Object value) {
		// When the wrapped exception has no message, its toString() is used, so the message still
		// names the exception's class.
		super( e.getMessage()==null ? e.toString() : e.getMessage()) ;
		_exception = e;
		_type = t;
		_value = value ;
	}

	/**
	 * 주어진 메세지를 이용해 변환 예외 인스턴스를 생성한다.
	 * @param errmsg 에러 메세지
	 * @param t 변환을 시도한 타입
	 * @param value 변환을 시도한 값
	 */
	public ValueConvertException(String errmsg, Value.Type t, Object value) {
		super(errmsg);
		_type = t;
		_value = value ;
	}

	/**
	 * 변환을 시도한 타입이다.
	 * @return 변환을 시도한 타입
	 */
	public Value.Type getType(){ return _type ; }
	
	/**
	 * 변환을 시도한 값이다.
	 * @return 변환을 시도한 값
	 */
	public Object getValue() { return _value ; }
	
	/**
	 * Prints this trace, then the wrapped exception's trace if there is one.
	 */
	public void printStackTrace() {
		super.printStackTrace() ;
		if( _exception != null )
			_exception.printStackTrace() ;
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s) ;
		if( _exception != null )
			_exception.printStackTrace(s) ;
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if( _exception != null )
			_exception.printStackTrace(s) ;
	}

}

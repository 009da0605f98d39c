package com.pelvonia.asteria.util.xml;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.xml.sax.SAXException;

/**
 * 변환시 오류가 발생한 경우 발생하는 {@link java.lang.Exception Exception}자식 클래스
 * <p>원인 {@link java.lang.Exception Exception}(Cause)을 저장해 두는데 이는 스택 출력시 역시 출력된다.</p>
 */
public class ProcessorException extends Exception {
	private static final long serialVersionUID = 8035511601134333655L;

	/**
	 * 오류 발생의 근본 원인 Exception
	 */
	private transient Exception _e;
	/**
	 * error가 SAXException인 경우
	 */
	private transient SAXException _saxEx;

	/**
	 * 사용자로부터 얻은 {@link java.lang.Exception Exception}을 인자로 받는 생성자.
	 * @param e 사용자 예외.
	 */
	public ProcessorException(Exception e) {
		// Uses the cause's message, or its toString() when the message is null, so the message is
		// never taken from a null.
		super((e.getMessage()==null ? e.toString() : e.getMessage()));
		// The cause is not passed to the superclass, so getCause() stays null and the cause's
		// trace is printed by hand below. Both fields are transient, so after serialization
		// getException() returns null.
		_e = e;
	}

	/**
	 * 사용자로부터 얻은 {@link org.xml.sax.SAXException SAXException}을 인자로 받는 생성자.
	 * @param e SAX 예외.
	 */
	public ProcessorException(SAXException e) {
		super((e.getMessage()==null ? e.toString() : e.getMessage()));
		// Here _e and _saxEx are the same object, and _saxEx is kept so its wrapped exception can
		// be printed as well.
		_e = e;
		_saxEx = e;
	}

	/**
	 * 원인 예외 반환.
	 * @return 이 Processor 예외가 발생하게 된 원인 예외.
	 */
	public Exception getException() {
		return _e;
	}

	/**
	 * 예외의 스택 추적을 출력한다.<br>
	 * <p>원인 {@link java.lang.Exception Exception}(Cause)이 존재하면 같이 출력한다.</p>
	 */
	@Override
	public void printStackTrace() {
		// Print order: this exception, then the cause, then the exception wrapped inside a
		// SAXException cause.
		super.printStackTrace();
		if (_e != null) {
			_e.printStackTrace();
		}
		if (_saxEx != null && _saxEx.getException() != null) {
			_saxEx.getException().printStackTrace();
		}
	}

	/**
	 * 예외의 스택 추적을 지정된 스트림으로 출력한다.<br>
	 * <code>System.err</code> 대신.
	 * <p>원인 {@link java.lang.Exception Exception}(Cause)이 존재하면 같이 출력한다.</p>
	 * @param s 스택을 출력할 스트림.
	 */
	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (_e != null) {
			_e.printStackTrace(s);
		}
		if (_saxEx != null && _saxEx.getException() != null) {
			_saxEx.getException().printStackTrace(s);
		}
	}

	/**
	 * 예외의 스택 추적을 지정된 스트림으로 출력한다.<br>
	 * <code>System.err</code> 대신.
	 * <p>원인 {@link java.lang.Exception Exception}(Cause)이 존재하면 같이 출력한다.</p>
	 * @param s 스택을 출력할 스트림.
	 */
	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (_e != null) {
			_e.printStackTrace(s);
		}
		if (_saxEx != null && _saxEx.getException() != null) {
			_saxEx.getException().printStackTrace(s);
		}
	}
}

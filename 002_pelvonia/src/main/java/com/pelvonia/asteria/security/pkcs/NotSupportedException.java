package com.pelvonia.asteria.security.pkcs;

/**
 * 지원되지 않는 기능을 사용할 때 발생하는 예외 클래스
 */
public class NotSupportedException extends PKCS7Exception {
    
    private static final long serialVersionUID = 6268543006667783929L;
    
	/**
	 * NotSupportedException 생성자
	 */
	public NotSupportedException() {
        super();
	}

	/**
	 * NotSupportedException 생성자
	 * @param msg 예외의 원인을 기술할 메시지
	 */
	public NotSupportedException(String msg) {
        super(msg);
	}
}

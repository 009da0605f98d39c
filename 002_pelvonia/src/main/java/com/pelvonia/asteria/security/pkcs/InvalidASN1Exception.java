package com.pelvonia.asteria.security.pkcs;

import java.security.GeneralSecurityException;

/**
 * ASN.1으로 부터 입력대상이 잘못되었을 때 발생하는 예외 클래스
 */
public class InvalidASN1Exception extends GeneralSecurityException {
    
    private static final long serialVersionUID = 2607607595658401638L;
    
	/**
	 * InvalidASN1Exception 생성자
	 */
	public InvalidASN1Exception() {
        super();
	}

	/**
	 * InvalidASN1Exception 생성자
	 * @param msg 예외에 대한 메시지
	 */
	public InvalidASN1Exception(String msg) {
        super(msg);
	}
}

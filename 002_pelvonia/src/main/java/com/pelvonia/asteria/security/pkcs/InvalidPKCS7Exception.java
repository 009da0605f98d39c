package com.pelvonia.asteria.security.pkcs;

/**
 * PKCS7 메시지의 형식이 잘못되었을 때 발생하는 예외 클래스  
 */
public class InvalidPKCS7Exception extends PKCS7Exception {

    private static final long serialVersionUID = -7741061077444948200L;
    
    /**
     * InvalidPKCS7Exception 생성자
     */
    public InvalidPKCS7Exception() {
        super();
    }

    /**
     * InvalidPKCS7Exception 생성자
     * @param msg 예외에 대한 메시지
     */
    public InvalidPKCS7Exception(String msg) {
        super(msg);
    }
}

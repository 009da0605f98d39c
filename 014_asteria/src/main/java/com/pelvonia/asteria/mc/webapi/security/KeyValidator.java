package com.pelvonia.asteria.mc.webapi.security;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * Static methods only; the private constructor blocks instances.
 */
public class KeyValidator {
	
	private static final String TEST_DATA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_CORPORATION";
	private static final String ENCODING = "utf-8";
	private static final String ALGORITHM = "RSA";
	
	private KeyValidator() 
	{		
	}
	
	/**
	 * 인증서의 공개키와 개인키의 쌍이 유효한지 여부를 반환한다.
	 * 
	 * @param publicKey 개인키로 암호화된 데이터를 해독하기 위한 공개키.
	 * @param privateKey 공개키로 해독 가능하도록 데이터를 암호화하기 위한 개인키.
	 * @return 공개키와 개인키의 쌍이 일치하는 경우 true, 아닌 경우 false.
	 */
	public static boolean validate(Key publicKey, Key privateKey) {
	    
	    try {
	        byte[] data = TEST_DATA.getBytes(ENCODING);
	        // Encrypts the 38-byte test string with the private key and decrypts it with the
	        // public key; the pair matches only if the same text comes back. A failure in either
	        // step gives null, so the result is false.
	        data = decrypt(ALGORITHM, publicKey, encrypt(ALGORITHM, privateKey, data));
	        return (data != null && TEST_DATA.equals(new String(data, ENCODING)));
	    } catch(UnsupportedEncodingException e) {
	        return false;
	    }
	}

	private static byte[] encrypt(String algorithm, Key privateKey, byte[] data) {
	    try {
	        Cipher cipher = Cipher.getInstance(algorithm);
	        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
	        
	        return cipher.doFinal(data);
	    } catch(Exception e) {
	        return null;
	    }
	}

	private static byte[] decrypt(String algorithm, Key publicKey, byte[] data) {
	    try {
	        Cipher cipher = Cipher.getInstance(algorithm);
	        cipher.init(Cipher.DECRYPT_MODE, publicKey);
	        
	        return cipher.doFinal(data);
	    } catch(Exception e) {
	        return null;
	    }
	}
}

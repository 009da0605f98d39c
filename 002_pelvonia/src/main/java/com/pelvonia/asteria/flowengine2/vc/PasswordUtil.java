/*
 * Encrypts and decrypts text through `Encrypt` with one fixed key shared by both methods; on any
 * exception, either method returns its input unchanged.
 */
package com.pelvonia.asteria.flowengine2.vc;

import com.pelvonia.asteria.util.Encrypt;

public class PasswordUtil {

	private static final String PASSWORD_ENCRYPT_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

	public static String encrypt(String text) {
		try {
			return Encrypt.encryptText(text, PASSWORD_ENCRYPT_KEY);
		} catch (Exception e) {
			return text;
		}
	}

	public static String decrypt(String text) {
		try {
			return Encrypt.decryptText(text, PASSWORD_ENCRYPT_KEY);
		} catch (Exception e) {
			return text;
		}
	}
}

/*
 * Static password helpers. The four keyword methods pass straight through to EncryptWithAes, while
 * decrypt reverses a digit-shuffling encoding that uses no key. Nothing is stored between calls.
 */
package com.pelvonia.asteria.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * 設定ファイルなどに保存するパスワードの暗号化・復号。
 * キーワード付きの暗号化は EncryptWithAes (AES/CBC, Base64 テキスト) による。
 */
public class Encrypt {

	private Encrypt() {
	}

	/**
	 * テキストを暗号化し、Base64 テキストで返す。
	 */
	public static String encryptText(String text, String keyword) throws GeneralSecurityException, IOException {
		return EncryptWithAes.encryptTextWithAes(text, keyword);
	}

	/**
	 * encryptText で暗号化したテキストを復号する。
	 */
	public static String decryptText(String text, String keyword) throws GeneralSecurityException, IOException {
		return EncryptWithAes.decryptTextWithAes(text, keyword);
	}

	public static byte[] encryptBytes(byte[] data, String keyword) throws GeneralSecurityException, IOException {
		return EncryptWithAes.encryptBytesWithAes(data, keyword);
	}

	public static byte[] decryptBytes(byte[] data, String keyword) throws GeneralSecurityException, IOException {
		return EncryptWithAes.decryptBytesWithAes(data, keyword);
	}

	/**
	 * シンクライアントの Encrypt.encrypt で暗号化された文字列を復号する。
	 * 1文字は7桁（6桁の積を入れ替えたものと乱数1桁）で表される。
	 * 形式が正しくない場合は空文字列を返す。
	 */
	public static String decrypt(String s) {
		StringBuilder ret = new StringBuilder();
		char[] passbuff = s.toCharArray();
		int len = passbuff.length;
		// Works in groups of seven characters. A trailing group shorter than seven is ignored, so
		// an empty string gives an empty result.
		for (int i = 0; i + 6 < len; i += 7) {
			int r = Integer.parseInt(String.valueOf(passbuff[i + 6]).trim());
			if (r == 0)
				return "";
			char[] buff = new char[6];
			// Position i+6 holds the divisor r, and the other six positions hold the product's
			// digits in shuffled order. Example: group 1590003 gives r = 3, and reading positions
			// 3,5,4,0,2,1 gives 000195; 195 / 3 = 65, which is A.
			buff[0] = passbuff[i + 3];
			buff[1] = passbuff[i + 5];
			buff[2] = passbuff[i + 4];
			buff[3] = passbuff[i + 0];
			buff[4] = passbuff[i + 2];
			buff[5] = passbuff[i + 1];
			int product = Integer.parseInt(new String(buff).trim());
			// A product that r does not divide, like a zero r above, makes the whole result empty.
			if (product % r != 0)
				return "";
			ret.append((char)(product / r));
		}
		return ret.toString();
	}
}

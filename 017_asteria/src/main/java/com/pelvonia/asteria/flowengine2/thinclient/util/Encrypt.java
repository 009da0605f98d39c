/*
 * Turns each character into a seven-digit block and back. encrypt multiplies the character code by
 * a random factor from 1 to 9 and keeps the product as six zero-padded digits. It swaps positions
 * 0 and 3, 1 and 5, and 2 and 4, then appends the factor. decrypt undoes the swaps and divides.
 * Because the factor is random, the same input gives different outputs.
 */
package com.pelvonia.asteria.flowengine2.thinclient.util;

/**
 * <p>Description: simple encrypt function</p>
 */

public class Encrypt {

	/**
	 * Encrypt the string.
	 * @param s the string requested encrypt
	 * @return encrypted string
	 */
	public static String encrypt(String s) {
		StringBuffer ret = new StringBuffer("");

		char[] buff = new char[7];
		char[] tbuff = new char[16];
		char[] passbuff = new char[s.length()];
		String t;
		int i, len;
		long l;
		int r, offset;
		char tmp;

		s.getChars(0, s.length(), passbuff, 0);

		len = s.length();
		for (i = 0; i < len; i++) {
			// The largest code, 65535, times 9 is 589815, so six digits always hold the product.
			// For example, 'A' (65) with factor 3 gives 195, which is padded to 000195, swapped to
			// 159000 and written as 1590003.
			r = (int) (Math.random() * 10 % 9) + 1;
			l = (long) passbuff[i] * r;
			t = "000000" + Long.toString(l);
			t.getChars(0, t.length(), tbuff, 0);
			offset = t.length() - 6;
			buff[0] = tbuff[0 + offset];
			buff[1] = tbuff[1 + offset];
			buff[2] = tbuff[2 + offset];
			buff[3] = tbuff[3 + offset];
			buff[4] = tbuff[4 + offset];
			buff[5] = tbuff[5 + offset];
			t = Integer.toString(r);
			t.getChars(0, t.length(), tbuff, 0);
			buff[6] = tbuff[0];

			tmp = buff[0];
			buff[0] = buff[3];
			buff[3] = tmp;
			tmp = buff[1];
			buff[1] = buff[5];
			buff[5] = tmp;
			tmp = buff[2];
			buff[2] = buff[4];
			buff[4] = tmp;

			ret.append(buff);
		}
		return new String(ret);
	}


	/**
	 * Decrypt the string
	 * @param s string requested decrypt
	 * @return decrypted string
	 */
	public static String decrypt(String s) {
		String ret = "";

		char[] buff = new char[8];
		char[] tbuff = new char[2];
		char[] passbuff = new char[s.length()];
		String t, tt;
		int i, len;
		int r;
		int product;

		s.getChars(0, s.length(), passbuff, 0);

		len = s.length();
		// The input length must be a multiple of seven; a zero factor, or a product the factor
		// does not divide, makes the whole result empty.
		for (i = 0; i < len; i += 7) {
	  	  tbuff[0] = passbuff[i + 6];
	  	  t = new String(tbuff);
  		  t = t.trim();
	  	  r = Integer.valueOf(t).intValue();
	  	  if(r == 0){
		    ret = "";
		    break;
	  	  }
	  	  buff[0] = passbuff[i + 3];
	  	  buff[1] = passbuff[i + 5];
	  	  buff[2] = passbuff[i + 4];
	  	  buff[3] = passbuff[i + 0];
	  	  buff[4] = passbuff[i + 2];
	  	  buff[5] = passbuff[i + 1];
	  	  buff[6] = 0;
	  	  tt = new String(buff);
	  	  tt = tt.trim();
	  	  product = Integer.valueOf(tt).intValue() % r;
	  	  if(product != 0) {
	  		ret = "";
	   		break;
	  	  }

	  	  tbuff[0] = (char)(Integer.valueOf(tt).intValue()/ r);
	  	  ret += tbuff[0];
    	}
	  	return ret;
	  }
}

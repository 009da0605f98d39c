/*
 * Generates random 128-bit identifiers from one shared SecureRandom, keeps them as two longs, and
 * prints them as hex groups of 8, 4, 4, 4 and 12 digits. Equality and hashing use both longs. The
 * main method either prints a number of new identifiers to standard output or a file, or reads
 * files of lines and reports any line repeated within a file or across files, exiting with status
 * 1 when one is found.
 */
package com.pelvonia.asteria.util.uuid;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UUID {

	/**
	 * Shared by every instance; the constructor locks on it around nextBytes.
	 */
	private static SecureRandom _srand = new SecureRandom();
	
	/**
	 * Holds bytes 0 to 7 of the random buffer with byte 0 in the top 8 bits; _leastSig holds bytes
	 * 8 to 15 the same way.
	 */
	private long _mostSig = 0L;
	
	private long _leastSig = 0L;
	
	public UUID() {
		byte[] sbuff = new byte[16];
		synchronized(_srand) {
			_srand.nextBytes(sbuff);
		}
		// version 4 and variant bits
		sbuff[6] &= 0x0F;
		// Byte 6 keeps its low nibble under a high nibble of 4, so the third text group always
		// starts with the digit 4.
		sbuff[6] |= 0x40;
		// The top two bits of byte 8 become 10, so the fourth group starts with 8, 9, a or b.
		sbuff[8] &= 0x3F;
		sbuff[8] |= 0x80;
		sbuff[10] |= 0x80;
		
		for (int i = 0; i < 8; i ++) {
			// The 0xff mask stops sign extension: byte 0xF3 casts to long -13, all ones above, and
			// the mask leaves only 0xF3 to shift in.
			_mostSig = (_mostSig << 8) | (((long)sbuff[i]) & 0xff);
		}
		for (int i = 8; i < 16; i ++) {
			_leastSig = (_leastSig << 8) | (((long)sbuff[i]) & 0xff);
		}
	}
	
	public String toString() {
		return toString("-", false);
	}

	public String toString(String sep) {
		return toString(sep, false);
	}
			
	public String toString(String sep, boolean bUpperCase) {
		if (sep == null) sep = "";
		// Takes bits 63-32, 31-16 and 15-0 of _mostSig, then bits 63-48 and 47-0 of _leastSig;
		// digits drops any higher bits the shifts leave.
		String s = new StringBuilder(36)
			.append(digits(_mostSig >> 32, 8))
			.append(sep)
			.append(digits(_mostSig >> 16, 4))
			.append(sep)
			.append(digits(_mostSig, 4))
			.append(sep)
			.append(digits(_leastSig >> 48, 4))
			.append(sep)
			.append(digits(_leastSig, 12))
			.toString();
		return bUpperCase ? s.toUpperCase() : s;
	}
	
	private static String digits(long val, int digits) {
		// The extra 1 bit above the field keeps leading zeros: val 0x1a with 4 digits gives hi
		// 0x10000, hex "1001a", and substring(1) returns "001a".
		long hi = 1L << (digits * 4);
		return Long.toHexString(hi | (val & (hi - 1))).substring(1);
	}
	
	public int hashCode() {
		return (int)((_mostSig >> 32) ^ _mostSig ^ (_leastSig >> 32) ^ _leastSig);
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof UUID == false) return false;
		UUID sid = (UUID)obj;
        return ((_mostSig == sid._mostSig) &&
                (_leastSig == sid._leastSig));
    }
	
	public static void main(String[] args)
	{
		boolean result = true;
		int cmode = 0;
		int count = 20;
		// A first argument of check or check2, in any case, picks a checking mode; anything else
		// is read as the count, and a non-number keeps 20.
		if (args.length >= 1) {
			if (args[0].equalsIgnoreCase("check")) {
				cmode = 1;
			}
			else if (args[0].equalsIgnoreCase("check2")) {
				cmode = 2;
			}
			else {
				try {
					count = Integer.parseInt(args[0]);
				}
				catch (NumberFormatException ex2) {
				}
			}
		}
		if (cmode == 1) {
			// Set i holds the lines of args[i + 1], and add returning false marks a line already
			// seen in that file.
			List<Set<String>> sbuff = new ArrayList<Set<String>>();
			for (int i = 0; i < (args.length - 1); i ++) {
				sbuff.add(new HashSet<String>());
			}
			BufferedReader br = null;
			try {
				System.out.println("Reading...");
				for (int i = 0; i < sbuff.size(); i ++) {
					System.out.println(args[i + 1]);
					br = new BufferedReader(new FileReader(args[i + 1]));
					for (;;) {
						String s = br.readLine();
						if (s == null) break;
						if (sbuff.get(i).add(s) == false) {
							result = false;
							System.out.println("**NG**");
							System.out.println(s);
						}
					}
				}
				System.out.println("Cheking...");
				for (int i = 0; i < sbuff.size(); i ++) {
					System.out.println(args[i + 1]);
					for (Iterator<String> sit = sbuff.get(i).iterator(); sit.hasNext();) {
						String s = sit.next();
						// Each set is compared only with later ones, so each pair of files is
						// checked once.
						for (int j = i + 1; j < sbuff.size(); j ++) {
							if (sbuff.get(j).contains(s)) {
								result = false;
								System.out.println("**NG**");
								System.out.println(s);
							}
						}
					}
				}
				System.out.println("Result: " + (result ? "OK" : "NG"));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					if (br != null) br.close();
				}
				catch (Exception ex3) {
				}
			}
		}
		else if (cmode == 2) {
			BufferedReader br = null;
			try {
				// Re-reads files for every pair, holding at most two files' lines at once; a later
				// file's own repeats are reported each time it is read.
				for (int i = 1; i < args.length; i ++) {
					System.out.println(args[i]);
					Set<String> src = new HashSet<String>();
					br = new BufferedReader(new FileReader(args[i]));
					for (;;) {
						String s = br.readLine();
						if (s == null) {
							br.close(); br = null;
							break;
						}
						if (src.add(s) == false) {
							result = false;
							System.out.println("**NG**");
							System.out.println(s);
						}
					}
					
					for (int j = i + 1; j < args.length; j ++) {
						System.out.println("  " + args[j]);
						Set<String> dst = new HashSet<String>();
						br = new BufferedReader(new FileReader(args[j]));
						for (;;) {
							String s = br.readLine();
							if (s == null) {
								br.close(); br = null;
								break;
							}
							if (dst.add(s) == false) {
								result = false;
								System.out.println("**NG**");
								System.out.println(s);
							}
						}
						for (Iterator<String> it = src.iterator(); it.hasNext();) {
							String s = it.next();
							if (dst.contains(s)) {
								result = false;
								System.out.println("**NG**");
								System.out.println(s);
							}
						}
					}
				}
				System.out.println("Result: " + (result ? "OK" : "NG"));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					if (br != null) br.close();
				}
				catch (Exception ex3) {
				}
			}
		}
		else {
			FileOutputStream fos = null;
			try {
				PrintStream ps = System.out;
				// Here args[0] is the count, so the output file is the second argument.
				if (args.length >= 2) {
					fos = new FileOutputStream(args[1]);
					ps = new PrintStream(fos);
				}
				for (int i = 0; i < count; i ++) {
					UUID uuid = new UUID();
					ps.println(uuid);
				}
			}
			catch (Exception ex2) {
				ex2.printStackTrace();
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch (Exception ex3) {
					}
				}
			}
		}
		System.exit((result ? 0 : 1));
	}
}

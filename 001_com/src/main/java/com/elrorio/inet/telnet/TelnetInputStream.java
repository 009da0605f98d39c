package com.elrorio.inet.telnet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * TelnetInputStream enforces the Telnet protocol and filters out non-data bytes.
 *
 */
public class TelnetInputStream extends InputStream {
	BufferedInputStream is = null;
	Telnet telnet = null;
	int prevchar = -1;

	/**
	 * Constructor for TelnetInputStream.
	 */
	public TelnetInputStream(Telnet telnet, InputStream in) {
		this.telnet = telnet;
		is = new BufferedInputStream(in);
	}

	/**
	 * getStream.
	 * @return InputStream
	 */
	public InputStream getStream() {
		return (InputStream) is;
	}

	public int read() throws java.io.IOException {
		int value = tread();
		// 255 is the Telnet IAC byte. IAC IAC yields a single data byte 255. Any other byte after
		// IAC goes to telnet.commandRead and reading carries on, so callers get only data bytes.
		if (value == 255) {
			// The command byte is read straight from the buffer and skips tread, so it never
			// changes prevchar.
			int command = is.read();
			if (command == 255) {
				return 255;
			}
			else {
				telnet.commandRead(command);
				return read();
			}
		}
		else {
			return value;
		}
	}

	/**
	 * Reads a byte, skipping any NUL bytes that follow a carriage return.
	 */
	public int tread() throws java.io.IOException {

		int value = is.read();

		// Only one NUL after a CR is dropped. prevchar becomes 0 after that NUL, so CR NUL NUL
		// comes back as CR then NUL.
		while (prevchar == 13 && value == 0) {
			prevchar = value;
			value = is.read();
		}

		prevchar = value;
		return value;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Every byte goes through read(), so command filtering applies here too. At end of stream it
	 * returns the count so far, or -1 if nothing was read.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			int value = read();
			if (value == -1) {
				return i == off ? -1 : i - off;
			}
			b[i] = (byte) value;
		}
		return len;
	}

	public boolean markSupported() {
		return is.markSupported();
	}

	public synchronized long skip(long n) throws IOException {
		return is.skip(n);
	}

	public synchronized void mark(int readlimit) {
		is.mark(readlimit);
	}

	/**
	 * Counts raw buffered bytes, including command bytes and doubled 255s.
	 */
	public int available() throws IOException {
		return is.available();
	}

	/**
	 * Discards the data already buffered; commands among it still reach telnet.
	 */
	public void flush() throws java.io.IOException {
		while (available() > 0) {
			read();
		}
	}

	public synchronized void reset() throws IOException {
		is.reset();
	}

	/**
	 * Returns once one lbr string has been read whole, its characters in a row. CR and LF are left
	 * out of the result. An empty string in lbr returns at once, and an empty lbr array reads
	 * until end of stream and then throws.
	 */
	public String readLine(String[] lbr) throws java.io.IOException {
		StringBuffer buf = new StringBuffer();
		int[] matched = new int[lbr.length];
		for (int i = 0; i < matched.length; i++) {
			matched[i] = 0;
		}

		boolean endfound = false;
		while (true) {
			for (int i = 0; i < matched.length; i++) {
				if (matched[i] == lbr[i].length()) {
					endfound = true;
				}
			}

			if (endfound) {
				break;
			}

			int value = read();
			if (value == -1) {
				throw new java.io.IOException("End of stream");
			}
			char ch = (char) value;

			for (int i = 0; i < matched.length; i++) {
				matched[i] = matchedAfter(lbr[i], matched[i], ch);
			}
			if (!(ch == '\n' || ch == '\r')) {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	public String readBlock(String[] lbr) throws java.io.IOException {
		StringBuffer buf = new StringBuffer();
		int[] matched = new int[lbr.length];
		for (int i = 0; i < matched.length; i++) {
			matched[i] = 0;
		}

		boolean endfound = false;
		while (true) {
			for (int i = 0; i < matched.length; i++) {
				if (matched[i] == lbr[i].length()) {
					endfound = true;
				}
			}

			if (endfound) {
				break;

			}
			// Also stops as soon as available reports no buffered bytes.
			if (available() < 1) {
				break;
			}
			int value = read();
			if (value == -1)
				throw new IOException("End of stream");

			char ch = (char) value;
			buf.append(ch);

			for (int i = 0; i < matched.length; i++) {
				matched[i] = matchedAfter(lbr[i], matched[i], ch);
			}
		}
		return buf.toString();
	}

	/**
	 * The count of lbr's leading characters matched once ch follows the matched ones: the longest
	 * end of the characters read that begins lbr, so a mismatch starts the count again.
	 */
	private static int matchedAfter(String lbr, int matched, char ch) {
		String seen = lbr.substring(0, matched) + ch;
		while (!lbr.startsWith(seen)) {
			seen = seen.substring(1);
		}
		return seen.length();
	}

}

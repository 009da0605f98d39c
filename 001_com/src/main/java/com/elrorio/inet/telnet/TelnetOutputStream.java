package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * TelnetOutputStream writes data to the underlying Telnet connection.
 *
 */
public class TelnetOutputStream extends OutputStream {
    OutputStream os = null;
    private String characterSet = null;

    /**
     * Constructor for TelnetOutputStream.
     */
    public TelnetOutputStream(OutputStream out) {
		this(out, (String) null);
    }

	/**
	 * Constructor for TelnetOutputStream that sets the character set to be used in
	 * data transmission.
	 */
	public TelnetOutputStream(OutputStream out, String characterSet) {
		os = out;
		this.characterSet = characterSet;
	}

    /**
     * getStream.
     * @return OutputStream
     */
    public OutputStream getStream() {
        return os;
    }

    /**
     * Writes a byte to the underlying output stream, doubling it if it is the IAC byte (255).
     */
    public void write(int value) throws java.io.IOException {
       // Doubling 255 makes the peer read it as data rather than as the IAC command byte.
       if (value == 255) os.write(value);
        os.write(value);
    }
    
    /**
     * Writes the contents of the array to the underlying output stream, doubling any IAC byte (255), and flushes it.
     */
    public void write(byte[] b) throws IOException {
        for (int i = 0; i < b.length; i++) write(b[i] & 0xff);
        os.flush();
    }
    
    /**
     * Writes len bytes from the specified byte array starting at offset off to the underlying output stream.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // The range is copied so it goes through write(byte[]) and is flushed. A negative len
        // throws NegativeArraySizeException.
        byte[] tmp = new byte[len];
        System.arraycopy(b, off, tmp, 0, len);
        write(tmp);
    }
    
    public void println(String s) throws java.io.IOException {
        println(s,"\n");
    }

    public void println(String s, String terminator) throws java.io.IOException {
        // The terminator is appended before encoding, so both use the same character set. A null
        // characterSet means the platform default.
        s += terminator;
        if (characterSet == null) {
			write(s.getBytes());
        }
        else {
			write(s.getBytes(characterSet));
        }
        flush();
    }

    /**
     * Writes the bytes as given, without doubling 255, and flushes on every call.
     */
    public void twrite(int b) throws java.io.IOException {
        os.write(b);
        os.flush();
    }

    public void twrite(byte[] b) throws java.io.IOException {
        os.write(b);
        os.flush();
    }
}

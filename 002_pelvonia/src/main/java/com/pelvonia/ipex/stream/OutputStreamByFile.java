/*
 * Writes output to a file given as a File, a descriptor or a path, each wrapped in
 * BufferedOutputStream, or to standard output or standard error chosen by a short code. Every form
 * has a variant that also takes an encoding name.
 */
package com.pelvonia.ipex.stream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class OutputStreamByFile extends OutputStream {
	/**
	 * Codes for the short constructors: 1 selects System.out and 2 selects System.err. Any other
	 * value, such as 0 or 3, ends in an IOException.
	 */
	public static final short STDOUT = 1;
	public static final short STDERR = 2;
	public OutputStreamByFile(File file, String encoding) throws IOException, UnsupportedEncodingException {
		// FileOutputStream creates or truncates the file, and its FileNotFoundException is an
		// IOException, hence the throws clause.
		super(new BufferedOutputStream(new FileOutputStream(file)), encoding);
	}
	public OutputStreamByFile(File file) throws IOException {
		super(new BufferedOutputStream(new FileOutputStream(file)));
	}
	public OutputStreamByFile(FileDescriptor fd, String encoding) throws UnsupportedEncodingException {
		super(new BufferedOutputStream(new FileOutputStream(fd)), encoding);
	}
	/**
	 * Wrapping an existing descriptor opens nothing, so this constructor declares no checked
	 * exception.
	 */
	public OutputStreamByFile(FileDescriptor fd) {
		super(new BufferedOutputStream(new FileOutputStream(fd)));
	}
	public OutputStreamByFile(String name, String encoding) throws IOException, UnsupportedEncodingException {
		super(new BufferedOutputStream(new FileOutputStream(name)), encoding);
	}
	public OutputStreamByFile(String name) throws IOException {
		super(new BufferedOutputStream(new FileOutputStream(name)));
	}
	public OutputStreamByFile(short std, String encoding) throws IOException, UnsupportedEncodingException {
		// Standard streams are passed unbuffered. An unknown code passes null to the base, and the
		// check below rejects it.
		super(std == STDOUT ? System.out : (std == STDERR ? System.err : null), encoding);
		if (getStream() == null) {
			IOException e = new IOException("Unknown standard stream");
			throw e;
		}
	}
	public OutputStreamByFile(short std) throws IOException {
		super(std == STDOUT ? System.out : (std == STDERR ? System.err : null));
		if (getStream() == null) {
			IOException e = new IOException("Unknown standard stream");
			throw e;
		}
	}
}

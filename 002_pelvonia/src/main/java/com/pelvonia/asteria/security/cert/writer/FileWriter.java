/*
 * Writes a key store to a file: a name or File opens a FileOutputStream at construction, which is
 * wrapped in a buffer and set as the output stream.
 */
package com.pelvonia.asteria.security.cert.writer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileWriter extends KeyStoreWriter {

public FileWriter(String filename) throws FileNotFoundException {
	this(new File(filename));
}

public FileWriter(File file) throws FileNotFoundException {
	this(new FileOutputStream(file));
}

public FileWriter(FileOutputStream fos) {
	this.setOutputStream(new BufferedOutputStream(fos));
}
}

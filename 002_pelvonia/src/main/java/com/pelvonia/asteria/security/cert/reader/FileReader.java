/*
 * Keystore reader whose stream comes from a local file. The file is opened eagerly and wrapped in
 * a buffer, and the String and File constructors chain down to the stream one, so a missing file
 * fails at construction.
 */
package com.pelvonia.asteria.security.cert.reader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileReader extends KeyStoreReader {

  public FileReader(String filename) throws FileNotFoundException {
    this(new File(filename));
  }

  public FileReader(File file) throws FileNotFoundException {
    this(new FileInputStream(file));
  }

  public FileReader(FileInputStream is){
    setInputStream(new BufferedInputStream(is));
  }
}

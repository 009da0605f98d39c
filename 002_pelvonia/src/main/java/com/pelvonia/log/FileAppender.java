package com.pelvonia.log;

import com.pelvonia.log.spi.ErrorHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes to a file. Options: File, Append (default true), BufferedIO (default false; turns off
 * immediate flushing), BufferSize (default 8192) and Encoding. Missing parent directories are
 * created when the file is opened.
 */
public class FileAppender extends WriterAppender {

  protected boolean fileAppend = true;

  protected String fileName = null;

  protected boolean bufferedIO = false;

  protected int bufferSize = 8 * 1024;

  public FileAppender() {
  }

  public void setFile(String file) {
    fileName = file.trim();
  }

  public String getFile() {
    return fileName;
  }

  public boolean getAppend() {
    return fileAppend;
  }

  public void setAppend(boolean flag) {
    fileAppend = flag;
  }

  public boolean getBufferedIO() {
    return bufferedIO;
  }

  public void setBufferedIO(boolean bufferedIO) {
    this.bufferedIO = bufferedIO;
    if (bufferedIO) {
      immediateFlush = false;
    }
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  /** Opens the file; without a File option the error is reported and nothing is opened. */
  public void activateOptions() {
    if (fileName != null) {
      try {
        setFile(fileName, fileAppend, bufferedIO, bufferSize);
      } catch (IOException e) {
        errorHandler.error("setFile(" + fileName + "," + fileAppend + ") call failed.", e,
            ErrorHandler.FILE_OPEN_FAILURE);
      }
    } else {
      errorHandler.error("File option not set for appender [" + name + "].");
    }
  }

  protected void closeFile() {
    closeWriter();
  }

  /** Closes any open file and opens fileName, appending to it or truncating it. */
  public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
      throws IOException {
    if (bufferedIO) {
      setImmediateFlush(false);
    }
    reset();
    FileOutputStream ostream;
    try {
      ostream = new FileOutputStream(fileName, append);
    } catch (IOException ex) {
      File parentDir = new File(fileName).getParentFile();
      if (parentDir != null && !parentDir.exists() && parentDir.mkdirs()) {
        ostream = new FileOutputStream(fileName, append);
      } else {
        throw ex;
      }
    }
    Writer fw = createWriter(wrapStream(ostream));
    if (bufferedIO) {
      fw = new BufferedWriter(fw, bufferSize);
    }
    this.fileName = fileName;
    this.fileAppend = append;
    this.bufferedIO = bufferedIO;
    this.bufferSize = bufferSize;
    this.writer = fw;
    writeHeader();
  }

  /** Lets subclasses watch the bytes written; the stream is used as it is here. */
  protected OutputStream wrapStream(OutputStream os) {
    return os;
  }
}

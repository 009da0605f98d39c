package com.pelvonia.log;

import com.pelvonia.log.helpers.OptionConverter;
import com.pelvonia.log.spi.ErrorHandler;
import com.pelvonia.log.spi.LoggingEvent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file appender that starts a new file once the current one reaches MaxFileSize (default
 * 10MB). The full file becomes File.1, the former File.1 becomes File.2 and so on up to
 * MaxBackupIndex (default 1); the oldest is deleted. With MaxBackupIndex 0 the file is simply
 * truncated.
 */
public class RollingFileAppender extends FileAppender {

  protected long maxFileSize = 10 * 1024 * 1024;

  protected int maxBackupIndex = 1;

  /** Bytes in the current file, including what the writer has not flushed yet. */
  private long count = 0;

  public RollingFileAppender() {
  }

  public int getMaxBackupIndex() {
    return maxBackupIndex;
  }

  public long getMaximumFileSize() {
    return maxFileSize;
  }

  public void setMaxBackupIndex(int maxBackups) {
    this.maxBackupIndex = maxBackups;
  }

  public void setMaximumFileSize(long maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  /** A size such as "512KB", "10MB" or "1GB"; an invalid value adds one byte to the current size. */
  public void setMaxFileSize(String value) {
    maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
  }

  public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
      throws IOException {
    super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
    File f = new File(fileName);
    count = append ? f.length() : 0;
  }

  protected OutputStream wrapStream(OutputStream os) {
    return new CountingStream(os);
  }

  /** Renames the backups one step up, moves the current file to File.1 and opens a new file. */
  public void rollOver() {
    if (maxBackupIndex > 0) {
      File file = new File(fileName + '.' + maxBackupIndex);
      if (file.exists()) {
        file.delete();
      }
      for (int i = maxBackupIndex - 1; i >= 1; i--) {
        file = new File(fileName + "." + i);
        if (file.exists()) {
          file.renameTo(new File(fileName + '.' + (i + 1)));
        }
      }
      this.closeFile();
      file = new File(fileName);
      File target = new File(fileName + "." + 1);
      if (!file.renameTo(target)) {
        // Keep writing to the old file rather than losing events.
        try {
          this.setFile(fileName, true, bufferedIO, bufferSize);
        } catch (IOException e) {
          errorHandler.error("setFile(" + fileName + ", true) call failed.", e, ErrorHandler.FILE_OPEN_FAILURE);
        }
        return;
      }
    }
    try {
      this.setFile(fileName, false, bufferedIO, bufferSize);
    } catch (IOException e) {
      errorHandler.error("setFile(" + fileName + ", false) call failed.", e, ErrorHandler.FILE_OPEN_FAILURE);
    }
  }

  protected void subAppend(LoggingEvent event) {
    super.subAppend(event);
    if (fileName != null && writer != null && count >= maxFileSize) {
      rollOver();
    }
  }

  private class CountingStream extends java.io.FilterOutputStream {
    CountingStream(OutputStream out) {
      super(out);
    }

    public void write(int b) throws IOException {
      out.write(b);
      count++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      count += len;
    }
  }
}

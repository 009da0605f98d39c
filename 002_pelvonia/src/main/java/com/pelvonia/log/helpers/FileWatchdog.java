package com.pelvonia.log.helpers;

import java.io.File;

/**
 * A daemon thread that checks a file every delay milliseconds and calls doOnChange when the file
 * appears or its modification time changes. doOnChange is also called once at construction when
 * the file exists.
 */
public abstract class FileWatchdog extends Thread {

  public static final long DEFAULT_DELAY = 60000;

  protected String filename;

  protected long delay = DEFAULT_DELAY;

  private final File file;
  private long lastModif = 0;
  private boolean warnedAlready = false;
  private volatile boolean interrupted = false;

  protected FileWatchdog(String filename) {
    super("FileWatchdog");
    this.filename = filename;
    file = new File(filename);
    setDaemon(true);
    checkAndConfigure();
  }

  public void setDelay(long delay) {
    this.delay = delay;
  }

  protected abstract void doOnChange();

  protected void checkAndConfigure() {
    boolean fileExists;
    try {
      fileExists = file.exists();
    } catch (SecurityException e) {
      System.err.println("log: was not allowed to read check file existance, file:[" + filename + "].");
      interrupted = true;
      return;
    }
    if (fileExists) {
      long l = file.lastModified();
      if (l > lastModif) {
        lastModif = l;
        doOnChange();
        warnedAlready = false;
      }
    } else if (!warnedAlready) {
      System.err.println("log: [" + filename + "] does not exist.");
      warnedAlready = true;
    }
  }

  public void run() {
    while (!interrupted) {
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        return;
      }
      checkAndConfigure();
    }
  }
}

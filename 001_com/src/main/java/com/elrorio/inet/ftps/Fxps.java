/*
 * Runs FXP transfers, where one Ftps server sends a file directly to another, and reports each one
 * to registered FxpListener objects. transfer connects both sides if needed, chooses SSCN or clear
 * data protection, and links the servers with PASV on the source and PORT on the destination. It
 * then starts an FxpsRetr and an FxpsStor thread and waits for the second. transferDir and
 * mtransfer call transfer for files taken from a listing.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FxpEndEvent;
import com.elrorio.inet.ftp.FxpFailedEvent;
import com.elrorio.inet.ftp.FxpListener;
import com.elrorio.inet.ftp.FxpStartEvent;

import java.util.Enumeration;
import java.util.Vector;

public class Fxps {

  private Vector listeners;

  public Fxps() {
    listeners = new Vector();
  }

  public synchronized void addFxpListener(FxpListener listener) {
    listeners.addElement(listener);
  }

  public synchronized void removeFxpListener(FxpListener listener) {
    if (listeners.contains(listener)) {
      listeners.removeElement(listener);
    }
  }

  private void connect(Ftps src, Ftps dst) throws FtpException {
    if (!src.isConnected()) {
      src.connect();
    }

    if (!dst.isConnected()) {
      dst.connect();
    }

  }

  /**
   * Copies dir recursively, taking subdirectory names relative to the current one. A makeDir
   * failure is ignored, but an FtpException during the copy stops it, and both working directories
   * are restored before it is rethrown.
   */
  public void transferDir(Ftps src, Ftps dst, String dir) throws FtpException {
    connect(src, dst);

    FtpException error = null;
    String currentSourceDir = src.getDir();
    String currentDestDir = dst.getDir();

    src.setDir(dir);

    try {
      dst.makeDir(dir);
    } catch (Exception e) {
    }

    try {
      dst.setDir(dir);

      Enumeration listing = src.getDirListing();

      while (listing.hasMoreElements()) {

        FtpFile file = (FtpFile) listing.nextElement();

        if (!file.isDirectory()) {
          transfer(src, dst, file.getFilename());
        } else {
          transferDir(src, dst, file.getFilename());
        }

      }

    } catch (FtpException fe) {
      error = fe;
    } finally {
      src.setDir(currentSourceDir);
      dst.setDir(currentDestDir);
    }

    if (error != null) {
      throw error;
    }

  }

  public void transfer(Ftps src, Ftps dst, String filename)
      throws FtpException {

    connect(src, dst);

    boolean sscn = true;

    // Decide if we use SSCN or not
    try {
      // SSCN is used only if the bare command succeeds on both servers. A failure on either
      // switches both to protection level 'C' instead.
      src.issueCommand("SSCN");
      dst.issueCommand("SSCN");
    } catch (FtpException e) {
      sscn = false;
    }

    if (sscn) {
      src.issueCommand("SSCN ON");
    } else {
      // use C channel
      src.setProtectionLevel('C');
      dst.setProtectionLevel('C');
    }

    // start a new fxp transfer
    fireFxpStart(src, dst, filename);

    // The text between the first '(' and the last ')' of the PASV reply is sent unchanged as the
    // PORT argument, telling the destination where to connect.
    try {
      // issue PASV command
      String pasvResponse = src.issueCommand("PASV");

      // extract the pasv number send from server
      String pasvnumber = pasvResponse.substring(pasvResponse.indexOf("(") + 1,
          pasvResponse.lastIndexOf(")"));

      // pass it to the destination server by port command
      dst.issueCommand("PORT " + pasvnumber);
    } catch (FtpException e) {
      // Errors while undoing the SSCN or protection setting are ignored, so the original exception
      // is the one reported to listeners and rethrown.
      try {
        if (sscn) {
          src.issueCommand("SSCN OFF");
        } else {
          src.setProtectionLevel('P');
          dst.setProtectionLevel('P');
        }
      } catch (FtpException ignored) {
      }
      fireFxpFailed(src, dst, filename, e);
      throw e;
    }

    // now start a RETR and STOR thread to actually transfer the data
    FxpsRetr srcThread = new FxpsRetr(this, src, dst, filename);
    srcThread.start();
    FxpsStor dstThread = new FxpsStor(this, src, dst, filename);
    dstThread.start();

    // wait till the STOR thread stops...
    while (dstThread.isAlive()) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }

    // now finish the fxp transfer
    fireFxpEnd(src, dst, filename);

    if (sscn) {
      src.issueCommand("SSCN OFF");
    } else {
      src.setProtectionLevel('P');
      dst.setProtectionLevel('P');
    }
  }

  /**
   * Transfers each non-directory entry in the source's current directory whose name matches
   * filter; the first failing transfer stops the loop.
   */
  public void mtransfer(Ftps src, Ftps dst, String filter)
      throws FtpException {

    FtpFile file;

    String temp;

    Enumeration elements = src.getDirListing();

    while (elements.hasMoreElements()) {
      file = (FtpFile) elements.nextElement();
      temp = file.getFilename();

      if (!file.isDirectory() && matches(temp, filter)) {
        transfer(src, dst, temp);
      }
    }
  }

  protected void fireFxpStart(Ftps src, Ftps dst, String filename) {
    // Make a FxpEvent and pass to all listeners...
    FxpStartEvent thisEvent = new FxpStartEvent(src, dst, filename);

    Vector thisList;

    synchronized (this) {
      // Listeners are called on a copy taken under the lock, so one may add or remove listeners
      // during dispatch without changing this round.
      thisList = (Vector) listeners.clone();
    }

    for (int elem = 0; elem < thisList.size(); elem++) {
      ((FxpListener) thisList.elementAt(elem)).fxpStart(thisEvent);
    }

  }

  protected void fireFxpEnd(Ftps src, Ftps dst, String filename) {
    // Make a FxpEvent and pass to all listeners...
    FxpEndEvent thisEvent = new FxpEndEvent(src, dst, filename);

    Vector thisList;

    synchronized (this) {
      thisList = (Vector) listeners.clone();
    }

    for (int elem = 0; elem < thisList.size(); elem++) {
      ((FxpListener) thisList.elementAt(elem)).fxpEnd(thisEvent);
    }

  }

  protected void fireFxpFailed(Ftps src, Ftps dst, String filename, Exception ex) {
    // Make a FxpEvent and pass to all listeners...
    FxpFailedEvent thisEvent = new FxpFailedEvent(src, dst, filename, ex);

    Vector thisList;

    synchronized (this) {
      thisList = (Vector) listeners.clone();
    }

    for (int elem = 0; elem < thisList.size(); elem++) {
      ((FxpListener) thisList.elementAt(elem)).fxpFailed(thisEvent);
    }

  }

  /**
   * Only a lone '*', an exact name, a leading '*' (suffix match) or a trailing '*' (prefix match)
   * are handled. Examples: '*.txt' matches 'a.txt', 'log*' matches 'log1', and 'a*b' matches only
   * the literal name 'a*b'.
   */
  private static boolean matches(String file, String exp) {
    String pt = "*";

    if (exp.equals(pt)) {
      return true;
    }

    if (file.equals(exp)) {
      return true;
    }

    if (exp.startsWith(pt) && file.endsWith(exp.substring(1))) {
      return true;
    }

    if (exp.endsWith(pt)) {
      return file.startsWith(exp.substring(0, exp.lastIndexOf(pt)));
    }

    return false;
  }

}

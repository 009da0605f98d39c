package com.elrorio.inet.imap;

import java.util.EventObject;

/**
 * Notification for progress events related to message storage.
 */

public class ImapMessageProgressEvent extends EventObject {

  /**
   * Index in the destination container, returned by getMessageIndex.
   */
  private int msg;
  /**
   * A running total, not the size of the latest chunk. E.g. 512 with totalBytes 2048 means 25
   * percent stored.
   */
  private long bytes;
  private long totalBytes;

  /**
   * Constructor.
   *
   * @param source the source of this event.
   * @param msg the message (index) in the destination container in which the message (currently under process) will be stored.
   * @param bytes the incremental number of bytes stored so far.
   * @param totalBytes the total number of bytes.
   */

  public ImapMessageProgressEvent(Object source, int msg, long bytes, long totalBytes) {
    super(source);

    this.msg        = msg;
    this.bytes      = bytes;
    this.totalBytes = totalBytes;
  }

  /**
   * Returns the number of bytes stored so far.
   * @return the number of stored bytes.
   */

  public long getBytes() {
    return bytes;
  }

  /**
   * Returns the total number of bytes to be stored.
   * @return the total number of bytes.
   */

  public long getTotalBytes() {
    return totalBytes;
  }

  /**
   * Returns the message (index) in the destination container in which the message (currently under process) will be stored.
   * @return the message (index).
   */

  public int getMessageIndex() {
    return msg;
  }

} /* ImapMessageProgressEvent */

package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.communication.client.AsteriaClientException;

import java.text.MessageFormat;

/**
 * Utility for message.
 */
public class MessageUtil {

  private static final String SOAP_MESSAGE_PREFIX = "Exception from service object:";

  /**
   * Get formatted string from resource text.
   * @param s resource text
   * @return formatted string
   */
  public static String getFormatString(String s) {
    // MessageFormat still parses s here: single quotes act as escapes, and an unmatched "{0}" is
    // left in the output as is.
    Object[] args = new Object[0];
    return MessageFormat.format(s, args);
  }

  /**
   * Get formatted string from resource text.
   * @param s resource text
   *@param o1 replacement value 1
   * @return formatted string
   */
  public static String getFormatString(String s, Object o1) {
    Object[] args = new Object[1];
    args[0] = o1;
    return MessageFormat.format(s, args);
  }

  /**
   * Get formatted string from resource text.
   * @param s resource text
   *@param o1 replacement value 1
   *@param o2 replacement value 2
   * @return formatted string
   */
  public static String getFormatString(String s, Object o1, Object o2) {
    Object[] args = new Object[2];
    args[0] = o1;
    args[1] = o2;
    return MessageFormat.format(s, args);
  }

  /**
   * Get formatted string from resource text.
   * @param s resource text
   *@param o1 replacement value 1
   *@param o2 replacement value 2
   *@param o3 replacement value 3
   * @return formatted string
   */
  public static String getFormatString(String s, Object o1, Object o2, Object o3) {
    Object[] args = new Object[3];
    args[0] = o1;
    args[1] = o2;
    args[2] = o3;
    return MessageFormat.format(s, args);
  }

  public static String extractMessage(Throwable t) {
    String msg = t.getLocalizedMessage();
    if (t instanceof AsteriaClientException) {
      // The overload is chosen at compile time, so this cast makes client exceptions get prefix
      // stripping even when passed as a Throwable.
      return extractMessage((AsteriaClientException)t);
    } else {
      return msg;
    }
  }

  /**
   * Strip everything up to and including the last SOAP service exception prefix.
   */
  public static String extractMessage(AsteriaClientException e) {
    String msg = e.getLocalizedMessage();
    // lastIndexOf keeps only the innermost text when the prefix is nested. Example: "Fault:
    // Exception from service object: Disk full" yields "Disk full". Messages without the prefix
    // are returned unchanged.
    int idx = msg.lastIndexOf(SOAP_MESSAGE_PREFIX);
    if (idx != -1) {
      msg = msg.substring(idx + SOAP_MESSAGE_PREFIX.length()).trim();
    }
    return msg;
  }
}

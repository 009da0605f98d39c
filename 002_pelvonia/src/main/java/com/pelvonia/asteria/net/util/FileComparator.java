/*
 * Orders File objects by name, length or last-modified time, picked by the field code passed to
 * the constructor, ascending when the order flag is true and descending when it is false.
 */
package com.pelvonia.asteria.net.util;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator <File> {

  public static final int COMPARE_NAME        = 0;
  public static final int COMPARE_SIZE        = 1;
  public static final int COMPARE_TIMESTAMP   = 2;

  public static final int COMPARE_MIN = COMPARE_NAME;
  public static final int COMPARE_MAX = COMPARE_TIMESTAMP;

  // Fields
  private int _compare_field = COMPARE_NAME;
  private boolean _compare_order = true;

  // Constructor
  public FileComparator(int compare_field, boolean compare_order) {
    _compare_field = compare_field;
    _compare_order = compare_order;
  }

  // Implementing Functions
  @Override
  public int compare(File f1, File f2) {
    // Codes other than COMPARE_SIZE and COMPARE_TIMESTAMP, including out-of-range ones, fall
    // through to name order.
    switch(_compare_field) {
    case COMPARE_SIZE:
      {
        long s1 = f1.length();
        long s2 = f2.length();
        if (s1==s2) {
          return 0;
        }
        // Only the sign is returned, flipped for descending order; equal values give 0 in either
        // order.
        if (s1>s2) {
          return (_compare_order)?(1):(-1);
        } else {
          return (_compare_order)?(-1):(1);
        }
      }
    case COMPARE_TIMESTAMP:
      {
        long t1 = f1.lastModified();
        long t2 = f2.lastModified();
        if (t1==t2) {
          return 0;
        }
        if (t1>t2) {
          return (_compare_order)?(1):(-1);
        } else {
          return (_compare_order)?(-1):(1);
        }
      }
    case COMPARE_NAME:
    default:
      {
        int res = f1.getName().compareTo(f2.getName());
        if (res==0) {
          return res;
        } else {
          // Negating keeps the magnitude but reverses the order, e.g. -2 becomes 2.
          return (_compare_order)?(res):(res*-1);    
        }
      }
    }
  }

}

package com.pelvonia.asteria.net.util;

import java.util.Enumeration;

/**
 *
 * Enumeration for Array object.
 * 
 */
public class ArrayEnumerator implements Enumeration <Object> {
  private Object[] _array = null;
  private int _pos = 0;

  /**
   * The array is kept by reference, so later changes to it show through the enumeration.
   */
  public ArrayEnumerator(Object[] array) {
    _array = array;
    _pos = 0;
  }
  public boolean hasMoreElements() {
    // allow 'null' as the elements data.
    return _array.length>_pos;
  }
  public Object nextElement() {
    return _array[_pos++];
  }
}

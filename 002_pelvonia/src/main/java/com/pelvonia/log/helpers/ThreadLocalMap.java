package com.pelvonia.log.helpers;

import java.util.Hashtable;

/**
 *  This class can be used to pass values between the producers and
 *  consumers that belong to the same Thread.
 *
 **/
public final 
class ThreadLocalMap extends InheritableThreadLocal<Hashtable<Object, Object>> {

  /**
   * A child thread gets a shallow copy of the parent's table, so later puts stay in their own
   * thread. Null stays null.
   */
  public final Hashtable<Object, Object> childValue(Hashtable<Object, Object> parentValue) {
    Hashtable<Object, Object> ht = parentValue;
    if(ht != null) {
      return new Hashtable<>(ht);
    } else {
      return null;
    }
  }
}

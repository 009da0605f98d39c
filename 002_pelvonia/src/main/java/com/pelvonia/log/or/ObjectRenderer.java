package com.pelvonia.log.or;

/**
   Implement this interface in order to render objects as strings.

 */
public interface ObjectRenderer {
  /**
     Render the object passed as parameter as a String.

     @param o The object to render as a string.
  */
  public String doRender(Object o);
}

package com.pelvonia.log.spi;

/**
* Renders a Throwable instance to a String array.
*
*
* @see com.pelvonia.log.spi.ThrowableRendererSupport

*/
public interface ThrowableRenderer {
    /**
     * Render a Throwable to a String array.
     * Each array element contains one line of the stack trace
     * (unless it's last element which may contain multple lines).
     *
     * @param throwable to render, may not be null.
     * @return string array containing rendered throwable
     */
  public
  String[] doRender(Throwable throwable);
}

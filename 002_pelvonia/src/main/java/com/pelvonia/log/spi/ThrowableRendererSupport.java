package com.pelvonia.log.spi;

/**
    <code>ThrowableRendererSupport</code> is implemented by components
    that hold a {@link ThrowableRenderer}.
*/
public interface ThrowableRendererSupport {
  /**
   * Replaces the renderer that getThrowableRenderer returns.
   */
  void setThrowableRenderer(final ThrowableRenderer throwableRenderer);
  ThrowableRenderer getThrowableRenderer();
}

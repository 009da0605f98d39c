package com.pelvonia.log.spi;

import com.pelvonia.log.or.ObjectRenderer;
import com.pelvonia.log.or.RendererMap;

/**
   This interface is implemented by Loggers that support rendering of
   objects into strings.

  

 */
public interface RendererSupport {
  /**
     Get the {@link RendererMap} of this hierarchy.
   */
  RendererMap getRendererMap();
  
  /** Add a rendere to a hierarchy passed as parameter. */
  void setRenderer(Class<?> renderedClass, ObjectRenderer renderer);
}

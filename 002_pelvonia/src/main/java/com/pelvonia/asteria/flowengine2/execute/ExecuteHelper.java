/*
 * Static helpers that count and fill the output connectors of a component exit.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;

import java.util.Iterator;

/**
 * Internal Class
 */
class ExecuteHelper {

  /**
   * Sums the links of the default connector and of every sub connector. For example, a default
   * connector with 2 links and subs with 1 and 0 links give 3.
   */
  public static int getLinkCount(ComponentExit exit) {
    int ret = exit.getDefaultConnector().getLinkCount();
    
    for (Iterator<Connector> it = exit.subConnectors(); it.hasNext(); ) {
      OutputConnector sub = (OutputConnector)it.next();
      ret += sub.getLinkCount();
    }
    
    return ret;
  }
  
  /**
   * Only sub connectors are padded: a sub without a stream gets the shared StreamDataNULL
   * instance, and the default connector is left as it is.
   */
  public static void padStreamDataNULL(ComponentExit exit) {
    for (Iterator<Connector> it = exit.subConnectors(); it.hasNext(); ) {
      OutputConnector sub = (OutputConnector)it.next();
      if (sub.getStream() == null) {
        sub.setStream(StreamDataNULL.INSTANCE);
      }
    }
  }
}

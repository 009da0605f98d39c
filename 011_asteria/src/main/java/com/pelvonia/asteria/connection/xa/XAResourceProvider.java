/*
 * Exposes an XAResource through getXAResource for whatever object implements it.
 */
package com.pelvonia.asteria.connection.xa;

import javax.transaction.xa.XAResource;

public interface XAResourceProvider {
  
  XAResource getXAResource();
  
}

package com.pelvonia.asteria.httpclient;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

/**
 * A request that carries an entity under a method name that normally has none (GET, DELETE).
 * Subclasses give the method name through getName.
 */
public abstract class WithBodyMethod extends EntityEnclosingMethod {

  public WithBodyMethod(String uri) {
    super(uri);
  }
}

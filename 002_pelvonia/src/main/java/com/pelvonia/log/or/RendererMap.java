package com.pelvonia.log.or;

import com.pelvonia.log.spi.RendererSupport;

import java.util.Hashtable;

/**
 * Renderers by the class they render. A lookup also tries the superclasses and interfaces of the
 * object's class, so one renderer serves a whole family of classes. Objects without a renderer
 * are rendered with toString.
 */
public class RendererMap {

  private final Hashtable<Class<?>, ObjectRenderer> map = new Hashtable<Class<?>, ObjectRenderer>();

  /**
   * Makes an instance of renderingClassName and registers it for renderedClassName with the given
   * repository. A class that cannot be loaded or made is reported and skipped.
   */
  public static void addRenderer(RendererSupport repository, String renderingClassName,
                                 String renderedClassName) {
    try {
      Class<?> rendered = Class.forName(renderedClassName);
      ObjectRenderer renderer = (ObjectRenderer) Class.forName(renderingClassName)
          .getDeclaredConstructor().newInstance();
      repository.setRenderer(rendered, renderer);
    } catch (Exception e) {
      System.err.println("log: could not add renderer " + renderingClassName + " for "
          + renderedClassName + ": " + e);
    }
  }

  /** Null gives null. */
  public String findAndRender(Object o) {
    if (o == null) {
      return null;
    }
    ObjectRenderer r = get(o.getClass());
    return r == null ? o.toString() : r.doRender(o);
  }

  public ObjectRenderer get(Class<?> clazz) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      ObjectRenderer r = map.get(c);
      if (r != null) {
        return r;
      }
      r = searchInterfaces(c);
      if (r != null) {
        return r;
      }
    }
    return null;
  }

  private ObjectRenderer searchInterfaces(Class<?> c) {
    for (Class<?> i : c.getInterfaces()) {
      ObjectRenderer r = map.get(i);
      if (r == null) {
        r = searchInterfaces(i);
      }
      if (r != null) {
        return r;
      }
    }
    return null;
  }

  public void put(Class<?> clazz, ObjectRenderer renderer) {
    map.put(clazz, renderer);
  }

  public void clear() {
    map.clear();
  }
}

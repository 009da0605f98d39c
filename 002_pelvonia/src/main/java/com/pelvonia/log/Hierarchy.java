package com.pelvonia.log;

import com.pelvonia.log.or.ObjectRenderer;
import com.pelvonia.log.or.RendererMap;
import com.pelvonia.log.spi.HierarchyEventListener;
import com.pelvonia.log.spi.LoggerFactory;
import com.pelvonia.log.spi.LoggerRepository;
import com.pelvonia.log.spi.RendererSupport;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps loggers in a tree by their dotted names: "a.b" is the parent of "a.b.c". Loggers may be
 * created in any order. A name that has been seen only as the prefix of another logger's name
 * holds a ProvisionNode listing the loggers waiting for it; when that logger is created it takes
 * them over as children.
 */
public class Hierarchy implements LoggerRepository, RendererSupport {

  private final LoggerFactory defaultFactory = new DefaultCategoryFactory();

  private final List<HierarchyEventListener> listeners = new ArrayList<HierarchyEventListener>(1);

  /** Name to Logger, or name to ProvisionNode for names not created yet. */
  private final Map<String, Object> table = new HashMap<String, Object>();

  private final Logger root;

  private final RendererMap rendererMap = new RendererMap();

  private int thresholdInt;

  private Level threshold;

  private boolean emittedNoAppenderWarning = false;

  public Hierarchy(Logger root) {
    this.root = root;
    setThreshold(Level.ALL);
    this.root.setHierarchy(this);
  }

  public void addHierarchyEventListener(HierarchyEventListener listener) {
    synchronized (listeners) {
      if (!listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  public void fireAddAppenderEvent(Category logger, Appender appender) {
    HierarchyEventListener[] copy;
    synchronized (listeners) {
      copy = listeners.toArray(new HierarchyEventListener[0]);
    }
    for (HierarchyEventListener l : copy) {
      l.addAppenderEvent(logger, appender);
    }
  }

  public void emitNoAppenderWarning(Category cat) {
    if (!emittedNoAppenderWarning) {
      emittedNoAppenderWarning = true;
      System.err.println("log: no appenders could be found for logger (" + cat.getName() + ").");
      System.err.println("log: please configure the logging system properly.");
    }
  }

  public Logger exists(String name) {
    synchronized (table) {
      Object o = table.get(name);
      return (o instanceof Logger) ? (Logger) o : null;
    }
  }

  public void setThreshold(Level level) {
    if (level != null) {
      thresholdInt = level.level;
      threshold = level;
    }
  }

  public Level getThreshold() {
    return threshold;
  }

  public boolean isDisabled(int level) {
    return thresholdInt > level;
  }

  public Logger getLogger(String name) {
    return getLogger(name, defaultFactory);
  }

  public Logger getLogger(String name, LoggerFactory factory) {
    synchronized (table) {
      Object o = table.get(name);
      if (o instanceof Logger) {
        return (Logger) o;
      }
      Logger logger = factory.makeNewLoggerInstance(name);
      logger.setHierarchy(this);
      table.put(name, logger);
      if (o instanceof ProvisionNode) {
        updateChildren((ProvisionNode) o, logger);
      }
      updateParents(logger);
      return logger;
    }
  }

  public Enumeration<Logger> getCurrentLoggers() {
    Vector<Logger> v = new Vector<Logger>();
    synchronized (table) {
      for (Object o : table.values()) {
        if (o instanceof Logger) {
          v.addElement((Logger) o);
        }
      }
    }
    return v.elements();
  }

  public Logger getRootLogger() {
    return root;
  }

  public RendererMap getRendererMap() {
    return rendererMap;
  }

  public void setRenderer(Class<?> renderedClass, ObjectRenderer renderer) {
    rendererMap.put(renderedClass, renderer);
  }

  public void resetConfiguration() {
    getRootLogger().setLevel(Level.DEBUG);
    root.setResourceBundle(null);
    setThreshold(Level.ALL);
    synchronized (table) {
      shutdown();
      Enumeration<Logger> e = getCurrentLoggers();
      while (e.hasMoreElements()) {
        Logger l = e.nextElement();
        l.setLevel(null);
        l.setAdditivity(true);
        l.setResourceBundle(null);
      }
    }
    rendererMap.clear();
  }

  public void shutdown() {
    Logger r = getRootLogger();
    r.closeNestedAppenders();
    synchronized (table) {
      Enumeration<Logger> e = getCurrentLoggers();
      while (e.hasMoreElements()) {
        e.nextElement().closeNestedAppenders();
      }
      r.removeAllAppenders();
      e = getCurrentLoggers();
      while (e.hasMoreElements()) {
        e.nextElement().removeAllAppenders();
      }
    }
  }

  /**
   * Links the new logger to its nearest existing ancestor, or the root, and records it under each
   * missing ancestor name so those ancestors can adopt it when they are created.
   */
  private void updateParents(Logger logger) {
    String name = logger.name;
    boolean parentFound = false;
    for (int i = name.lastIndexOf('.', name.length() - 1); i >= 0; i = name.lastIndexOf('.', i - 1)) {
      String prefix = name.substring(0, i);
      Object o = table.get(prefix);
      if (o == null) {
        table.put(prefix, new ProvisionNode(logger));
      } else if (o instanceof Category) {
        parentFound = true;
        logger.parent = (Category) o;
        break;
      } else if (o instanceof ProvisionNode) {
        ((ProvisionNode) o).addElement(logger);
      }
      if (i == 0) {
        break;
      }
    }
    if (!parentFound) {
      logger.parent = root;
    }
  }

  /**
   * The new logger becomes the parent of each waiting logger whose current parent is above it,
   * taking that parent as its own.
   */
  private void updateChildren(ProvisionNode pn, Logger logger) {
    for (Logger l : pn) {
      if (!l.parent.name.startsWith(logger.name)) {
        logger.parent = l.parent;
        l.parent = logger;
      }
    }
  }
}

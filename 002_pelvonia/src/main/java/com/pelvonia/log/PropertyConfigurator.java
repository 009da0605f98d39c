/*
 * Applies a properties file to a logger repository: the threshold first, then the root logger,
 * then each log.logger. key in whatever order the Properties enumeration gives, with renderer keys
 * handled in the same pass. parseLogger sets a logger's level and resolves its appender names
 * through parseAppender, which builds each named appender once per run and caches it in registry,
 * so loggers naming the same appender share one instance. The cache is emptied when the run ends.
 */
package com.pelvonia.log;

import com.pelvonia.log.config.PropertySetter;
import com.pelvonia.log.helpers.OptionConverter;
import com.pelvonia.log.or.RendererMap;
import com.pelvonia.log.spi.LoggerRepository;
import com.pelvonia.log.spi.RendererSupport;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Configures a repository from a properties file:
 * <pre>
 * log.threshold=WARN
 * log.rootLogger=INFO, con
 * log.logger.com.example=DEBUG, file
 * log.additivity.com.example=false
 * log.appender.con=com.pelvonia.log.ConsoleAppender
 * log.appender.con.layout=com.pelvonia.log.PatternLayout
 * log.appender.con.layout.ConversionPattern=%d %-5p [%c] %m%n
 * log.appender.file=com.pelvonia.log.RollingFileAppender
 * log.appender.file.File=logs/app.log
 * log.renderer.com.example.Order=com.example.OrderRenderer
 * </pre>
 * A logger value is an optional level ("inherited" clears it) followed by appender names. Values
 * may refer to system properties or other keys as ${name}.
 */
public class PropertyConfigurator {

  static final String PREFIX = "log.";
  static final String ROOT_LOGGER_KEY = PREFIX + "rootLogger";
  static final String LOGGER_PREFIX = PREFIX + "logger.";
  static final String ADDITIVITY_PREFIX = PREFIX + "additivity.";
  static final String APPENDER_PREFIX = PREFIX + "appender.";
  static final String RENDERER_PREFIX = PREFIX + "renderer.";
  static final String THRESHOLD_KEY = PREFIX + "threshold";

  /** Appenders built by this run, by name, so loggers naming the same appender share it. */
  private final Map<String, Appender> registry = new HashMap<String, Appender>();

  public PropertyConfigurator() {
  }

  /** Reads the file and applies it; a file that cannot be read is reported and changes nothing. */
  public void doConfigure(String configFileName, LoggerRepository hierarchy) {
    Properties props = new Properties();
    try (InputStream istream = new FileInputStream(configFileName)) {
      props.load(istream);
    } catch (IOException e) {
      System.err.println("log: could not read configuration file [" + configFileName + "]: " + e);
      return;
    }
    doConfigure(props, hierarchy);
  }

  private void doConfigure(Properties properties, LoggerRepository hierarchy) {
    String thresholdStr = properties.getProperty(THRESHOLD_KEY);
    if (thresholdStr != null) {
      // ALL is passed as the fallback for the threshold, where logger levels pass DEBUG.
      hierarchy.setThreshold(OptionConverter.toLevel(subst(thresholdStr, properties), Level.ALL));
    }
    String rootValue = properties.getProperty(ROOT_LOGGER_KEY);
    if (rootValue != null) {
      Logger root = hierarchy.getRootLogger();
      synchronized (root) {
        parseLogger(properties, root, ROOT_LOGGER_KEY, subst(rootValue, properties), true);
      }
    }
    for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (key.startsWith(LOGGER_PREFIX)) {
        String loggerName = key.substring(LOGGER_PREFIX.length());
        Logger logger = hierarchy.getLogger(loggerName);
        synchronized (logger) {
          parseLogger(properties, logger, key, subst(properties.getProperty(key), properties), false);
          // Additivity is read only for names that also have a log.logger. entry, and never for
          // the root.
          String additivity = properties.getProperty(ADDITIVITY_PREFIX + loggerName);
          if (additivity != null) {
            logger.setAdditivity(OptionConverter.toBoolean(subst(additivity, properties), true));
          }
        }
      } else if (key.startsWith(RENDERER_PREFIX) && hierarchy instanceof RendererSupport) {
        // The value names the renderer class, the key suffix the class it renders.
        RendererMap.addRenderer((RendererSupport) hierarchy, properties.getProperty(key).trim(),
            key.substring(RENDERER_PREFIX.length()));
      }
    }
    // Emptied so a later run builds new appenders instead of reusing the ones attached here.
    registry.clear();
  }

  /**
   * For "INFO, con" the first token sets INFO and con is attached; for ", con" the level is kept
   * and only con is attached; for "" the level is kept and all appenders are removed. "inherited"
   * or "null" clears a non-root logger's level and leaves the root's unchanged; other names pass
   * DEBUG as the fallback.
   */
  private void parseLogger(Properties props, Logger logger, String key, String value, boolean isRoot) {
    StringTokenizer st = new StringTokenizer(value, ",");
    if (!(value.startsWith(",") || value.equals(""))) {
      if (!st.hasMoreTokens()) {
        return;
      }
      String levelStr = st.nextToken().trim();
      if ("inherited".equalsIgnoreCase(levelStr) || "null".equalsIgnoreCase(levelStr)) {
        if (!isRoot) {
          logger.setLevel(null);
        }
      } else {
        logger.setLevel(OptionConverter.toLevel(levelStr, Level.DEBUG));
      }
    }
    // Existing appenders are dropped even when no names follow, so the listed names replace the
    // old set.
    logger.removeAllAppenders();
    while (st.hasMoreTokens()) {
      String appenderName = st.nextToken().trim();
      if (appenderName.length() == 0 || appenderName.equals(",")) {
        continue;
      }
      Appender appender = parseAppender(props, appenderName);
      if (appender != null) {
        logger.addAppender(appender);
      }
    }
  }

  /**
   * Builds the class named by log.appender.NAME through its no-argument constructor, and likewise
   * its layout from NAME.layout. Any failure is reported on System.err; a failed appender gives
   * null, a failed layout leaves the appender without one.
   */
  private Appender parseAppender(Properties props, String appenderName) {
    Appender appender = registry.get(appenderName);
    if (appender != null) {
      return appender;
    }
    String prefix = APPENDER_PREFIX + appenderName;
    String className = props.getProperty(prefix);
    if (className == null) {
      System.err.println("log: no appender class given for [" + appenderName + "].");
      return null;
    }
    try {
      appender = (Appender) Class.forName(subst(className, props).trim())
          .getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      System.err.println("log: could not make appender [" + appenderName + "]: " + e);
      return null;
    }
    appender.setName(appenderName);
    String layoutPrefix = prefix + ".layout";
    String layoutClass = props.getProperty(layoutPrefix);
    if (layoutClass != null) {
      try {
        Layout layout = (Layout) Class.forName(subst(layoutClass, props).trim())
            .getDeclaredConstructor().newInstance();
        PropertySetter.setProperties(layout, props, layoutPrefix + ".");
        appender.setLayout(layout);
      } catch (Exception e) {
        System.err.println("log: could not make the layout of appender [" + appenderName + "]: " + e);
      }
    }
    // Set after the layout so the appender's activateOptions, which PropertySetter calls last,
    // already sees it; the layout key and keys with a further dot are skipped there.
    PropertySetter.setProperties(appender, props, prefix + ".");
    registry.put(appenderName, appender);
    return appender;
  }

  /**
   * A value whose substitution throws IllegalArgumentException is used unchanged.
   */
  private static String subst(String value, Properties props) {
    try {
      return OptionConverter.substVars(value, props);
    } catch (IllegalArgumentException e) {
      return value;
    }
  }
}

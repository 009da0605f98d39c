package com.pelvonia.log.spi;

import com.pelvonia.log.Appender;

import java.util.Enumeration;

/**
 * Implemented by components that pass events on to a set of appenders.
 */
public interface AppenderAttachable {

  void addAppender(Appender newAppender);

  /** Never null; empty when nothing is attached. */
  Enumeration<Appender> getAllAppenders();

  Appender getAppender(String name);

  boolean isAttached(Appender appender);

  void removeAllAppenders();

  void removeAppender(Appender appender);

  void removeAppender(String name);
}

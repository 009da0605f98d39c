package com.pelvonia.log.spi;

/**
  A string based interface that configurable
  components such as appenders and filters should implement.  

 */
public interface OptionHandler {
  /**
    Activate the options that were previously set with calls to
    option setters. 
    <p>This allows to you to postpone activation of options until all
    options have been set. This is required for components which have
    related options that remain ambigous until all are set.
    */
  public
  void activateOptions();
}

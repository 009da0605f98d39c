package com.pelvonia.log.spi;

/**
   The <b>RepositorySelector</b> interface is used
   to select the {@link LoggerRepository} 
   used by an application.

 */
public interface RepositorySelector {
  /**
     Returns a LoggerRepository instance.
  */
  public LoggerRepository getLoggerRepository() ;
}

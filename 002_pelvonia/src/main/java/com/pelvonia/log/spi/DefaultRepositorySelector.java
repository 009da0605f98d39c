package com.pelvonia.log.spi;

/**
 * Always selects the one repository it was given.
 */
public class DefaultRepositorySelector implements RepositorySelector {

  private final LoggerRepository repository;

  public DefaultRepositorySelector(LoggerRepository repository) {
    this.repository = repository;
  }

  public LoggerRepository getLoggerRepository() {
    return repository;
  }
}

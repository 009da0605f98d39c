/*
 * An Axis engine configuration read from a class-relative resource, reopened on each
 * configureEngine call because a stream can be read only once; writing the configuration back does
 * nothing.
 */
package com.pelvonia.asteria.webservice.configuration;

import org.apache.axis.AxisEngine;
import org.apache.axis.ConfigurationException;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.utils.ClassUtils;

/**
 * FileProvider that reads its configuration from a class resource
 */
public class ResourceProvider extends FileProvider {
  private String resource;
  private Class clazz;
  
  public ResourceProvider(Class clazz, String resource) {
    super(ClassUtils.getResourceAsStream(clazz, resource));
    this.clazz = clazz;
    this.resource = resource;
  }

  /**
   * Changes made to the engine are never saved, which leaves the resource untouched.
   */
  public void writeEngineConfig(AxisEngine engine) throws ConfigurationException {
    // nothing
  }

  public void configureEngine(AxisEngine engine) throws ConfigurationException {
    setInputStream(ClassUtils.getResourceAsStream(clazz, resource));
    super.configureEngine(engine);
  }
}

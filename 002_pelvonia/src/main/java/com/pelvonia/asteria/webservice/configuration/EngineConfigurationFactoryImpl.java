package com.pelvonia.asteria.webservice.configuration;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.EngineConfigurationFactory;
import org.apache.axis.configuration.EngineConfigurationFactoryDefault;

public class EngineConfigurationFactoryImpl implements EngineConfigurationFactory {
  public static EngineConfigurationFactory newFactory(Object param) {
    // Any non-null parameter yields null, so this factory only serves the no-context case.
    if (param != null) {
      return null;
    }

    return new EngineConfigurationFactoryImpl();
  }

  /**
   * Protected, so outside code gets instances through newFactory.
   */
  protected EngineConfigurationFactoryImpl() {}

  /**
   * Get a client engine config for the user.
   */
  public EngineConfiguration getClientEngineConfig() {
    // Client configuration is read from client-config.wsdd as a resource of this class.
    return new ResourceProvider(getClass(), "client-config.wsdd");
  }

  /**
   * Get a server engine config for the user.
   */
  public EngineConfiguration getServerEngineConfig() {
    // do the default
    return EngineConfigurationFactoryDefault.newFactory(null).getServerEngineConfig();
  }
}

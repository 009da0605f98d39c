package com.pelvonia.log;

import com.pelvonia.log.helpers.FileWatchdog;

class PropertyWatchdog extends FileWatchdog {

  PropertyWatchdog(String filename) {
    super(filename);
  }

/**
   Call {@link PropertyConfigurator#doConfigure} with
   the <code>filename</code> to reconfigure logging.  */

  public void doOnChange() {
    // Each change reconfigures whichever repository LogManager returns at that moment.
    new PropertyConfigurator().doConfigure(filename, 
	  				   LogManager.getLoggerRepository());
  }
}

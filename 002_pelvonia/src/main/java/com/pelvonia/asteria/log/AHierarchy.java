/*
 * Logger repository that creates its loggers through the factory held by ALogger, and falls back
 * to the default creation when none is set.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.log.Hierarchy;
import com.pelvonia.log.spi.LoggerFactory;

public class AHierarchy extends Hierarchy {
	
	/**
	 * Read once when the hierarchy is built, so a factory set later is not used by it.
	 */
	private LoggerFactory _factory = ALogger.getFactory();
	
	public AHierarchy(com.pelvonia.log.Logger root) {
		super(root);
		
	}

	@Override
	public com.pelvonia.log.Logger getLogger(String name) {

		if (_factory == null ) {
			return super.getLogger(name);
		}
		else {
			return super.getLogger(name, _factory);
		}
	}
}

/*
 * Wraps ExecuteContext so recovery code can log plain messages; each method forwards to the
 * matching parent level with the same fixed code 74.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;

public class RecoveryContext extends ExecuteContext {

	public RecoveryContext() {
		super("com.pelvonia.asteria.flow.RecoveryManager", ExecuteInfo.getInstance());	
	}
	
	/**
	 * debug 용 메시지를 info 레벨로 출력한다.
	 */
	public void debugInfo(String message) {

		// Calls super.info rather than debug, so this message is emitted at info level.
		super.info(74, message);
	}

	public void info(String message) {
		
		super.info(74, message);
	}

	public void warn(String message) {
		
		super.warn(74, message);
	}

	public void error(String message) {
		
		super.error(74, message);
	}

	public void debug(String message) {
		
		super.debug(74, message);
	}

	public void fatal(String message) {
		
		super.fatal(74, message);
	}
}

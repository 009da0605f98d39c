/*
 * Holds one process-wide AACService in a static field; get returns null until set is called.
 */
package com.pelvonia.asteria.security.aac;

public class AACServiceInstance {
	private static AACService _instance = null;
	
	public static void set(final AACService service) {
		_instance = service;
	}
	
	public static AACService get() {
		return _instance;
	}
	
	private AACServiceInstance() {}
}

package com.pelvonia.asteria.flowengine2.execute;

/**
 * This interface provides methods that should be called after this mapper has been used and 
 * is no longer needed to release system resources.
 */
public interface Finalizer {
	/**
	 * Releases this mapper by disconnecting any underlying streams required for it to execute.
	 */
	public void release();

}

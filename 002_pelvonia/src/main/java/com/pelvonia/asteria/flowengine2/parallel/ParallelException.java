/*
 * Checked exception that carries only a message, for parallel processing failures.
 */
package com.pelvonia.asteria.flowengine2.parallel;

public class ParallelException extends Exception {
	public ParallelException(String msg) {
		super(msg);
	}
}

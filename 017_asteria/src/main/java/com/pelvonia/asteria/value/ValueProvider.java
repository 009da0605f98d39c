/*
 * Defines a single-method contract for looking up a Value by name.
 */
package com.pelvonia.asteria.value;

public interface ValueProvider {
	public Value getValue(String name) ;
}

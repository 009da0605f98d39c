/*
 * Exposes a keyword and the value bound to it.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

interface ValueHolder {
	String getKeyword();
	Object getValue();
}

/*
 * Declares isCommon, a boolean query that an implementing type answers about itself.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

public interface CommonMark {
	public boolean isCommon();
}

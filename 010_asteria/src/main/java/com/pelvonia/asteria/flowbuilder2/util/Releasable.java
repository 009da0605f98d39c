package com.pelvonia.asteria.flowbuilder2.util;

/**
 * An object, or attribute value, that drops its references when its owner is released.
 */
public interface Releasable
{
	public void release();
}

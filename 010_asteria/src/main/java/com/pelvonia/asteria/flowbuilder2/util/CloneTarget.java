package com.pelvonia.asteria.flowbuilder2.util;

/**
 * An attribute value that gets its own copy when its owner is cloned. Other attribute values are
 * shared between the original and the clone.
 */
public interface CloneTarget extends Cloneable
{
	public Object clone();
}

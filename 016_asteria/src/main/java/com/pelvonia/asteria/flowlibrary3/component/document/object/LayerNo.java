/*
 * Lets callers read an item's layer number as an int regardless of its concrete type.
 */
package com.pelvonia.asteria.flowlibrary3.component.document.object;

public interface LayerNo
{
	public int getLayerNo();
}

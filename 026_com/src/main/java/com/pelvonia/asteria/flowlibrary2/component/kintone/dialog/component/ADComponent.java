/*
 * Lets a table cell component report its current value as text.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.component;

public interface ADComponent  {
	public String getValue();
	
}

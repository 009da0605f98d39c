/*
 * Returns GUI text from one resource bundle that is loaded once, when the class initializes.
 */
package com.pelvonia.gui.resource;

import java.util.ResourceBundle;

public class Resource {
	private static ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");
	
	static public String getString(String key) {
		return r.getString(key);
	}
}

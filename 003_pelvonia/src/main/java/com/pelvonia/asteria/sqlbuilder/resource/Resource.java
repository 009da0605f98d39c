/*
 * Looks up localized UI strings by key from one bundle loaded at class initialization.
 */
package com.pelvonia.asteria.sqlbuilder.resource;

import java.util.ResourceBundle;

public class Resource
{
	private static ResourceBundle bundle = ResourceBundle.getBundle(
			"com.pelvonia.asteria.sqlbuilder.resource.Resource");
	
	public static String getString(String key)
	{
		return bundle.getString(key);
	}
}

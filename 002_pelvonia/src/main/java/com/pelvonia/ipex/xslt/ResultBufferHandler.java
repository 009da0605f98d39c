/*
 * Callback contract through which implementers receive attribute name-value pairs and namespace
 * names.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;

interface ResultBufferHandler
{
	public void	handleAttribute(Name name, String strValue);
	public void	handleNamespace(Name name);
}

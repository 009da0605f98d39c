/*
 * Adapts the process context to the XPath key interface by forwarding each matchKey call with its
 * name, value and node unchanged.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.KeyProvider;
import com.pelvonia.ipex.xpath.Name;

import org.w3c.dom.Node;

class ProcessKeyProvider implements KeyProvider {
	public ProcessKeyProvider(ProcessContext context) {
		_context = context; }
	public boolean matchKey(Name name, String strValue, Node node) {
		return(_context.matchKey(name, strValue, node)); }
	////////////////////////////////////////////////////////////////////////////////
	private ProcessContext _context; }

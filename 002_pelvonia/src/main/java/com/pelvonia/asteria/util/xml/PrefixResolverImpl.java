package com.pelvonia.asteria.util.xml;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;

import org.w3c.dom.Node;

/**
 * Base of the {@link org.apache.xml.utils.PrefixResolver PrefixResolver} implementations here.
 * Subclasses look a prefix up in their own source first and fall back to this class, which knows
 * the "xml" prefix and the namespace declarations in scope at the context node.
 */
public class PrefixResolverImpl implements PrefixResolver {

	public String getNamespaceForPrefix(String prefix) {
		return getNamespaceForPrefix(prefix, null);
	}

	/**
	 * @return the URI bound to prefix at namespaceContext, or null (always null without a context
	 * node, except for "xml")
	 */
	public String getNamespaceForPrefix(String prefix, Node namespaceContext) {
		if ("xml".equals(prefix))
			return "http://www.w3.org/XML/1998/namespace";
		if (namespaceContext == null)
			return null;
		return new PrefixResolverDefault(namespaceContext).getNamespaceForPrefix(prefix, namespaceContext);
	}

	public String getBaseIdentifier() {
		return null;
	}

	public boolean handlesNullPrefixes() {
		return false;
	}
}

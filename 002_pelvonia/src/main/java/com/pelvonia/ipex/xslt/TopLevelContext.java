/*
 * Builds a context from a creator, namespace provider and event connector, and also keeps the
 * stylesheet, which getStylesheet returns as given.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.NamespaceProvider;

class TopLevelContext extends BaseContext {
	private Stylesheet _stylesheet;
	
	public TopLevelContext(Creator creator, Stylesheet stylesheet, NamespaceProvider namespaceProvider, InstructionEventConnector eventConnector) {
		super(creator, namespaceProvider, eventConnector);
		_stylesheet = stylesheet;
	}
	
	public Stylesheet getStylesheet() {
		return _stylesheet;
	}
}

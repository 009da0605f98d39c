package com.pelvonia.ipex.xslt;

import org.w3c.dom.Node;

/**
	Implement this interface to get messages from xsl:message.<BR>
*/
public interface MessageListener {
	/**
	 * Called once per xsl:message with the message node and a destination node.
	 */
	public void message(Node messageNode, Node destinationNode); }

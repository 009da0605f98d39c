/*
 * Request handler contract: takes SAX events and returns a response Document for a session.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

public interface MethodHandler extends ContentHandler {
	public Document execute(String sessionId) throws Exception;
}

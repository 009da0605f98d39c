/*
 * Parses a stylesheet stream into a fresh DOM document, then passes its root element to the shared
 * creator to build a Processor; if the read fails, an XSLTException is raised carrying the
 * stream's URI.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.IPEXDocument;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStream;

import org.w3c.dom.Document;

public class StreamCreator extends CreatorBase {
	
	public StreamCreator() {}

	public Processor createProcessor(
			InputStream stream) throws XSLTException {
		Document doc = IPEXDocument.createDocumentObject();
		XSLTNormalizeInfoProvider nip = new XSLTNormalizeInfoProvider();
		XMLReader reader = new XMLReader(stream,
				getReadFlags() | 3,
				getDOMErrorHandler(),
				nip);
		if(!reader.read(doc)) {
			throw new XSLTException((short) 172, null, stream.getURI());
		}
		
		return getCreator().createProcessor(doc.getDocumentElement(), false, true);
	}
}

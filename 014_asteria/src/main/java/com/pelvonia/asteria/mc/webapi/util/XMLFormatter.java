/*
 * Turns response contents into bytes for the XML output format. A DOM Document is serialized
 * through a JAXP Transformer into the requested encoding, and anything else is sent as its
 * toString() text. Every checked failure, including an unsupported encoding name, surfaces as a
 * ServletException.
 */
package com.pelvonia.asteria.mc.webapi.util;

import com.pelvonia.asteria.mc.webapi.Const;
import com.pelvonia.asteria.mc.webapi.servlet.ContentsFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLFormatter implements ContentsFormatter {

	@Override
	public int getFormatType() {
		return Const.FORMAT_XML;
	}

	@Override
	public byte[] format(Object contents, String encoding) throws ServletException {
		try {
			// Only a DOM Document goes through the transformer; other objects, such as prebuilt
			// strings, are encoded as they are.
			if (contents instanceof Document) {
				return getXMLByteArray(encoding, ((Document) contents), true);
			} else {
				return contents.toString().getBytes(encoding);
			}
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	protected byte[] getXMLByteArray(final String encoding, final Document document, final boolean ommitXmlDeclaration) throws ServletException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream(1024);
		try {
			try (OutputStreamWriter writer = new OutputStreamWriter(bs, encoding);) {
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer t = tf.newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, ommitXmlDeclaration ? "no" : "yes");
				t.transform(new DOMSource(document), new StreamResult(writer));
				// The writer buffers encoded characters, so it is flushed before the byte array is
				// taken; without this the tail of the document could be missing from the result.
				writer.flush();
				return bs.toByteArray();
			}
		} catch (TransformerConfigurationException e) {
			throw new ServletException(e);
		} catch (TransformerException e) {
			throw new ServletException(e);
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}
}

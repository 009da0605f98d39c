/*
 * Builds a DOM Table document from a field definition and writes it, indented, to the stream. For
 * XML definitions the Namespace elements come first, then one Row per field in definition order.
 * Each field fills its Row through assignTo, and the lowercase name, type and description
 * attributes are then renamed to their capitalized forms.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class FFTExporter implements FFTConstants {
	public void exportTo(String type, FieldDefinition fd, OutputStream os) throws IOException {
		Document doc = DOMUtil.newInstance().createDocument(null, "Table", null);
		Element elRoot = doc.getDocumentElement();
		// Without a stream type the root carries no type attribute, and FFTImporter then falls
		// back to the importer's own definition type.
		if (type != null) {
			elRoot.setAttribute("type", type);
		}
		if (fd instanceof XMLFieldDefinition) {
			List nsList = ((XMLFieldDefinition)fd).getNamespaceList();
			if (nsList != null) {
				for (Iterator it = nsList.iterator(); it.hasNext();) {
					Namespace ns = (Namespace)it.next();
					Element elNS = doc.createElementNS(null, E_NAMESPACE);
					elNS.setAttribute(A_PREFIX, ns.getPrefix());
					elNS.setAttribute(A_URI, ns.getURI());
					elRoot.appendChild(elNS);
				}
			}
		}
		for (int i = 0; i < fd.size(); i++) {
			Field f = fd.getField(i);
			Element elRow = doc.createElementNS(null, E_ROW);
			f.assignTo(elRow);
			// Name and type are renamed in every case, and description only when present; default
			// keeps its lowercase name, which FFTImporter still reads.
			elRow.setAttribute(A_NAME_L, elRow.getAttribute(A_NAME));
			elRow.removeAttribute(A_NAME);
			elRow.setAttribute(A_TYPE_L, elRow.getAttribute(A_TYPE));
			elRow.removeAttribute(A_TYPE);
			if (elRow.getAttributeNode(A_DESCRIPTION) != null) {
				elRow.setAttribute(A_DESCRIPTION_L, elRow.getAttribute(A_DESCRIPTION));
				elRow.removeAttribute(A_DESCRIPTION);
			}
			elRoot.appendChild(elRow);
		}
		try {
			XMLWriter writer = new XMLWriter(new OutputStreamByStream(os));
			writer.setIndent(true);
			writer.write(doc);
		} finally {
			// The stream is closed here even when writing fails.
			os.close();
		}
	}
}

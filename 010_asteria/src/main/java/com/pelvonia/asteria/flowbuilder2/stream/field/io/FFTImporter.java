/*
 * Reads a field definition from FFT XML in either of two layouts: a legacy one with a database
 * root, or a Table root with Row and Namespace children. When the document names a stream type
 * that maps to a nonzero value, that type decides which definition the factory builds. Otherwise
 * the importer's own definition type and accepted field types are used. The result pairs that
 * stream type, or 0 when none applied, with the validated definition.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.plugin.FFTUtil;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class FFTImporter extends AbstractImporter implements FFTConstants {
	public FFTImporter(String fdType, FieldType[] acceptFieldTypes) {
		super(fdType, acceptFieldTypes);
	}

	/**
	 * ProcessorException from parsing becomes ImportException.
	 */
	public Importer.Result importFrom(InputStream is) throws IOException, ImportException {
		try {
			Document doc = DOMUtil.newInstance().parse(is);
			Importer.Result ret = processRoot(doc.getDocumentElement());
			return ret;
		} catch (ProcessorException e) {
			throw new ImportException(e);
		}
	}

	private Importer.Result processRoot(Element el) throws ImportException {
		// In the legacy layout the type sits on a nested table element; in the current layout it
		// is on the root itself.
		boolean bOld = el.getLocalName().equals("database");
		int type = 0;
		if (bOld) {
			Element elTable = DOMUtil.getChild(el, "table");
			if (elTable != null) {
				String strType = elTable.getAttribute("type");
				type = StreamType.strToType(strType);
			}
		} else {
			String strType = el.getAttribute("type");
			type = StreamType.strToType(strType);
		}
		StreamMetaData meta = null;
		// Type 0 means no stream type, so no metadata is looked up.
		if (type != 0) {
			meta = StreamMetaData.getInstance(type);
		}
		FieldDefinition fd = meta != null
			? FieldDefinitionFactory.getInstance(meta)
			: FieldDefinitionFactory.getInstance(_fdType, _acceptFieldTypes);
		if (bOld) {
			try {
				// The legacy layout goes to FFTUtil as a whole document rather than being read row
				// by row.
				FFTUtil.assignTo(el.getOwnerDocument(), fd);
			} catch (ParseException e) {
				throw new ImportException(e);
			}
		} else {
			// Only Row and Namespace element children are read; text, comments and other elements
			// are skipped.
			for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals(E_ROW)) {
					processRow(fd, (Element)child);
				} else if (child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals(E_NAMESPACE)) {
					processNamespace(fd, (Element)child);
				}
			}	
		}
		try {
			fd.validate();
		} catch (Exception e) {
			throw new ImportException(e);
		}
		int n = meta != null ? meta.getType() : 0;
		return new Importer.Result(n, fd);
	}

	private void processRow(FieldDefinition fd, Element el) {
		// Capitalized attributes are copied onto the lowercase names that Field.assign reads, so
		// when both forms exist the capitalized one wins: Name=A with name=B yields A.
		if (el.getAttributeNode(A_NAME_L) != null) {
			el.setAttribute(A_NAME, el.getAttribute(A_NAME_L));
		}
		if (el.getAttributeNode(A_TYPE_L) != null) {
			el.setAttribute(A_TYPE, el.getAttribute(A_TYPE_L));
		}
		if (el.getAttributeNode(A_DESCRIPTION_L) != null) {
			el.setAttribute(A_DESCRIPTION, el.getAttribute(A_DESCRIPTION_L));
		}
		if (el.getAttributeNode(A_DEFAULT_L) != null) {
			el.setAttribute(A_DEFAULT, el.getAttribute(A_DEFAULT_L));
		}
		String name = el.getAttribute(A_NAME);
		Field f = fd.createField(name);
		f.assign(el);
		// Types the definition does not accept are set to its first accepted type.
		if (!fd.isAcceptType(f.getType())) {
			f.setType(fd.getAcceptTypes()[0]);
		}
		fd.add(f);
	}

	private void processNamespace(FieldDefinition fd, Element el) {
		// Namespaces are dropped for definitions that are not XML definitions.
		if (!(fd instanceof XMLFieldDefinition)) {
			return;
		}
		XMLFieldDefinition xfd = (XMLFieldDefinition)fd;
		String prefix = el.getAttribute(A_PREFIX);
		String uri = el.getAttribute(A_URI);
		xfd.addNamespace(prefix, uri);
	}
}

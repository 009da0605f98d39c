/*
 * Writes an XML field definition as line-oriented text. Namespace lines come first, one per
 * Namespace. Then one line per field follows in index order, with the field's depth as leading
 * tabs, '@' for attributes and '[]' for repeat fields. The output uses the option's encoding, and
 * the stream is closed when done, including on failure.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Text로 출력한다. 포맷은 다음과 같다.
 * 
 * xmlns:prefix=URI		// xmlns, xmlns:prefix
 * @fieldname,type,label
 * fieldname,type,label
 * ...
 * 
 * 반복 field는 fieldname 뒤에 []를 붙인다.
 *
 */
class XMLTextExporter {
	public XMLTextExporter() {
		super();
	}
	
	public void exportTo(XMLFieldDefinition fd, OutputStream os, TextOption option) throws IOException {
		try {
			OutputStreamWriter writer = new OutputStreamWriter(os, option.getEncoding()); 
			try {
				List list = fd.getNamespaceList();
				if (list != null) {
					for (Iterator it = list.iterator(); it.hasNext();) {
						Namespace ns = (Namespace)it.next();
						// The '#default' prefix is written as bare 'xmlns', which is the form the
						// importer maps back to '#default'.
						if ("#default".equals(ns.getPrefix())) {
							writer.write("xmlns");
						} else {
							writer.write("xmlns:" + ns.getPrefix());
						}
						writer.write("=");
						writer.write(ns.getURI());
						writer.write("\n");
					}
				}
				for (int i = 0; i < fd.size(); i++) {
					FieldXML f = (FieldXML)fd.getField(i);
					for (int j = 0; j < f.getDepth(); j++) {  // depth만큼 tab을 먹인다.
						writer.write("\t");
					}
					if (f.isAttribute()) {
						writer.write("@");
					}
					writer.write(f.getName());
					if (f.isRepeat()) {
						writer.write("[]");
					}
					writer.write(",");
					writer.write(f.getType().toString());
					// Without a label the line stops after the type, leaving just two
					// comma-separated parts.
					if (f.getLabel() != null) {
						writer.write(",");
						writer.write(f.getLabel());
					}
					writer.write("\n");
				}
			} finally {
				// Closing the writer flushes its buffered characters; the outer finally still
				// closes the stream if the writer could not even be built.
				writer.close();
			}
		} finally {
			os.close();
		}
	}
}

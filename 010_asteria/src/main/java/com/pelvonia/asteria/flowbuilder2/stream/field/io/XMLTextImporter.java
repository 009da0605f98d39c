/*
 * Parses the tab-indented text form back into an XML field definition created by
 * FieldDefinitionFactory. Blank lines are skipped, lines starting with 'xmlns' become namespaces
 * and every other line becomes a field appended in order. After the last line the definition is
 * validated. Any exception during parsing or validation is wrapped in ImportException, and the
 * reader is closed in every case.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.Namespace;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Text에서 읽어들인다.
 * 
 * 포맷은 다음과 같다.
 * xmlns:prefix=URI		// xmlns, xmlns:prefix
 * @fieldname,type,label
 * fieldname,type,label
 * ...
 * 
 * 빈 줄은 skip
 * fieldname 뒤에 []가 붙으면 반복 field로 본다.
 * 
 * type은 'STRING','VARCHAR'과 같이 FieldType과 동일 prefix이다.
 * type이 null이거나 정의되지 않은 경우 'STRING'으로 본다.
 * label이 null인 경우 그 이후는 확인하지 않는다.
 * 
 */
class XMLTextImporter extends AbstractImporter {
	public XMLTextImporter(String fdType, FieldType[] acceptFieldTypes) {
		super(fdType, acceptFieldTypes);
	}
	
	public XMLFieldDefinition importFrom(InputStream is, TextOption option) throws IOException, ImportException {
		return importFrom(new InputStreamReader(is, option.getEncoding()));
	}
	public XMLFieldDefinition importFrom(Reader r) throws IOException, ImportException {
		BufferedReader reader = new BufferedReader(r);
		try {
			XMLFieldDefinition fd = (XMLFieldDefinition)FieldDefinitionFactory.getInstance(_fdType, _acceptFieldTypes);
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().length() <= 0) {
					continue;
				}
				if (line.startsWith("xmlns")) {
					Namespace ns = processNamespace(line);
					if (ns != null) {
						fd.addNamespace(ns);
					}
				} else {
					FieldXML f = processField(fd, line);
					if (f != null) {
						fd.add(f);
					}
				}
			}
			fd.validate();
			return fd;
		} catch (Exception e) {
			throw new ImportException(e);
		} finally {
			reader.close();
		}
	}

	private Namespace processNamespace(String line) throws ImportException {
		// xmlns:prefix길이는 6보다 크다.
		int idx = line.indexOf('=');
		if (idx == -1) {
			throw new ImportException(line);
		}
		String prefix = line.substring(0, idx).trim();
		String uri = line.substring(idx + 1).trim();
		if (prefix.equals("xmlns")) {
			prefix = "#default";
		} else if (prefix.length() >= 7 && prefix.charAt(5) == ':') {
			prefix = prefix.substring(6);
		} else {
			throw new ImportException(line);
		}

		return new Namespace(prefix, uri);
	}
	private FieldXML processField(XMLFieldDefinition fd, String line) throws ImportException {
		int depth = 0;
		// Counts leading tabs as depth; this cannot run past the end because whitespace-only lines
		// were skipped by the caller.
		for (; line.charAt(depth) == '\t'; depth++) {}
		String v = line;
		if (depth > 0) {
			v = v.substring(depth);
		}
		v = v.trim();
		int nodeType = 1;  // element
		if (v.charAt(0) == '@') {
			nodeType = 2;  // attribute
			v = v.substring(1);
		}
		String name = null;
		String type = null;
		String label = null;
		// Example: one leading tab then '@id[],STRING,Key,Main' gives depth 1, attribute, name
		// 'id' repeated, type 'STRING' and label 'Key,Main', since only the first two commas
		// split.
		int idx = v.indexOf(',');
		if (idx != -1) {
			name = v.substring(0, idx).trim();
			type = v.substring(idx + 1).trim();
			idx = type.indexOf(',');
			if (idx != -1) {
				label = type.substring(idx + 1).trim();
				type = type.substring(0, idx).trim();
			}
		} else {
			name = v.trim();
		}
		boolean bRepeat = false;
		if (name.endsWith("[]")) {
			bRepeat = true;
			name = name.substring(0, name.length() - 2);
		}

		FieldType ft = null;
		if (type != null) {
			ft = FieldType.strToType(type);
		}
		// A missing type, a null result from strToType, or a type the definition does not accept
		// all fall back to STRING.
		if (ft == null) {
			ft = FieldType.STRING;
		}
		if (! fd.isAcceptType(ft)) {
			ft = FieldType.STRING;
		}

		FieldXML ret = new FieldXML(name, ft, bRepeat, nodeType, depth); 
		if (label != null) {
			ret.setLabel(label);
		}
		
		return ret;
	}
}

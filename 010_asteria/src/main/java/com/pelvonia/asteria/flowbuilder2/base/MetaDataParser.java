/*
 * Reads definition-namespace XML and routes each top-level child element to a metadata parser
 * registered for its local name. The parsed metadata is stored in the manager paired with that
 * parser. Parsers must be registered with addParser before any parse call. The three parse
 * overloads funnel a File, then a stream, down to a Document. Errors are reported through
 * processError rather than thrown, so one bad element or file does not stop the others.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MetaDataParser extends ParserBase
	implements DefinitionConstants
{
	/**
	 * Registrations are kept in insertion order; getParser returns the first one whose name equals
	 * the element's local name.
	 */
	private ArrayList _parserList;
	
	public MetaDataParser()
	{
		super("http://www.pelvonia.com/asteria/flowengine/definition");
		_parserList = new ArrayList();
	}
	
	public void addParser(String name, BaseObjectManager manager, BaseObjectMetaDataParser parser)
	{
		_parserList.add(new Info(name, manager, parser));
	}
	
	private Info getParser(Element el)
	{
		if (!"http://www.pelvonia.com/asteria/flowengine/definition".equals(el.getNamespaceURI())) {
			return null;
		}
		for (int i=0; i<_parserList.size(); i++)
		{
			Info info = (Info)_parserList.get(i);
			if (info.getName().equals(el.getLocalName())) {
				return info;
			}
		}
		return null;
	}
	
	public void parse(File f)
	{
		try {
			// Only the file's simple name is passed on for messages, and an IOException from
			// opening the file is reported with its message alone.
			parse(f.getName(), new FileInputStream(f));
		}
		catch (IOException e) {
			this.processError(e.getMessage());
		}
	}
	
	public void parse(String filename, InputStream is)
	{
		try {
			Document doc = DOMUtil.newInstance().parse(is);
			parse(filename, doc);
		}
		catch (IOException e) {
			this.processError(filename + ": " + e.getMessage());
		}
		catch (ProcessorException e) {
			this.processError(filename + ": " + e.getMessage());
		}
	}
	
	public void parse(String filename, Document doc)
	{
		Element el = doc.getDocumentElement();
		// A root element outside the definition namespace is skipped silently, with no error.
		if (!"http://www.pelvonia.com/asteria/flowengine/definition".equals(el.getNamespaceURI())) {
			return;
		}
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element)node;
			Info info = getParser(child);
			if (info == null) {
				continue;
			}
			// 다음 속성 조건을 만족하는 경우만 파싱한다.
			// target = "server" | "designer" | "both"
			String target = child.getAttribute("target");
			if (!isTarget(target)) {
				continue;
			}
			try {
				// A null result is skipped. Metadata the manager refuses, with addMetaData
				// returning false, is reported as error 2003 with the registration name and the
				// metadata name, and parsing continues.
				BaseObjectMetaData data = info.getParser().parse(child);
				if (data != null) {
					if (!info.getManager().addMetaData(data)) {
						processError(2003, info.getName(), data.getName());
					}
				}
			}
			catch (ParseException e) {
				// Parse failures are reported through that element's own parser and do not stop
				// processing of the remaining siblings.
				info.getParser().processError(e);
			}
		}
	}
	
	/**
	 * target이 "both" 또는 "designer" 또는 ""(빈문자열) 또는 널인 경우만 true.
	 */
	private boolean isTarget(String str)
	{
		if (str == null || str.length() == 0) {
			return true;
		}
		if ("both".equals(str) || "designer".equals(str)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Pairs an element name with the parser that reads it and the manager that stores its result.
	 */
	private static class Info {
		private String _name;
		private BaseObjectManager _manager;
		private BaseObjectMetaDataParser _parser;
		
		public Info(
			String name, BaseObjectManager manager, BaseObjectMetaDataParser parser
		) {
			_name = name;
			_manager = manager;
			_parser = parser;
		}
		
		public String getName()
		{
			return _name;
		}
		public BaseObjectManager getManager()
		{
			return _manager;
		}
		public BaseObjectMetaDataParser getParser()
		{
			return _parser;
		}
	}
}

/*
 * Loads message definitions from XML files in either of two layouts, a "resource" root with
 * categories or an "errorlist" root with errors, into per-category maps of MessageInfo. The
 * preferred language is kept in a static field, and each text element is chosen by language with
 * an English fallback. Category descriptions go into a static map that all instances share. The
 * command-line entry point reads a list of files, parses each one, then either prints the result
 * or renders it through a Velocity template with the list and the descriptions.
 */
package com.pelvonia.asteria.log.util;

import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.velocity.VelocityFactory;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MessageList
{
	private static final String DEFAULT_LANGUAGE = "en";
	
	/**
	 * The preferred language is static, so main's assignment affects every instance and must
	 * happen before any parsing.
	 */
	private static String _lang	= DEFAULT_LANGUAGE;
	/**
	 * Category descriptions are collected here across all parsed files, keyed by category prefix;
	 * a later file with the same prefix overwrites the earlier description.
	 */
	private static Map<String, String> _descMap = new HashMap<>();
	
	/**
	 * Categories keep the order in which they were first seen, while the codes within each
	 * category are kept sorted by the TreeMap.
	 */
	private LinkedHashMap<String, Map<Integer, MessageInfo>> _map = new LinkedHashMap<>();

	public MessageList()
	{
	}
	
	public Set<String> keySet()
	{
		return _map.keySet();
	}
	
	public Map<Integer, MessageInfo> getMessageMap(String cat)
	{
		return _map.get(cat);
	}
	
	/**
	 * A later message with the same category and code replaces the earlier one.
	 */
	private void addMessageInfo(MessageInfo info)
	{
		Map<Integer, MessageInfo> map = _map.get(info.getCategory());
		if (map == null)
		{
			map = new TreeMap<>();
			_map.put(info.getCategory(), map);
		}
		map.put(info.getCode(), info);
	}
	
	/**
	 * The match is by prefix, so with _lang "ko" the values "ko" and "ko_KR" both match. A missing
	 * or empty lang attribute counts as English.
	 */
	private boolean isMatchLang(String lang)
	{
		if (lang == null || lang.length() == 0) lang = DEFAULT_LANGUAGE;
		return lang.startsWith(_lang);
	}
	
	/**
	 * The root element's local name selects the layout; any other root raises an IOException that
	 * names the file.
	 */
	public void parse(File f)
		throws IOException
	{
		Document doc = null;
		try
		{
			doc = DOMUtil.newInstance().parse(f);
		}catch(ProcessorException e)
		{
			throw new IOException(e);
		}
		
		Element root = doc.getDocumentElement();
		String name = root.getLocalName();
		
		if (name.equals("resource"))
		{
			processResourceXML(root);
		}
		else if (name.equals("errorlist"))
		{
			processXmsg(root);
		}
		else
		{
			throw new IOException("Unknown format: " + f.getName() + ": " + name);
		}
	}
	
	private void processResourceXML(Element el)
	{
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			
			Element child = (Element) node;
			if (child.getLocalName().equals("category"))
			{
				processCategory(child);
			}
		}
	}
	
	/**
	 * A category without a prefix element is skipped completely, because the prefix becomes the
	 * category key of every message in it.
	 */
	private void processCategory(Element el)
	{
		Element elPrefix = DOMUtil.getChild(el, "prefix");
		if (elPrefix == null) return;	// prefix 요소가 존재하지 않는 경우 (기본값 없음)
		String prefix = DOMUtil.getChildText(elPrefix);
		
		String text = getContent(el, "description").second;
		if (text != null && text.length() > 0)
		{
			_descMap.put(prefix, text.trim());
		}
		
		Element elMessages = DOMUtil.getChild(el, "messages");
		if (elMessages == null) return;
		
		for (Node node = elMessages.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			
			Element child = (Element) node;
			if (child.getLocalName().equals("message"))
			{
				processMessage(prefix, child);
			}
		}
	}
	
	/**
	 * Parameter names are read from the chosen description element's attributes p1, p2, and so on,
	 * stopping at the first missing one. A code that is not numeric makes the message silently
	 * ignored.
	 */
	private void processMessage(String prefix, Element el)
	{
		try
		{
			int code = Integer.parseInt(el.getAttribute("code"));
			
			// 오류 관련 Document Element 정보를 따로 얻은 것은 "올바르게" 파라미터 Element를 참조하기 위한 것이다.
			Pair<Element, String> desc = getContent(el, "description");
			Pair<Element, String> msg = getContent(el, "format");
			
			MessageInfo info = new MessageInfo(prefix, code, msg.second, desc.second);
			if (desc.second != null && desc.second.length() > 0)
			{
				for (int i = 0;; i++)
				{
					String pname = "p" + Integer.toString(i+1);
					if (desc.first.getAttributeNode(pname) == null) break;
					
					String param = desc.first.getAttribute(pname);
					info.addParam(param);
				}
			}
			
			// default : yes
			String help = el.getAttribute("help");
			// A missing or empty help attribute keeps the default of true; any other value except
			// "yes" or "true" (ignoring case) turns help off.
			if (help != null && help.length() > 0)
			{
				info.setHelp(help.equalsIgnoreCase("yes") || help.equalsIgnoreCase("true"));
			}
			
			addMessageInfo(info);
		}catch(NumberFormatException e) {
		}
	}
	
	/**
	 * Only the first source under sources supplies a category description. A file without an
	 * errors element contributes nothing.
	 */
	private void processXmsg(Element el)
	{
		Element elErrors = DOMUtil.getChild(el, "errors");
		if (elErrors == null) return;
		
		Element elSources = DOMUtil.getChild(el, "sources");
		if (elSources != null)
		{
			Element elSource = DOMUtil.getChild(elSources, "source");
			if (elSource != null)
			{
				Element elName = DOMUtil.getChild(elSource, "name");
				String prefix = DOMUtil.getChildText(elName);
				
				String text = getContent(elSource, "description").second;
				if (text != null && text.length() > 0)
				{
					_descMap.put(prefix, text.trim());
				}
			}
		}
		
		for (Node node = elErrors.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			
			Element child = (Element) node;
			if (child.getLocalName().equals("error"))
			{
				processError(child);
			}
		}
	}
	
	/**
	 * The category comes from the code element's source attribute rather than from the sources
	 * block, and errors without a code or message element are skipped.
	 */
	private void processError(Element el)
	{
		Element elCode = DOMUtil.getChild(el, "code");
		if (elCode == null) return;
		
		Pair<Element, String> msg = getContent(el, "message");
		if (msg.first == null) return;
		
		try
		{
			String cat = elCode.getAttribute("source");
			int code = Integer.parseInt(DOMUtil.getChildText(elCode));
			
			Pair<Element, String> desc = getContent(el, "description");
			MessageInfo info = new MessageInfo(cat, code, msg.second, desc.second);
			
			// default : yes
			String help = el.getAttribute("help");
			if (help != null && help.length() > 0)
			{
				info.setHelp(help.equalsIgnoreCase("yes") || help.equalsIgnoreCase("true"));
			}
			
			String type = elCode.getAttribute("type");
			// A type attribute overrides the range-derived type only when it is exactly one
			// character long.
			if (type != null && type.length() == 1)
			{
				info.setType(type);
			}
			
			addMessageInfo(info);
		}catch(NumberFormatException e) {
		}
	}
	
	/**
	 * Walks every child with the given name. The first one whose language matches is taken, and
	 * the loop stops there. Until such a match is found, the first English or unmarked child is
	 * kept as a fallback. For example, with _lang "ko" and children en then ko, en is kept first
	 * and then replaced by ko. If nothing qualifies, (null, "") is returned.
	 */
	private Pair<Element, String> getContent(Element el, String elementName)
	{
		Pair<Element, String> ret = new Pair<>(null, "");
		if (el == null) return ret;
		
		int descCount = DOMUtil.getChildCount(el, elementName);
		for (int i = 0; i < descCount; i++)
		{
			Element elTarget = DOMUtil.getChild(el, elementName, i);
			
			String lang = elTarget.getAttribute("lang");
			if (isMatchLang(lang))
			{
				ret.first = elTarget;
				// Unlike the fallback branch, this result is not replaced by "" when the text is
				// null, which is why callers check for null as well as empty.
				ret.second = DOMUtil.getChildTextDeep(elTarget);
				break;
			}
			// 지정된 언어로 번역된 문장이 존재하지 않거나,
			// 영문 문장이므로 설명값으로 사용한다.
			else if (ret.second.length() == 0 && (lang == null || lang.length() == 0 || lang.equalsIgnoreCase("en")))
			{
				ret.first = elTarget;
				String text = DOMUtil.getChildTextDeep(elTarget);
				ret.second = (text == null) ? "" : text;
			}
		}
		
		return ret;
	}
	
	/**
	 * Prints each category, then each of its messages in code order, to standard output.
	 */
	public void dump()
	{
		Set<String> keySet = _map.keySet();
		
		for (Iterator<String> itCat = keySet.iterator(); itCat.hasNext();)
		{
			String key = itCat.next();
			System.out.println("### " + key);
			
			Map<Integer, MessageInfo> map = _map.get(key);
			Collection<MessageInfo> col = map.values();
			for (Iterator<MessageInfo> itInfo = col.iterator(); itInfo.hasNext();)
			{
				MessageInfo info = itInfo.next();
				System.out.println(info.getFullCode() + ": " + info.getMessage());
				System.out.println("--- " + info.getDescription());
				System.out.println("--- " + info.isHelp() + ": " + info.getParams());
			}
		}
	}
	
	/**
	 * Expects LANG, BASEDIR, and LISTFILENAME, optionally followed by a template path and an
	 * output path. Lines of the list file that are empty or start with '#' are skipped, and every
	 * other line is resolved against BASEDIR. Without a template, the parsed messages are dumped;
	 * with one, the template is rendered, and an output path sends the result to a UTF-8 file
	 * instead of standard output.
	 */
	public static void main(String[] args)
		throws Exception
	{
		if (args.length < 3 || args.length > 5)
		{
			System.err.println("usage: java " + MessageList.class.getName() + " LANG BASEDIR LISTFILENAME [TEMPLATEFILENAME] [OUTPUTFILENAME]");
			return;
		}
		
		_lang = args[0];
		String baseDir = args[1];
		String filelist = args[2];
		String template = (args.length > 3) ? args[3] : null;
		String output = (args.length > 4) ? args[4] : null;
		
		MessageList list = new MessageList();
		
		try (BufferedReader r = new BufferedReader(new FileReader(filelist)))
		{
			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				if (line.length() == 0 || line.charAt(0) == '#') continue;
				
				list.parse(new File(baseDir + "/" + line));
			}
		}
		
		if (template == null)
		{
			list.dump();
			return;
		}
		
		File templateFile = new File(template);
		if (!templateFile.exists())
		{
			System.err.println("Template file not found: " + template);
			return;
		}
			
		templateFile = templateFile.getCanonicalFile();
		// The template's parent directory becomes the engine's base path, so the template is
		// loaded by its bare file name.
		VelocityEngine engine = VelocityFactory.createVelocityEngine(templateFile.getParentFile().getCanonicalPath());
		Template t = engine.getTemplate(templateFile.getName(), "utf-8");
		VelocityContext vcontext = new VelocityContext();
		vcontext.put("list", list);
		vcontext.put("descList", _descMap);
		
		Writer writer = null;
		if (output != null)
		{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(output)), "utf-8"));
		}
		else
		{
			writer = new OutputStreamWriter(System.out);
		}
		
		try
		{
			t.merge(vcontext, writer);
		}finally
		{
			writer.close();
		}
	}
}

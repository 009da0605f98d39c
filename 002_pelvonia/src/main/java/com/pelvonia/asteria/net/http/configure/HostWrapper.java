/*
 * Reads and edits one host element: its enable flag, its attributes and its context children,
 * which it creates, finds, lists and removes by path. Paths go through
 * ConfigureManager.normalizePath before they are compared or stored, so "docs/" and "/docs" name
 * the same context. Contexts are wrapped through the manager, and edits land in the shared
 * document until the manager saves it.
 */
package com.pelvonia.asteria.net.http.configure;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class HostWrapper
{
	private ConfigureManager _manager;
	private Element _element;
	
	protected HostWrapper(ConfigureManager manager, Element element)
	{
		_manager = manager;
		_element = element;
	}
	
	protected Element getElement()
	{
		return _element;
	}
	
	protected void init()
	{
	}
	
	public boolean isEnable()
	{
		String value = _element.getAttributeValue("enable");
		return (value == null || ! value.equals("false"));
	}
	
	public void setEnable(boolean enabled)
	{
		_element.setAttribute( "enable", Boolean.toString(enabled) );
	}
	
	//------------------------------------------------------------------
	// CONTEXT
	//------------------------------------------------------------------
	
	public String[] getContextPaths()
	{
		// Returns one entry per context in document order; a context without a path attribute
		// gives a null entry.
		List list = _element.getChildren("context");
		if (list != null && list.size() > 0) {
			String[] result = new String[list.size()];
			
			int pos = 0;
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				Element elem = (Element)iter.next();
				result[pos++] = elem.getAttributeValue("path");
			}
			
			return result;
		}
		
		return new String[0];
	}
	
	public ContextWrapper createContext(String path) throws Exception
	{
		// getContext normalizes the path itself, so a duplicate is found whatever slashes the
		// caller used.
		if (getContext(path) != null)
			throw new Exception("Already exist: "+path);
		
		path = ConfigureManager.normalizePath(path);
		
		List list = _element.getChildren("context");
		Element insert = null;
		
		if (list != null && list.size() > 0) {
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				Element elem = (Element)iter.next();
				
				String name = elem.getAttributeValue("path");
				// The new context goes before the first existing one whose path is a prefix of it.
				// E.g. with contexts "/docs" then "/app", adding "/app/admin" places it just
				// before "/app". The test is a plain string prefix, so "/app" would also match
				// "/apple".
				if (name != null && name.length() > 0 && path.startsWith(name)) {
					insert = elem;
					break;
				}
			}
		}
		
		Element contextelem = new Element("context");
		contextelem.setAttribute("path", path);
		ContextWrapper context = _manager.contextWrapper(contextelem);
		context.init();
			
		if (insert == null)
			_element.addContent(context.getElement());

		else {
			// Same reordering as in createFilter: every child element is detached and appended
			// back, with the new context added right before the chosen one.
			list = _element.getChildren();
			
			Element[] elems = new Element[0];
			if (list != null && list.size() > 0) {
				elems = new Element[list.size()];
				list.toArray(elems);
			}
			
			for (int i = 0;i < elems.length; i++)
				elems[i].detach();
				
			for (int i = 0;i < elems.length; i++) {
				if (elems[i] == insert)
					_element.addContent(context.getElement());
				
				_element.addContent(elems[i]);
			}
		}
		
		return context;
	}
	
	public ContextWrapper getContext(String path)
	{
		path = ConfigureManager.normalizePath(path);
		List list = _element.getChildren("context");
		
		if (list != null && list.size() > 0) {
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				Element elem = (Element)iter.next();
				
				String name = elem.getAttributeValue("path");
				if (name != null && name.length() > 0 && name.equals(path))
					return _manager.contextWrapper(elem);
			}
		}
		
		return null;
	}
	
	public void removeContext(String path)
	{
		path = ConfigureManager.normalizePath(path);
		List list = _element.getChildren("context");
		
		if (list != null && list.size() > 0) {
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				Element elem = (Element)iter.next();
				
				String name = elem.getAttributeValue("path");
				// Only the first context with this path is removed. The loop stops at once, so the
				// live list is not iterated after a removal.
				if (name != null && name.length() > 0 && name.equals(path)) {
					_element.removeContent(elem);
					break;
				}
			}
		}
	}
	
	public String getAttribute(String name)
	{
		return _element.getAttributeValue(name);
	}
	
	public String getAttribute(String name, String namespace)
	{
		return _element.getAttributeValue(name, Namespace.getNamespace(namespace));
	}
	
	public void setAttribute(String name, String value)
	{
		_element.setAttribute(name, value);
	}
	
	public void setAttribute(String name, String value, String namespace)
	{
		_element.setAttribute(name, value, Namespace.getNamespace(namespace));
	}
}

/*
 * Reads and edits one context element of the configuration document: its enable flag and
 * attributes, its param children used as init parameters, and its filter children, which it wraps
 * through the manager's filterWrapper. All changes go straight into the shared document and reach
 * disk only when the manager saves. Filters keep element order, and createFilter can place a new
 * one at a given position among them.
 */
package com.pelvonia.asteria.net.http.configure;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class ContextWrapper
{
	private ConfigureManager _manager;
	private Element _element;
	
	protected ContextWrapper(ConfigureManager manager, Element element)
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
	
	/**
	 * The context counts as enabled unless the attribute is exactly "false", so both a missing
	 * attribute and "FALSE" count as enabled.
	 */
	public boolean isEnable()
	{
		String value = _element.getAttributeValue("enable");
		return (value == null || ! value.equals("false"));
	}
	
	public void setEnable(boolean enabled)
	{
		_element.setAttribute( "enable", Boolean.toString(enabled) );
	}
	
	public String getPath()
	{
		return _element.getAttributeValue("path");
	}
	
	public String getDocumentBase()
	{
		return _element.getAttributeValue("docBase");
	}
	
	public void setDocumentBase(String doc)
	{
		_element.setAttribute("docBase", doc);
	}
	
	public String getDocumentRoot()
	{
		return _element.getAttributeValue("docRoot");
	}
	
	public void setDocumentRoot(String doc)
	{
		_element.setAttribute("docRoot", doc);
	}
	
	public String getClassname()
	{
		return _element.getAttributeValue("class");
	}
	
	public void setClassname(String classname)
	{
		_element.setAttribute("class", classname);
	}
	
	public int getMaxBodySize() throws NumberFormatException
	{
		// Integer.parseInt throws NumberFormatException when bodysize is missing or not a whole
		// number, so callers must handle a context without it.
		return Integer.parseInt( _element.getAttributeValue("bodysize") );
	}
	
	public void setMaxBodySize(int size)
	{
		_element.setAttribute("bodysize", Integer.toString(size));
	}
	
	//------------------------------------------------------------------
	// Init Parameter
	//------------------------------------------------------------------
	
	public void setInitParameter(String name, String value)
	{
		// Removing first leaves exactly one param of this name, replacing all earlier ones.
		removeInitParameter(name);
		addInitParameter(name, value);
	}
	
	public void addInitParameter(String name, String value)
	{
		// Appends without checking for duplicates, so the same name may appear several times, and
		// getInitParameters returns them all.
		Element elem = new Element("param");
		elem.setAttribute("name", name);
		elem.setText(value);
		
		_element.addContent(elem);
	}
	
	public String getInitParameter(String name)
	{
		String[] result = getInitParameters(name);
		// Takes the first matching param in document order, or null when none exists.
		return (result != null && result.length > 0 ? result[0] : null);
	}
	
	public String[] getInitParameters(String name)
	{
		// Makes two passes over the children: the first counts matches to size the array, and the
		// second fills it in document order. No match gives null, not an empty array.
		List list = _element.getChildren("param");
		if (list != null && list.size() > 0) {
			int size = 0;
			
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				Element elem = (Element)iter.next();
				String paramName = elem.getAttributeValue("name");
				
				if (paramName.equals(name))
					size++;
			}
			if (size > 0) {
				String[] result = new String[size];
				
				size = 0;
				for (Iterator iter = list.iterator(); iter.hasNext(); ) {
					Element elem = (Element)iter.next();
					String paramName = elem.getAttributeValue("name");
					
					if (paramName.equals(name))
						result[size++] = elem.getText();
				}
				
				return result;
			}
		}
		
		return null;
	}
	
	public void removeInitParameter(String name)
	{
		List list = _element.getChildren("param");
		if (list != null && list.size() > 0) {
			// The children are copied to an array before removing, since the list from getChildren
			// is live and would shift during removal.
			Element[] elems = new Element[list.size()];
			list.toArray(elems);
			for (int i = 0;i < elems.length; i++) {
				Element elem = elems[i];
				String paramName = elem.getAttributeValue("name");
				
				if (paramName.equals(name))
					_element.removeContent(elem);
			}
		}
	}
	
	//------------------------------------------------------------------
	// Filter
	//------------------------------------------------------------------
	
	public FilterWrapper createFilter(String classname)
	{
		// A negative index means the new filter is appended after all existing children.
		return createFilter(classname, -1);
	}
	
	public FilterWrapper createFilter(String classname, int index)
	{
		Element insert = null;
		
		// Finds the filter now at this position. An index past the last filter leaves insert null,
		// so the new filter is appended. E.g. index 1 with filters A, B, C picks B, and the new
		// filter lands between A and B.
		if (index >= 0) {
			List list = _element.getChildren("filter");
			if (list != null && list.size() > 0) {
				for (Iterator iter = list.iterator(); iter.hasNext(); ) {
					Element elem = (Element)iter.next();
					if (index == 0) { insert = elem; break; }
					index--;
				}
			}
		}
		
		Element filterelem = new Element("filter");
		FilterWrapper filter = _manager.filterWrapper(filterelem);
		filter.init();
		filter.setClassname(classname);
		
		if (insert == null) {
			_element.addContent(filter.getElement());
		}
		
		else {
			// Inserting in the middle works by detaching every child element and appending them
			// back in order, adding the new filter just before the chosen one.
			List list = _element.getChildren();
			
			Element[] elems = null;
			if (list != null && list.size() > 0) {
				elems = new Element[list.size()];
				list.toArray(elems);
			} else
				elems = new Element[0];
			
			for (int i = 0;i < elems.length; i++)
				elems[i].detach();
				
			for (int i = 0;i < elems.length; i++) {
				if (elems[i] == insert)
					_element.addContent(filter.getElement());
				
				_element.addContent(elems[i]);
			}
		}
		
		return filter;
	}
	
	public int getFilterCount()
	{
		FilterWrapper[] filters = getFilters();
		return (filters == null ? 0 : filters.length);
	}
	
	public FilterWrapper[] getFilters()
	{
		// Wraps each filter element in document order, returning an empty array rather than null
		// when there are none.
		List list = _element.getChildren("filter");
		if (list != null && list.size() > 0) {
			FilterWrapper[] filters = new FilterWrapper[list.size()];
			
			int pos = 0;
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				Element elem = (Element)iter.next();
				
				filters[pos++] = _manager.filterWrapper(elem);
			}
			
			return filters;
		}
		
		return new FilterWrapper[0];
	}
	
	public void removeFilter(FilterWrapper filter)
	{
		// Has an effect only if the filter's element is a child of this context.
		_element.removeContent(filter.getElement());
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

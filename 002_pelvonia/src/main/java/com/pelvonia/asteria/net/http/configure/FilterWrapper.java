/*
 * Reads and edits one filter element of the configuration document: its enable flag, class name,
 * pattern and repeated param children. The string constants hold class names of known filters and
 * the parameter names used with them. Edits change the shared document directly and are written
 * out only when the manager saves.
 */
package com.pelvonia.asteria.net.http.configure;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class FilterWrapper
{
	public static final String CLASS_HOSTS = "com.pelvonia.asteria.net.http.HostsFilter";
	public static final String PARAM_HOSTS_ALLOW = "allow";
	public static final String PARAM_HOSTS_DENY = "deny";
	public static final String PARAM_HOSTS_LOCALHOST = "localhost";
	
	public static final String CLASS_AUTHORIZE = "com.pelvonia.asteria.net.http.AuthorizeFilter";
	public static final String PARAM_AUTHORIZE_ROLE = "role";
	public static final String PARAM_AUTHORIZE_TYPE = "type";
	public static final String PARAM_AUTHORIZE_REALM = "realm";
	
	public static final String CLASS_ACCESSLOG = "com.pelvonia.asteria.net.http.AccessLogFilter";
	public static final String PARAM_ACCESSLOG_CATEGORY = "category";
	public static final String PARAM_ACCESSLOG_PRIORITY = "priority";
	public static final String PARAM_ACCESSLOG_PRIORITY4 = "priority4";
	public static final String PARAM_ACCESSLOG_PRIORITY5 = "priority5";
	
	public static final String CLASS_ERRORPAGE = "com.pelvonia.asteria.net.http.ErrorPageFilter";
	
	private Element _element;
	
	/**
	 * The manager argument is not kept; only the element is stored.
	 */
	protected FilterWrapper(ConfigureManager manager, Element element)
	{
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
		// The filter counts as enabled unless the attribute is exactly "false", so a missing
		// attribute also counts as enabled.
		return (value == null || ! value.equals("false"));
	}
	
	public void setEnable(boolean enabled)
	{
		_element.setAttribute( "enable", Boolean.toString(enabled) );
	}
	
	public String getClassname()
	{
		return _element.getAttributeValue("class");
	}
	
	public void setClassname(String classname)
	{
		_element.setAttribute("class", classname);
	}
	
	public String getPattern()
	{
		String pattern = _element.getAttributeValue("pattern");
		return ( pattern == null || pattern.length() == 0 ? "**/*" : pattern );
	}
	
	public void setPattern(String pattern)
	{
		_element.setAttribute("pattern", pattern);
	}
	
	//------------------------------------------------------------------
	// Parameter
	//------------------------------------------------------------------
	
	public void setParameter(String name, String value)
	{
		// Removing first leaves a single param with this name, replacing every earlier value.
		removeParameter(name);
		addParameter(name, value);
	}
	
	public void addParameter(String name, String value)
	{
		// Appends even if the name already exists, so getParameters returns every value for a
		// repeated name.
		Element elem = new Element("param");
		elem.setAttribute("name", name);
		elem.setText(value);
		
		_element.addContent(elem);
	}
	
	public String getParameter(String name)
	{
		String[] result = getParameters(name);
		// Returns the first value in document order, or null if there is none.
		return (result != null && result.length > 0 ? result[0] : null);
	}
	
	public String[] getParameters(String name)
	{
		// Counts matches first to size the result, then fills it in a second pass in document
		// order. No match returns null rather than an empty array.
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
	
	public void removeParameter(String name)
	{
		List list = _element.getChildren("param");
		if (list != null && list.size() > 0) {
			// Copy first: the child list is live and changes on removal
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
	
	public String getAttribute(String name)
	{
		return _element.getAttributeValue(name);
	}
	
	public String getAttribute(String name, String namespace)
	{
		return _element.getAttributeValue( name, Namespace.getNamespace(namespace) );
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

/*
 * Wraps a log4j-style logging configuration in one of two layouts, told apart by the root's local
 * name, configuration or logconf, and lets callers read and change appender parameters and
 * priorities. parse stores the root's local name in _rootName, deep-imports the element into a
 * fresh document and keeps the copy in root, which every accessor then works on. The appender
 * methods behave the same in both layouts, while the priority methods branch on _rootName. In the
 * configuration layout they use a root/priority element; in the logconf layout they use the
 * category with an empty name. build writes the copy out again, adding a DOCTYPE for the
 * configuration layout, and parse must run before any of these.
 */
package com.pelvonia.asteria.config.logsettings;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.util.XmlUtility;
import com.pelvonia.ipex.dom.DOMImplementationImpl;
import com.pelvonia.ipex.dom.ElementImpl;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogSettings extends Configuration
{
	/**
	 * Name of the attribute that setCategoryPriorityValue checks for and writes on a category's
	 * priority element.
	 */
	private static String PRIORITY_VALUE = "value";

	/**
	 * Qualified name and system id of the DOCTYPE that build puts before a configuration-layout
	 * root.
	 */
	String _DTD_Root = "log4j:configuration";
	String _DTD_URI = "log4j.dtd";

    // ROOT ELEMENT TAG'S NAME OF EXPECTED FORMATTED DOCUMENT TYPES
    private static String ROOT_ELEMENT_VERSION_1 = "configuration";
    private static String ROOT_ELEMENT_VERSION_2 = "logconf";

    /**
     * Set only by parse to one of the two root constants. The priority methods and build branch on
     * it, so it must be set before they run.
     */
    private String _rootName = null;
    
    private Document document = null;
    private ElementImpl root = null;
    
    public String[] getAppenderList()
    {
        // Collects the name attribute of every appender element at any depth, in document order.
        // Duplicate names are kept, so the array length equals the element count. When there are
        // no appenders the method returns null rather than an empty array.
        NodeList nl = root.getElementsByTagName("appender");
        if (nl.getLength() == 0)
            return null;
        String[] list = new String[nl.getLength()];

        for(int x = 0; x < nl.getLength(); x++)
        {
            Node n = nl.item(x);
            String name = ((ElementImpl)n).getAttribute("name");
            list[x] = name;
        }
        
        return list;
    }
    
    public String[] getParamList(String appender)
    {
        NodeList nl = root.getElementsByTagName("appender");
        if (nl.getLength() == 0)
            return null;

        for(int x = 0; x < nl.getLength(); x++)
        {
            Node n = nl.item(x);
            String name = ((ElementImpl)n).getAttribute("name");
            // Only the first appender with this name is used, because the method returns inside
            // this branch. It gives null when that appender has no child nodes; otherwise it gives
            // the names of its direct param children, which may be an empty array.
            if(name.equals(appender))
            {
                NodeList nlParams = ((ElementImpl)n).getChildNodes();
                if (nlParams.getLength() == 0)
                    return null;
                    
                ArrayList<String> al = new ArrayList<String>();
                for(int i = 0; i < nlParams.getLength(); i++)
                {
                    Node nParam = nlParams.item(i);
                    if(nParam.getNodeName().equals("param"))
                    {
                        String pName = ((ElementImpl)nParam).getAttribute("name");
                        // Params without a name are skipped, so the array can be shorter than the
                        // number of param elements.
                        if(pName != null)
                        {
                            al.add(pName);
                        }
                    }
                }
                
                return toStringArray(al);
            }
        }
        
        return null;
    }
    
   
    public String getAppenderParamValue(String appender,String param)
    {
        NodeList nl = root.getElementsByTagName("appender");
        if (nl.getLength() == 0)
            return null;

        for(int x = 0; x < nl.getLength(); x++)
        {
            Node n = nl.item(x);
            String name = ((ElementImpl)n).getAttribute("name");
            // A matching appender with no child nodes returns null at once. If it has children but
            // none is the wanted param, the scan goes on to later appenders with the same name.
            if(name.equals(appender))
            {
                NodeList nlParams = ((ElementImpl)n).getChildNodes();
                if (nlParams.getLength() == 0)
                    return null;
                                   
                for(int i = 0; i < nlParams.getLength(); i++)
                {
                    Node nParam = nlParams.item(i);
                    if(nParam.getNodeName().equals("param"))
                    {
                        String pName = ((ElementImpl)nParam).getAttribute("name");
                        if(pName != null && pName.equals(param))
                        {
                            // The value is held in the param's value attribute, not in its text.
                            return ((ElementImpl)nParam).getAttribute("value");
                        }
                    }
                }
            }
        }
        
        return null;
    }

    
   
    public boolean setAppenderParamValue(String appender,String param,String value)
    {
        NodeList nl = root.getElementsByTagName("appender");
        if (nl.getLength() == 0)
            return false;

        for(int x = 0; x < nl.getLength(); x++)
        {
            Node n = nl.item(x);
            String name = ((ElementImpl)n).getAttribute("name");
            // This is the same search as in getAppenderParamValue: a matching appender without
            // children gives false at once, otherwise later appenders with the same name are also
            // tried.
            if(name.equals(appender))
            {
                NodeList nlParams = ((ElementImpl)n).getChildNodes();
                if (nlParams.getLength() == 0)
                    return false;
                                   
                for(int i = 0; i < nlParams.getLength(); i++)
                {
                    Node nParam = nlParams.item(i);
                    if(nParam.getNodeName().equals("param"))
                    {
                        String pName = ((ElementImpl)nParam).getAttribute("name");
                        if(pName != null && pName.equals(param))
                        {
                            ((ElementImpl)nParam).setAttribute("value",value);
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }

    public String getRootPriorityValue() throws Exception
    {
        // In the configuration layout the level is the value attribute of root/priority, and each
        // element is found through XmlUtility.getChildElement. A missing element gives null, while
        // a missing attribute gives the default passed to getAttribute.
        if (_rootName.equals(ROOT_ELEMENT_VERSION_1)) {
            Element rootElem = XmlUtility.getChildElement(root, "root".intern());
            if (rootElem != null) {
                Element priorityElem = XmlUtility.getChildElement(rootElem, "priority".intern());
                if (priorityElem != null) {
                    return XmlUtility.getAttribute(priorityElem, "value".intern(), "");
                }
            }
            return null;
        }
        else if (_rootName.equals(ROOT_ELEMENT_VERSION_2)) {
            // In the logconf layout, the first category element whose name attribute equals the
            // empty string holds the level in its priority attribute.
            NodeList nl = root.getElementsByTagName("category");
            for (int x = 0; x < nl.getLength(); x++) {
                Node n = nl.item(x);
                String name = ((ElementImpl)n).getAttribute("name");
                if (name != null && name.equals("")) {
                    return ((ElementImpl)n).getAttribute("priority");
                }
            }
            return null;
        }
        else
            throw new Exception("LogSettings::getRootPriorityValue() The document's root is not recognized > root='" + _rootName + "'");
    }

    public boolean setRootPriorityValue(String value) throws Exception
    {
        if (_rootName.equals(ROOT_ELEMENT_VERSION_1)) {
            // The value is written only when root/priority already exists; no element is created.
            Element rootElem = XmlUtility.getChildElement(root, "root".intern());
            if (rootElem != null) {
                Element priorityElem = XmlUtility.getChildElement(rootElem, "priority".intern());
                if (priorityElem != null) {
                    priorityElem.setAttribute("value", value);
                    return true;
                }
            }
            return false;
        }
        else if (_rootName.equals(ROOT_ELEMENT_VERSION_2)) {
            NodeList nl = root.getElementsByTagName("category");
            for (int x = 0 ; x < nl.getLength() ; x++) {
                Node n = nl.item(x);
                String name = ((ElementImpl)n).getAttribute("name");
                // This matches the same category as getRootPriorityValue, so a set followed by a
                // get sees the new value.
                if (name != null && name.equals("")) {
                    ((ElementImpl)n).setAttribute("priority", value);
                    return true;
                }
            }
            return false;
        }
        else
            throw new Exception("LogSettings::setRootPriorityValue() The document's root is not recognized > root='" + _rootName + "'");
    }

	/**
	 * Sets the category log level
	 * @param name category name
	 * @param value new log level value
	 * @throws Exception
	 */
	public boolean setCategoryPriorityValue(String name, String value) throws Exception
	{
		if (this._rootName.equals(ROOT_ELEMENT_VERSION_1))
		{
			// The category name goes through xpathLiteral so that quotes in it cannot close the
			// string literal. The path is absolute, so it starts from the document that holds
			// root.
			Element e = (Element) this.root.selectSingleNode("/log4j:configuration"
					+ "/category[@name=" + xpathLiteral(name) + "]" + "/priority");

			// Only a priority element that already has a value attribute is changed; in every
			// other case the method returns false.
			if ((e != null) && (e.hasAttribute(PRIORITY_VALUE)))
			{
				e.setAttribute(PRIORITY_VALUE, value);
				return true;
			}

			return false;
		}
		else if(this._rootName.equals(ROOT_ELEMENT_VERSION_2))
		{
		    // version 2.0 formatted files are not supported
			throw new Exception("LogSettings::setCategoryPriorityValue()"
					+ " this method does not support version 2.0 formatted files"); 
		}
		else
            throw new Exception("LogSettings::setCategoryPriorityValue() The document's root is not recognized > root='" + _rootName + "'");
	}

	// Quotes a value as an XPath string literal so that quotes in it cannot alter the expression
	private static String xpathLiteral(String s)
	{
		// Worked examples: abc becomes 'abc'. O'Brien has a single quote but no double quote, so
		// it becomes "O'Brien". a'b"c has both, so each single quote is split out as its own part,
		// giving concat('a',"'",'b"c').
		if (s == null || s.indexOf('\'') < 0)
			return "'" + s + "'";
		if (s.indexOf('"') < 0)
			return "\"" + s + "\"";
		return "concat('" + s.replace("'", "',\"'\",'") + "')";
	}
	
    protected void build(Document doc) throws ConfigurationBuildException
    {
        // In the configuration layout the DOCTYPE is appended before the root element, because a
        // document type node has to come before the document element. parse admits only these two
        // root names, so no third branch is needed.
        if( this._rootName.equals(ROOT_ELEMENT_VERSION_1) ) {
            DOMImplementationImpl dom = new DOMImplementationImpl();
            DocumentType docType = dom.createDocumentType(_DTD_Root, null, _DTD_URI);
            doc.appendChild(docType);
            Node importNode = doc.importNode(root, true);
            doc.appendChild(importNode);
        } else if(this._rootName.equals(ROOT_ELEMENT_VERSION_2)) {
            Node importNode = doc.importNode(root, true);
            doc.appendChild(importNode);
        }
    }
    
    protected boolean parse(Element root) throws ConfigurationParseException
    {
        // The root name is checked before any field changes, so a rejected element leaves
        // _rootName, document and root as they were.
        if( !root.getLocalName().equals(ROOT_ELEMENT_VERSION_1) && !root.getLocalName().equals(ROOT_ELEMENT_VERSION_2)) {
            throw new ConfigurationParseException("Root element ["+root.getLocalName()+"] is invalid"); 
        }
        this._rootName = root.getLocalName();

        createNewDocument();
     
        // The deep import gives this object its own tree, so edits through the setters do not
        // touch the caller's document.
        Node importNode = document.importNode(root,true);
        document.appendChild(importNode);
        this.root = (ElementImpl)importNode;
        return true;
    }
    
    private void createNewDocument()
    {
        DOMImplementationImpl dim = new DOMImplementationImpl();
        document = dim.createDocument();
    }
    
    private String[] toStringArray(ArrayList<String> al)
    {
        // Copies the names in list order into an array of exactly the list's size.
        String[] list = new String[al.size()];
        for(int i = 0; i < al.size(); i++)
            list[i] = al.get(i);
            
        return list;
    }

}

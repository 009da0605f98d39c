package com.pelvonia.asteria.flowengine2.trigger;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Trigger keyed by URL path; the manager rejects URLs that do not start with '/'.
 */
public class URLTrigger extends Trigger
{
    private static final long serialVersionUID = -8782705869829782983L;
    private String _url = null;

    /**
     * Parse XML element and create the instance.
     * 
     * @param id project id
     * @param flowName flow name
     * @param el XML document element
     * @throws TriggerException if an error is detected.
     */
    URLTrigger(ProjectId id, String flowName, Element el) throws TriggerException
    {
        super(TYPE_URL, id, flowName, el);
        
        // A missing url property fails with 2121. The name "url" must match the one createElement
        // writes so written maps can be parsed back.
        _url = getProperty(el, "url");
        if( _url == null )
            throw new TriggerException(2121, "url");
    }
    
    /**
     * Create the instance with URL property.
     * 
     * @param id project id
     * @param flowName flow name
     * @param url trigger ID
     */
    public URLTrigger(ProjectId id, String flowName, String url)
    {
        super(TYPE_URL, id, flowName);
        
        // No check here; the URL is validated only at registration.
        _url = url;
    }
    
    public String getURL()
    {
        return _url;
    }
    
    /**
     * Returns a string representation of the object.
     * @return a string representation of the object.
     */
    public String toString()
    {
        return super.toString() + "=" + _url;
    }
    
    @Override
    public Element createElement(Document doc)
    {
        Element ret = super.createElement(doc);
        Element property =
            doc.createElementNS("http://www.vendor.example/asteria/flowengine/projectmap", "Property");
        property.setAttribute("name", "url");
        DOMUtil.setChildText(property, _url);
        ret.appendChild(property);
        
        return ret;
    }
    
    @Override
    public int compareTo(Trigger o)
    {
        if( o == this ) return 0;
        int ret = super.compareTo(o);
        if( ret != 0 ) return ret;
        // Reached only when project, flow and type tie, so o is also a URLTrigger; the URL decides
        // the order, and a null URL throws.
        URLTrigger t = (URLTrigger)o;
        return _url.compareTo(t._url);
    }

    @Override
    public String getTriggerInfo()
    {
        return this.getURL();
    }
}

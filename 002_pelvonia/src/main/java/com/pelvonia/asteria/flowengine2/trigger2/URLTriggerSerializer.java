/*
 * Converts a URL trigger to and from a DOM element: assignTo writes a url Property, the related
 * trigger object and the shared properties, and parse reads them back into a new URLTrigger. The
 * http and https flags are written only when false, which matches parse defaulting both to true
 * when the attributes are absent.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class URLTriggerSerializer extends AbstractTriggerSerializer implements TriggerSerializer
{
    public URLTriggerSerializer()
    {
    }
    
    public void assignTo(Trigger trigger, Element el, boolean bExport)
    {
        Document doc = el.getOwnerDocument();
        // Callers must pass a URLTrigger, because any other Trigger type makes this cast throw
        // ClassCastException.
        URLTrigger ut = (URLTrigger)trigger;
        
        Element prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
        prop.setAttribute("name", "url");
        DOMUtil.setChildText(prop, ut.getURL());
        // Only a disabled scheme is recorded, so a trigger with http off and https on yields just
        // http="false".
        if (!ut.isHttp())
            prop.setAttribute("http", Boolean.FALSE.toString());
        if (!ut.isHttps())
            prop.setAttribute("https", Boolean.FALSE.toString());
        el.appendChild(prop);
        
        el.appendChild(serializeTriggerObject(doc, ut.getTriggerObject(), bExport));
        assignCommonProperties(trigger, el);
    }
    
    public Trigger parse(Element el)
    {
        TriggerObject to = null;
        String url = null;
        boolean bHttp = true, bHttps = true;
        
        // Children are scanned in document order, so when several Related or url Property elements
        // exist, the last one wins.
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (isTarget(node, "Related"))
                to = parseTriggerObject((Element)node);
            else if (isTarget(node, "Property") && ((Element)node).getAttribute("name").equals("url"))
            {
                Element child = (Element)node;
                url = DOMUtil.getChildText(child);
                // Boolean.valueOf reads any text other than "true" (in any case) as false, while a
                // missing attribute keeps the default true.
                if (child.getAttributeNode("http") != null)
                    bHttp = Boolean.valueOf(child.getAttribute("http"));
                if (child.getAttributeNode("https") != null)
                    bHttps = Boolean.valueOf(child.getAttribute("https"));
            }
        }
        
        // If either the related object or the url is missing, the element is rejected with null
        // instead of a partly built trigger.
        if (to != null && url != null)
        {
            URLTrigger ret = new URLTrigger(url, to);
            ret.setHttp(bHttp);
            ret.setHttps(bHttps);
            parseCommonProperties(ret, el);
            return ret;
        }
        return null;
    }
}

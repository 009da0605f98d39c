/*
 * Converts an FTP directory trigger to and from a DOM element: assignTo writes a dir Property, the
 * related trigger object and the shared properties, and parse reads them back into a new
 * FTPTrigger. The subDir flag is written only when true, which matches parse defaulting to false
 * when the attribute is absent.
 */
package com.pelvonia.asteria.flowengine2.trigger2.ftp;

import com.pelvonia.asteria.flowengine2.trigger2.AbstractTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerSerializer;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FTPTriggerSerializer extends AbstractTriggerSerializer implements TriggerSerializer
{
    public FTPTriggerSerializer()
    {
    }
    
    public void assignTo(Trigger trigger, Element el, boolean bExport)
    {
        Document doc = el.getOwnerDocument();
        // Callers must pass an FTPTrigger, because any other Trigger type makes this cast throw
        // ClassCastException.
        FTPTrigger ft = (FTPTrigger)trigger;
        
        Element prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
        prop.setAttribute("name", "dir");
        DOMUtil.setChildText(prop, ft.getDir());
        // Only the non-default value is stored, so a trigger that ignores subdirectories leaves no
        // subDir attribute.
        if (ft.isRunWithSubDirectory())
            prop.setAttribute("subDir", Boolean.TRUE.toString());
        el.appendChild(prop);
        
        el.appendChild(serializeTriggerObject(doc, ft.getTriggerObject(), bExport));
        assignCommonProperties(trigger, el);
    }
    
    public Trigger parse(Element el)
    {
        TriggerObject to = null;
        String dir = null;
        boolean bSubDir = false;
        
        // When several Related or dir Property children exist, the last one wins, and other
        // children are ignored.
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (isTarget(node, "Related"))
                to = parseTriggerObject((Element)node);
            else if (isTarget(node, "Property") && ((Element)node).getAttribute("name").equals("dir"))
            {
                Element child = (Element)node;
                dir = DOMUtil.getChildText(child);
                // An attribute such as subDir="yes" parses as false, because Boolean.valueOf
                // accepts only "true", ignoring case.
                if (child.getAttributeNode("subDir") != null)
                    bSubDir = Boolean.valueOf(child.getAttribute("subDir"));
            }
        }
        
        // Both the directory and the related object are required, and the method returns null if
        // either is missing.
        if (to != null && dir != null)
        {
            FTPTrigger ret = new FTPTrigger(dir, to);
            ret.setRunWithSubDirectory(bSubDir);
            parseCommonProperties(ret, el);
            return ret;
        }
        return null;
    }
}

/*
 * Holds an iFramework configuration as a private DOM copy and reads or replaces the text of
 * Control parameters of its processes. parse accepts only a root whose local name is iFramework,
 * deep-imports it into a fresh document and keeps the copy in _root. build deep-imports _root into
 * a document supplied by the caller. Both text accessors go through getProcessControlParamNode,
 * which walks Processes, then a Process by id, then its Control child, then a Param by name. parse
 * must run first, because _root is null until then.
 */
package com.pelvonia.asteria.config.ifx;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.util.XmlUtility;
import com.pelvonia.ipex.dom.DOMImplementationImpl;
import com.pelvonia.ipex.dom.ElementImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IFXConfiguration extends Configuration
{		     
     /**
      * Element names in this layout are capitalised (Processes, Process, Control, Param), and
      * every name comparison here is case-sensitive.
      */
     private static String ROOT_NAME = "iFramework";
     private Document _document = null;
     private ElementImpl _root = null;

    protected void build(Document doc)
    {
        // The deep copy means later setter calls do not change a document that is already built.
        // doc should have no document element yet, because DOM allows only one.
        Node importNode = doc.importNode(_root,true);
        doc.appendChild(importNode);
    }
    
    protected boolean parse(Element root) throws ConfigurationParseException
    {
     	// The check runs before any field changes, so a rejected element keeps the earlier state.
     	if(!root.getLocalName().equals(ROOT_NAME))
     		throw new ConfigurationParseException("Root element ["+root.getLocalName()+"] is invalid"); 

        createNewDocument();
     
        // A fresh document is made on each parse, and _root points into it rather than into the
        // caller's tree.
        Node importNode = _document.importNode(root,true);
        _document.appendChild(importNode);
        _root = (ElementImpl)importNode;
        
        return true;
    }
    
    /**
     * getProcessControlText
     * @param id
     * @param paramName
     * @return
     */
    public String getProcessControlText(String id,String paramName)
    {
        // The result is null when the process, its Control child or the named Param is missing.
        Node n = getProcessControlParamNode(id,paramName);
        
        if(n != null)
        {
            return ((ElementImpl)n).getText();
        }

        return null;
    }
    
    
    /**
     * setProcessControlText
     * Sets the value of a process control parameter and returns the previous value
     * @param id
     * @param paramName
     * @param text
     */
    public String setProcessControlText(String id,String paramName,String text)
    {
        Node n = getProcessControlParamNode(id,paramName);
        
        if(n != null)
        {
            // The previous text is captured before it is overwritten and then returned. null comes
            // back when no Param matches.
            String sText = ((ElementImpl)n).getText();
            ((ElementImpl)n).setText(text);
            return sText;
        }
        
        return null;
    }
    
    /**
     * getProcessControlParamNode
     * return the node of a specific process control param
     * @param id
     * @param paramName
     * @return
     */
    private Node getProcessControlParamNode(String id,String paramName)
    {
        // Only the first Processes element below the root, in document order and at any depth, is
        // searched.
        NodeList nl = _root.getElementsByTagName("Processes");
        if (nl.getLength() == 0)
            return null;
       
            Node nProcesses = nl.item(0);
            if(nProcesses != null)
            {
                 NodeList nlChildren = nProcesses.getChildNodes();
                 if(nlChildren != null)
                 {
                    for(int x = 0; x < nlChildren.getLength(); x++)
                    {
                        Node nProcess = nlChildren.item(x);
                        // Text and comment children fail this name check, so the cast to
                        // ElementImpl only ever sees element nodes.
                        if(nProcess.getNodeName().equals("Process"))
                        {
                            String sID = ((ElementImpl)nProcess).getAttribute("id");
                            if(sID != null && sID.equals(id))
                            {
                                 // The Control element is looked up under the matched Process
                                 // through XmlUtility.
                                 Element eControl = XmlUtility.getChildElement((ElementImpl)nProcess, "Control");
                                 if(eControl != null)
                                 {
                                     nlChildren = eControl.getChildNodes();
                                     if(nlChildren != null)
                                     {
                                         for(int p = 0; p < nlChildren.getLength() ; p++)
                                         {
                                            Node nParam = nlChildren.item(p);
                                            // The Param node itself is returned so that callers
                                            // can both read and overwrite its text.
                                            if(nParam.getNodeName().equals("Param"))
                                            {
                                                String sName = ((ElementImpl)nParam).getAttribute("name");
                                                if(sName != null && sName.equals(paramName))
                                                {
                                                    return nParam;
                                                }
                                            }
                                         }
                                     }
                                 }
                            }
                        }
                    }
                 }
            }    
            return null;  
    }   
    
    private void createNewDocument()
    {
        DOMImplementationImpl dim = new DOMImplementationImpl();
        _document = dim.createDocument();
    }
}

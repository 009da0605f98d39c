/*
 * Holds a framework configuration as a private DOM copy and reads or edits the text of accepter
 * parameters under its processes. parse checks that the root's local name is framework,
 * deep-imports that element into a fresh document and keeps the imported copy in _root. build then
 * deep-imports _root into a document supplied by the caller. Both accessors find a process by id
 * through getProcessNode, then its accepter child, then a param by name. parse must run before
 * either accessor or build, because _root stays null until then.
 */
package com.pelvonia.asteria.config.framework;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.util.XmlUtility;
import com.pelvonia.ipex.dom.DOMImplementationImpl;
import com.pelvonia.ipex.dom.ElementImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FrameworkConfiguration extends Configuration
{
     
   /**
    * Local name the root element must have; parse rejects any other.
    */
   private static String ROOT_NAME = "framework";
   /**
    * Document owned by this object and replaced on every parse; it is the owner of the imported
    * tree that _root points into.
    */
   private Document _document = null;
   private ElementImpl _root = null;
   
    protected void build(Document doc)
    {
        // importNode with deep=true copies the whole subtree, so later edits made through the
        // setter do not reach a document that has already been built. doc is expected to have no
        // document element yet, because DOM allows only one.
        Node importNode = doc.importNode(_root,true);
        doc.appendChild(importNode);
    }
    
    protected boolean parse(Element root) throws ConfigurationParseException
    {
     	// This check runs before any field changes, so a rejected element leaves the previous
     	// _document and _root in place.
     	if(!root.getLocalName().equals(ROOT_NAME))
     		throw new ConfigurationParseException("Root element ["+root.getLocalName()+"] is invalid"); 

        createNewDocument();
     
        // The deep import gives this object its own tree, so edits through the setter never touch
        // the caller's document.
        Node importNode = _document.importNode(root,true);
        _document.appendChild(importNode);
        _root = (ElementImpl)importNode;
        
        return true;
    }
    
    /**
     * getProcessAccepterParamText
     * return the text of a specific process accepter param
     * @param id
     * @param name
     * @return
     */
    public String getProcessAccepterParamText(String id,String name)
    {
        Node n = getProcessNode(id);
        
        // Any miss along the path ends in null: an unknown id, no accepter child, or no param with
        // that name.
        if(n != null)
        {
            Element eControl = XmlUtility.getChildElement((ElementImpl)n, "accepter");
            if(eControl != null)
            {
                 NodeList nlChildren = eControl.getChildNodes();
                 if(nlChildren != null)
                 {
                     for(int p = 0; p < nlChildren.getLength() ; p++)
                     {
                        Node nParam = nlChildren.item(p);
                        // Only direct children of accepter are scanned. Text and comment nodes
                        // fail this name check, which is why the cast to ElementImpl after it
                        // holds. The first param whose name matches wins.
                        if(nParam.getNodeName().equals("param"))
                        {
                            String sName = ((ElementImpl)nParam).getAttribute("name");
                            if(sName != null && sName.equals(name))
                            {
                                return ((ElementImpl)nParam).getText();
                            }
                        }
                     }
                 }
            }
        }
        return null;
        
    }
    
    public String setProcessAccepterParamText(String id, String name, String text)
    {
        Node n = getProcessNode(id);
        
        if(n != null)
        {
            // The lookup follows the same path as the getter, so the same param is found for the
            // same id and name.
            Element eControl = XmlUtility.getChildElement((ElementImpl)n, "accepter");
            if(eControl != null)
            {
                 NodeList nlChildren = eControl.getChildNodes();
                 if(nlChildren != null)
                 {
                     for(int p = 0; p < nlChildren.getLength() ; p++)
                     {
                        Node nParam = nlChildren.item(p);
                        if(nParam.getNodeName().equals("param"))
                        {
                            String sName = ((ElementImpl)nParam).getAttribute("name");
                            if(sName != null && sName.equals(name))
                            {
                                // The old text is read before the write so it can be returned. If
                                // setText reports failure, null is returned, as it also is when no
                                // param matches.
                                String oldText = ((ElementImpl)nParam).getText();
                                if(((ElementImpl)nParam).setText(text))
                                    return oldText;
                                else
                                    return null;
                                
                            }
                        }
                     }
                 }
            }
        }
        return null;
    }
    
    /**
     * getProcessNode
     * returns the process node with the given id
     * @param id
     * @return
     */
    private Node getProcessNode(String id)
    {
        // getElementsByTagName searches all descendants in document order, so only the first
        // processes element is used, at whatever depth it sits.
        NodeList nl = _root.getElementsByTagName("processes");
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
                        // Only direct children of that processes element are checked, and the
                        // first process whose id attribute equals the argument is returned.
                        if(nProcess.getNodeName().equals("process"))
                        {
                            String sID = ((ElementImpl)nProcess).getAttribute("id");
                            if(sID != null && sID.equals(id))
                            {
                                return nProcess;
                            }
                        }
                    }
                 }
            }    
            return null;  
    }   
    
    private void createNewDocument()
    {
        // Each call yields a new empty document, so a repeated parse discards the tree from the
        // earlier one.
        DOMImplementationImpl dim = new DOMImplementationImpl();
        _document = dim.createDocument();
    }

}

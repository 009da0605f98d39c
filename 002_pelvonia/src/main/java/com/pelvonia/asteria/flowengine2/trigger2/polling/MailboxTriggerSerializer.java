/*
 * Converts mailbox polling actions (POP and IMAP) to and from XML child elements in the triggers
 * namespace. assignPollingActionTo writes each setting as a Property or Related element keyed by a
 * name attribute, leaving out some settings when they hold the value the reader assumes by
 * default. parsePollingAction reads those children back in any order, starting from the same
 * defaults, and builds a POP3Action or IMAP4Action from the type string. prepareImport adjusts an
 * element before import by adding an owner attribute to nested Related elements.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MailboxTriggerSerializer extends PollingTriggerSerializer
{
    /**
     * These name attribute values are shared by the writer and the reader, so renaming one stops
     * existing XML from being read back into that setting.
     */
    private static final String V_CONNECTION_NAME = "connectionName";
    private static final String V_MAIN_FLOW = "main";
    private static final String V_ATTACHMENT_FLOW = "attachment";
    private static final String V_EXCEPTION_FLOW = "exception";
    private static final String V_DELETE_CONDITION = "delCondition";
    private static final String V_DELETE_RV = "delRV";
    private static final String V_TRANSACTION = "transaction";
    private static final String V_HTMLMAIL = "htmlmail";

	/**
	 * Creates every new node from el's owner document so it can be appended to el. bExport is
	 * passed unchanged to assignTargetObjectTo for each related flow.
	 */
	protected void assignPollingActionTo(PollingAction action, Element el, boolean bExport)
	{
		MailboxAction ma = (MailboxAction)action;
        Document doc = el.getOwnerDocument();
        Element prop;
        
        // connection name
        prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
        prop.setAttribute("name", V_CONNECTION_NAME);
        DOMUtil.setChildText(prop, ma.getConnectionName());
        el.appendChild(prop);
        
        // set main flow
        Element elMainFlow = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Related");
        elMainFlow.setAttribute("name", V_MAIN_FLOW);
        assignTargetObjectTo(ma.getMainFlow(), elMainFlow, bExport);
        el.appendChild(elMainFlow);
        
        // set delete condition
        if( ma.getDeleteCondition() != MailboxAction.DELETE_NORMALEND )
        {
            prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
            prop.setAttribute("name", V_DELETE_CONDITION);
            DOMUtil.setChildText(prop, MailboxAction.deleteConditionToStr(ma.getDeleteCondition()));
            el.appendChild(prop);
        }
        if( ma.getReturnValueForDelete() != null )
        {
            prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
            prop.setAttribute("name", V_DELETE_RV);
            DOMUtil.setChildText(prop, ma.getReturnValueForDelete());
            el.appendChild(prop);
        }
        
        // Attachment and exception flows are optional; absent elements parse back as null.
        if( ma.getAttachmentFlow() != null )
        {
            //set attachment flow
            Element elAttachmentFlow = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Related");
            elAttachmentFlow.setAttribute("name", V_ATTACHMENT_FLOW);
            assignTargetObjectTo(ma.getAttachmentFlow(), elAttachmentFlow, bExport);
            el.appendChild(elAttachmentFlow);
        }
        if( ma.getExceptionFlow() != null )
        {
            //set exception flow
            Element elExceptionFlow = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Related");
            elExceptionFlow.setAttribute("name", V_EXCEPTION_FLOW);
            assignTargetObjectTo(ma.getExceptionFlow(), elExceptionFlow, bExport);
            el.appendChild(elExceptionFlow);
        }
        // Only false is written; the parser starts from true, so a missing property restores true.
        if( !ma.isTransaction() )           // default : true
        {
	        prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
	        prop.setAttribute("name", V_TRANSACTION);
	        DOMUtil.setChildText(prop, Boolean.toString(ma.isTransaction()));
	        el.appendChild(prop);
        }
        // HTML Mail process
        prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "Property");
        prop.setAttribute("name", V_HTMLMAIL);
        DOMUtil.setChildText(prop, Integer.toString(ma.getHtmlMail()));
        el.appendChild(prop);       
        
	}
	
	/**
	 * Walks only el's direct children; a repeated name simply overwrites the earlier value, and
	 * unknown names are ignored. Returns null when the connection name or main flow is missing, or
	 * when type is neither "pop" nor "imap".
	 */
	protected PollingAction parsePollingAction(String type, Element el)
	{
	    String connectionName = null;
	    TriggerObject mainFlow = null;
	    int deleteCondition = MailboxAction.DELETE_NORMALEND;
	    String deleteValue = null;
	    TriggerObject attachmentFlow = null;
	    TriggerObject exceptionFlow = null;
	    boolean bTransaction = true;        // default
	    int htmlmailType = MailboxAction.BODY_TEXT;      // default    
	    
	    
	    for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling())
	    {
	        if(isTarget(node, "Related"))
	        {
	            Element child = (Element)node;
	            String name = child.getAttribute("name");
	            if(name.equals(V_MAIN_FLOW))
	            {
	                mainFlow = parseTriggerObject(child);
				}
	            else if(name.equals(V_ATTACHMENT_FLOW))
	            {
	                attachmentFlow = parseTriggerObject(child);
				}
	            else if(name.equals(V_EXCEPTION_FLOW))
				{
	            	exceptionFlow = parseTriggerObject(child);
				}
			}
	        else if(isTarget(node, "Property"))
	        {
	        	Element child = (Element)node;
	        	String value = DOMUtil.getChildText(child);
	        	String name = child.getAttribute("name");
				if(name.equals(V_CONNECTION_NAME))
				{
				    connectionName = value;
				}
				else if(name.equals(V_DELETE_CONDITION))
				{
				    // A property with no text keeps the DELETE_NORMALEND default.
				    if( value != null )
				    {
				        deleteCondition = MailboxAction.strToDeleteCondition(value);
				    }
				}
				else if(name.equals(V_DELETE_RV))
				{
				    deleteValue = value;
				}
				else if(name.equals(V_TRANSACTION))
				{
				    // Boolean.valueOf yields true only for "true" ignoring case, so empty or other
				    // text, including null, gives false.
				    bTransaction = Boolean.valueOf(value).booleanValue();
				}
				else if(name.equals(V_HTMLMAIL))
				{
					// Text such as "2" gives 2; missing or non-numeric text throws inside parseInt
					// and the BODY_TEXT default is kept.
					try
					{
						htmlmailType = Integer.parseInt(value);
					}
					catch(Exception ignore)
					{
					}
				}
	        }
	    }
        // Both values are needed because the action constructors take them.
        if(connectionName == null || mainFlow == null)
            return null;
        MailboxAction ret = null;
        if( type.equals("pop") )
        {
            ret = new POP3Action(connectionName, mainFlow);
        }
        else if( type.equals("imap") )
        {
            ret = new IMAP4Action(connectionName, mainFlow);
        }
        else
        {
            return null;    // error
        }
	    // Optional settings are applied after construction, using parsed values or the defaults
	    // set above.
	    ret.setDeleteCondition(deleteCondition);
	    ret.setReturnValueForDelete(deleteValue);
	    ret.setAttachmentFlow(attachmentFlow);
	    ret.setExceptionFlow(exceptionFlow);
	    ret.setTransaction(bTransaction);
	    ret.setHtmlMail(htmlmailType);
	    return ret;
	}
	
    /**
     * Runs the superclass preparation first, then looks only at the first Related child of el in
     * the triggers namespace.
     */
    public void prepareImport(Element el, String username)
    {
        super.prepareImport(el, username);
        
        Element elRelated = DOMUtil.getChildNS(el, "http://www.pelvonia.com/asteria/flowengine/triggers", "Related");
        if( elRelated == null )
        {
            return;
        }
        // Each Related element directly inside that child gets the importing user as its owner
        // attribute; other node types are skipped.
        for(Node node = elRelated.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if( DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/triggers", "Related") )
                ((Element)node).setAttribute("owner", username);
        }
    }   
}

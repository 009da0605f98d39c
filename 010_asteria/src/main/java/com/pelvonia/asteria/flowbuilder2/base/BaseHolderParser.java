/*
 * Reads a holder element from a DOM tree into a BaseHolder, with subclasses supplying the concrete
 * holder type and the object and link parsers. parse creates the holder and marks it as loading,
 * reads its frame geometry, and sends each child element to object, property, link, description or
 * other-element handling. It then lets every object finish loading before the holder's loading
 * flag is cleared in a finally block. A duplicate name or a failed child parse is reported through
 * processError, and that element is skipped while parsing goes on.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.constants.BaseConstants;
import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionParser;

import java.awt.Rectangle;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BaseHolderParser extends ParserBase implements BaseConstants, BuilderConstants
{

	/**
	 * Passed to each object's fireLoaded in postProcess.
	 */
	private Object _ownerObject;
    private DescriptionParser _descParser = null;


	public BaseHolderParser(String targetNamespace, Object ownerObject)
	{
	    super(targetNamespace);
	    _ownerObject = ownerObject;
	}


	protected Object getOwnerObject()
	{
	    return _ownerObject;
	}


	protected abstract BaseHolder createBaseHolder(String id, String name) throws ParseException;


	protected abstract String getObjectElementName();


	protected abstract LinkParser getLinkParser(BaseHolder holder);


	protected abstract BaseObjectParser getBaseObjectParser(BaseHolder holder);



    /**
     * Created when the first description is read, then reused.
     */
    private DescriptionParser getDescriptionParser()
    {
    	if(_descParser == null)
    		_descParser = new DescriptionParser("http://www.pelvonia.com/asteria/flowbuilder");
    	return _descParser;
    }


    /**
     * Runs only after all children have been read, so each object's fireLoaded sees the complete
     * holder, links included.
     */
    protected void postProcess(BaseHolder holder)
    {
        for(Iterator it = holder.objects(); it.hasNext(); ){
            BaseObject obj = (BaseObject)it.next();
            obj.fireLoaded(_ownerObject, holder);
            obj.endLoading();
        }
    }


	/**
	 * Under DOM getAttribute, a missing name or id arrives as an empty string.
	 */
	public BaseHolder parse(Element el) throws ParseException
	{
		String name = el.getAttribute("name");
		String id   = el.getAttribute("id");
		
		BaseHolder holder = createBaseHolder(id, name);
		holder.beginLoading();
		try {
			holder.setFrameInfo(parseFrameInfo(el));
			processChildElements(el, holder);
			postProcess(holder);
			
		}
		finally {
		    holder.endLoading();
		}


		return holder;
	}


	/**
	 * The checks run in the order written, and both property branches go to processProperty. Nodes
	 * that match none of the named checks and are not elements are ignored.
	 */
	protected void processChildElements(Element el, BaseHolder holder)
			throws ParseException
	{
        Node node = el.getFirstChild();
        String objectName = getObjectElementName();
        for(; node != null; node = node.getNextSibling()) {

            if(isTarget(node, objectName)){
            	processObject((Element)node, holder);
            }
	        else if(isBuilderTarget(node, "Property")){
	            processProperty((Element)node, holder);
	        }
	        else if(isTarget(node, "Property")){
	            processProperty((Element)node, holder);
	        }
	        else if(isTarget(node, "Link")){
	            processLink((Element)node, holder);
	        }
	        else if(isBuilderTarget(node, "Description")){
	        	processDescription((Element)node, holder);
	        }
	        else if(node.getNodeType() == Node.ELEMENT_NODE){
	            processOtherElement((Element)node, holder);
	        }
	    }
	}


	/**
	 * A duplicate name is rejected before any parsing, and a null result from the object parser
	 * adds nothing.
	 */
	private void processObject(Element el, BaseHolder holder)
	{
		String name = el.getAttribute("name");
        if(holder.existsObject(name)) {
            processError(2005, name);
            return;
        }

		try {
			BaseObjectParser parser = getBaseObjectParser(holder);
			BaseObject obj = parser.parse(el);
			if(obj != null)
				holder.addObject(obj);
		}
		catch(ParseException e) {
			processError(2007, UI.LABEL_OBJECT, name);
		}
	}


	/**
	 * Same flow as processObject but for links; a failure inside the link parser is reported, not
	 * rethrown.
	 */
	private void processLink(Element el, BaseHolder holder) throws ParseException
	{
		String name = el.getAttribute("name");
        if(holder.existsLink(name)) {
        	processError(2005, name);
            return;
        }

		try {
			LinkParser parser = getLinkParser(holder);
			Link link = parser.parse(el);
			if(link != null)
				holder.addLink(link);
		}
		catch(ParseException e) {
			processError(2007, UI.LABEL_LINK, name);
		}
	}


	/**
	 * Returns null when any of x, y, width or height cannot be parsed as an integer, leaving the
	 * holder without frame info.
	 */
	protected FrameInfo parseFrameInfo(Element el) throws ParseException
	{
		String strState = getBuilderAttribute(el, "frameState");
		String strX = getBuilderAttribute(el, "x");
		String strY = getBuilderAttribute(el, "y");
		String strWidth = getBuilderAttribute(el, "width");
		String strHeight = getBuilderAttribute(el, "height");

		// Unknown frame state falls back to state 2
		int state = FrameInfo.strToState(strState);
		if(state == 0) state = 2;
		try {
			int x = Integer.parseInt(strX);
			int y = Integer.parseInt(strY);
			int w = Integer.parseInt(strWidth);
			int h = Integer.parseInt(strHeight);
			return new FrameInfo(new Rectangle(x, y, w, h), state);
		}
		catch(NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A description whose visible attribute is exactly "false" becomes the holder's single hidden
	 * description, replacing any earlier one. Any other value, including none, adds it to the
	 * list, and a description without a layer gets the object parser's default layer.
	 */
	private void processDescription(Element el, BaseHolder holder)
	{
	    Description desc = getDescriptionParser().parse(el);
	    String v = el.getAttribute("visible");
	    if(v.length() > 0 && v.equals(Boolean.FALSE.toString())){
	    	holder.setDescription(desc);
	    }
	    else{
	    	if(desc.getLayer() == null)
	    		desc.setLayer(getBaseObjectParser(holder).getDefaultLayer());
	    	holder.addDescription(desc);
	    }
	}

	protected void processOtherElement(Element el, BaseHolder holder)
			throws ParseException
	{
	}


}

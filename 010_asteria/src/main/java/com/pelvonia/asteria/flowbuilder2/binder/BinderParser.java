/*
 * Reads a binder's XML root element into a Binder. processRoot sets the created and modified times
 * and the id sequence from root attributes. It then walks the child elements, sending properties
 * to processProperty and the description to a DescriptionParser. Every other element goes to
 * processOtherElement, which does nothing here so that subclasses can override it.
 */
package com.pelvonia.asteria.flowbuilder2.binder;

import com.pelvonia.asteria.flowbuilder2.constants.BuilderConstants;
import com.pelvonia.asteria.flowbuilder2.parser.ParserBase;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.DateUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.description.DescriptionParser;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BinderParser extends ParserBase implements BuilderConstants
{
    public BinderParser(String nsuri)
    {
        super(nsuri);
    }

    protected void processRoot(Element root, Binder ret)
    {
        String s = null;
        try
        {
            // A date that fails to parse is reported as error 2007 with the field label and the
            // raw value. The field keeps its previous value and parsing continues.
            s = getBuilderAttribute(root, "created");
            ret.setCreatedTime(DateUtil.parse(s).getTime());
        }
        catch (ParseException e)
        {
            processError(2007, UI.LABEL_CREATED_TIME, s);
        }
        try
        {
            s = getBuilderAttribute(root, "modified");
            ret.setLastModified(DateUtil.parse(s).getTime());
        }
        catch (ParseException e)
        {
            processError(2007, UI.LABEL_LAST_MODIFIED, s);
        }
        try
        {
            // An idSeq that is null or not an int falls back to the current child count, because
            // Integer.parseInt throws NumberFormatException for null as well.
            s = getBuilderAttribute(root, "idSeq");
            ret.setIdSeq(Integer.parseInt(s));
        }
        catch (NumberFormatException e)
        {
            ret.setIdSeq(ret.getChildCount());
        }

        // Property elements in either the target or the builder namespace go to processProperty.
        // Non-element nodes, such as whitespace text, are skipped.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (isTarget(node, "Property"))
                processProperty((Element) node, ret);
            else if (isBuilderTarget(node, "Property"))
                processProperty((Element) node, ret);
            else if (isBuilderTarget(node, "Description"))
                processDescription((Element) node, ret);
            else if (node.getNodeType() == Node.ELEMENT_NODE)
                processOtherElement((Element) node, ret);
        }
    }

    private void processDescription(Element el, Binder ret)
    {
        DescriptionParser parser = new DescriptionParser("http://www.pelvonia.com/asteria/flowbuilder");
        Description desc = parser.parse(el);
        ret.setDescription(desc);
    }

    protected void processOtherElement(Element el, Binder ret) {}
}

/*
 * Turns a Property definition element into a Property model. It reads the displayName, visible and
 * required attributes, then either nested child properties for type "group", or a default value
 * and, for type "choice", the selectable items. Group children are built by recursive getProperty
 * calls, so nesting follows the document.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition.parse;

import com.pelvonia.asteria.mc.webapi.connection.definition.DefinitionConstants;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.ChoiceItem;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Property;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultPropertyFactory implements DefinitionConstants, PropertyFactory {

    @Override
    public Property getProperty(Element el) {
        String type = el.getAttribute(A_TYPE);
        String name = el.getAttribute(A_NAME);
        Property prop = new Property(name, type);
        return assignToProperty(el, prop);
    }

    public Property assignToProperty(Element el, Property prop) {
        String s = el.getAttribute(A_DISPLAY_NAME);
        if (s.length() != 0) {
            prop.setDisplayName(s);
        }
        // A missing visible attribute means true and a missing required attribute means false; a
        // present value is true only for a case-insensitive "true".
        s = el.getAttribute(A_VISIBLE);
        boolean b = true;
        if (s.length() != 0) {
            b = Boolean.valueOf(s);
        }
        prop.setVisible(b);
        s = el.getAttribute(A_REQUIRED);
        b = false;
        if (s.length() != 0) {
            b = Boolean.valueOf(s);
        }
        prop.setRequired(b);

        // If child property of group type property
        if (prop.getType().equals("group")) {
            // Groups return inside this block, so they never get a default value or choice items.
            for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (isTarget(node, E_PROPERTY)) {
                    Property child = getProperty((Element)node);
                    prop.addProperty(child);
                }
            }
            return prop;
        }

        String defaultValue = getDefaultValue(el);
        if (defaultValue != null) {
            prop.setDefaultValue(defaultValue);
        }

        //  If choice type property
        if (prop.getType().equals("choice")) {
            // The Include children of the first ChoiceItem element become the items. An item
            // marked default overrides the default value read above, and when several are marked,
            // the last one wins.
            Element ci = getChoiceItemElement(el);
            for (Node node = ci.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (isTarget(node, E_INCLUDE)) {
                    ChoiceItem ChoiceItem = getChoiceItem((Element)node);
                    prop.addChoiceItem(ChoiceItem);
                    if (ChoiceItem.isDefaultSelected()) {
                        prop.setDefaultValue(ChoiceItem.getName());
                    }
                }
            }
        }
        return prop;
    }

    protected static boolean isTarget(Node node, String name) {
        return node.getNodeType() == Node.ELEMENT_NODE
                && DOMUtil.isQName(node, DEFINITION_NSURI, name);
    }

    /**
     * Yields text only for a leaf element: the first text or CDATA node, untrimmed. If a Value
     * child exists, that child's own default is returned, found recursively, wherever it sits; any
     * other child element makes the result null. Examples: <Property>10</Property> gives "10",
     * <Property><Value>10</Value></Property> gives "10", and a Property whose only child is a
     * ChoiceItem gives null.
     */
    private String getDefaultValue(Element el) {
        String def = null;
        boolean bHasElem = false;

        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                bHasElem = true;
                if (isTarget(node, E_VALUE)) {
                    return getDefaultValue((Element)node);
                }
            } else if (def == null && (node.getNodeType() == Node.TEXT_NODE
                    || node.getNodeType() == Node.CDATA_SECTION_NODE)) {
                def = node.getNodeValue();
            }
        }
        return bHasElem ? null : def;

    }

    private Element getChoiceItemElement(Element el) {
        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, E_CHOICE_ITEM)) {
                return (Element)node;
            }
        }
        return null;

    }

    /**
     * The default attribute marks the item as preselected; when it is absent the item is not
     * preselected.
     */
    private ChoiceItem getChoiceItem(Element el) {
        ChoiceItem ChoiceItem = new ChoiceItem(el.getAttribute(A_NAME));
        String s = el.getAttribute(A_DISPLAY_NAME);
        if (s.length() != 0) {
            ChoiceItem.setDisplayName(s);
        }
        s = el.getAttribute(A_DEFAULT);
        boolean b = false;
        if (s.length() != 0) {
            b = Boolean.valueOf(s);
        }
        ChoiceItem.setDefaultSelected(b);
        return ChoiceItem;
    }

}

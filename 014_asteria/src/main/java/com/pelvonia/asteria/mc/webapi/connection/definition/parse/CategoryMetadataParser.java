/*
 * Builds a Category model from one Category element: the name and an optional displayName from
 * attributes, then each namespaced Property child turned into a Property by the shared
 * PropertyFactory, in document order.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition.parse;

import com.pelvonia.asteria.mc.webapi.connection.definition.DefinitionConstants;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Category;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Property;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CategoryMetadataParser extends ParserBase implements DefinitionConstants {

    private static final String A_KEY = "key";
    private static final String A_VALUE = "value";

    private PropertyFactory _propFactory;

    public CategoryMetadataParser(PropertyFactory propertyFactory) {
        super(DEFINITION_NSURI);
        _propFactory = propertyFactory;
    }

    public Category parse(Element el) {
        Category category = new Category(el.getAttribute("name"));
        // Checks for the attribute node because getAttribute returns an empty string when absent;
        // this way an explicitly empty displayName is still set.
        if (el.getAttributeNode("displayName") != null) {
            category.setDisplayName(el.getAttribute("displayName"));
        }

        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, E_PROPERTY)) {
                processPropertyElement((Element)node, category);
            }
        }

        // key and value become empty strings when the attributes are absent.
        category.setKey(el.getAttribute(A_KEY));
        category.setValue(el.getAttribute(A_VALUE));

        return category;
    }


    private void processPropertyElement(Element el, Category category) {
        Property prop = _propFactory.getProperty(el);
        // A null result from the factory is skipped.
        if (prop != null) {
            category.addProperty(prop);
        }
    }

}

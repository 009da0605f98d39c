/*
 * Reads the root connection definition element into a ConnectionMetadata: the name, entry, test,
 * requiredLicense, needsConvertTimeout and displayName attributes, then its direct children.
 * Property children go to the PropertyFactory, Category children to a new CategoryMetadataParser
 * sharing that factory, and PropertyListener children to a PropertyListenerMetadataParser. Other
 * nodes, including text and elements outside the definition namespace, are skipped. The process
 * methods are protected so a subclass can change how each kind is handled.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition.parse;

import com.pelvonia.asteria.mc.webapi.connection.definition.DefinitionConstants;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Category;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.ConnectionMetadata;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Property;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.PropertyListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConnectionMetadataParser extends ParserBase implements DefinitionConstants {

    private PropertyFactory _propFactory;

    public ConnectionMetadataParser(PropertyFactory factory) {
        super(DEFINITION_NSURI);
        _propFactory = factory;
    }

    public PropertyFactory getPropertyFactory() {
        return _propFactory;
    }

    public ConnectionMetadata parse(Element el) {
        ConnectionMetadata meta = new ConnectionMetadata();

        String name = el.getAttribute(A_NAME);
        meta.setName(name);
        
        meta.setEntry(el.getAttribute(A_ENTRY));
        
        // testEnabled is only set when the attribute is present; Boolean.valueOf maps any value
        // other than a case-insensitive "true" to false.
        if (el.getAttributeNode(A_TEST) != null) {
            meta.setTestEnabled(Boolean.valueOf(el.getAttribute(A_TEST)));
        }

        if (el.getAttribute(A_REQUIRED_LICENSE) != null) {
            meta.setRequiredLicense(el.getAttribute(A_REQUIRED_LICENSE));
        }

        if (el.getAttribute(A_NEEDS_CONVERT_TIMEOUT) != null) {
            meta.setNeedsConvertTimeout(Boolean.valueOf(el.getAttribute(A_NEEDS_CONVERT_TIMEOUT)));
        }

        String displayName = el.getAttribute(A_DISPLAY_NAME);
        // An empty or absent displayName is not set, unlike in CategoryMetadataParser, which sets
        // an explicitly empty one.
        if (displayName.length() > 0) {
            meta.setDisplayName(displayName);
        }

        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, E_PROPERTY)) {
                processPropertyElement(meta, (Element)node);
            }
            else if (isTarget(node, E_CATEGORY)) {
                processCategoryElement(meta, (Element)node);
            }
            else if (isTarget(node, E_PROPERTY_LISTENER)) {
                processPropertyListener(meta, (Element)node);
            }
        }

        return meta;
    }



    protected void processPropertyElement(ConnectionMetadata meta, Element el) {
        Property prop = _propFactory.getProperty(el);
        meta.addProperty(prop);
    }

    protected void processCategoryElement(ConnectionMetadata meta, Element el) {
        // A new parser per Category element; it holds only the namespace and the shared factory.
        CategoryMetadataParser categoryMetadataParser = new CategoryMetadataParser(_propFactory);
        Category category = categoryMetadataParser.parse(el);
        meta.addCategories(category);
    }

    protected void processPropertyListener(ConnectionMetadata meta, Element el) {
        PropertyListenerMetadataParser propertyListenerMetadataParser = new PropertyListenerMetadataParser();
        PropertyListener propertyListener = propertyListenerMetadataParser.parse(el);
        meta.addPropertyListener(propertyListener);
    }

}

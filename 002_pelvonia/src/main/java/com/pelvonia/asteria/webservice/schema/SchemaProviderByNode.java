/*
 * Resolves schema names against a schema element found by walking up from a DOM node. It creates
 * wrappers on demand and caches them in one map. Built-in types are cached under their bare QName.
 * Named declarations are cached under a Key that pairs the QName with the declaration kind, so a
 * type and an element with the same name do not collide.
 */
package com.pelvonia.asteria.webservice.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaProviderByNode implements SchemaProvider {
    private Node _node;
    private Element _schemaEl = null;

    /**
     * Holds both QName keys for base types and Key keys for declarations. The key classes differ,
     * so the two kinds of entry never match each other.
     */
    private Map _map = new HashMap();

    /**
     * Composite cache key. The hash is the sum of both parts' hashes, and equality requires both
     * parts to match.
     */
    private static class Key {
        private QName qname;
        private String localName;

        public Key(QName qname, String localName) {
            this.qname = qname;
            this.localName = localName;
        }

        public int hashCode() {
            return qname.hashCode() + localName.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj instanceof Key) {
                Key key = (Key) obj;
                return key.qname.equals(qname) && key.localName.equals(localName);
            }
            return false;
        }
    }
    
    /**
     * Starts at the given node itself and climbs to the nearest ancestor that is a schema element
     * in an XSD namespace. If none exists, _schemaEl stays null and every named lookup returns
     * null.
     */
    public SchemaProviderByNode(Node node) {
        _node = node;
        for (Node n = node; n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && XSConstants.isSchemaXSD(n.getNamespaceURI())
                    && n.getLocalName().equals("schema")) {
                _schemaEl = (Element) n;
                break;
            }
        }
    }

    public Node getNode() {
        return _node;
    }

    public String getSchemaNamespaceURI() {
        // Without a schema element, the standard 2001 XSD namespace is assumed.
        if (_schemaEl == null) {
            return "http://www.w3.org/2001/XMLSchema";
        }
        return _schemaEl.getNamespaceURI();
    }

    public String getWSDLNamespaceURI() {
        return "http://schemas.xmlsoap.org/wsdl/";
    }

    public QName getQName(String qname) {
        return XSConstants.getQName(_node, qname);
    }

    /**
     * Searches only the top-level children of the schema element for a declaration of the given
     * kind whose name attribute equals the local part. The lookup is skipped unless the QName's
     * namespace equals the schema's targetNamespace, so names from other namespaces resolve to
     * null.
     */
    private Element getNamedElement(QName qname, String localName) {
        if (_schemaEl == null) {
            return null;
        }
        String tns = _schemaEl.getAttribute("targetNamespace");
        if (! tns.equals(qname.getNamespaceURI())) {
            return null;
        }
        for (Node node = _schemaEl.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && XSConstants.isSchemaNode(node)
                    && node.getLocalName().equals(localName)) {
                Element el = (Element) node;
                String name = el.getAttribute("name");
                if (name.equals(qname.getLocalPart())) {
                    return el;
                }
            }
        }

        return null;
    }

    public boolean isBaseType(QName qname) {
        return XSConstants.isSchemaXSD(qname.getNamespaceURI());
    }

    /**
     * Base types are created once per QName and reused. Any other QName goes through
     * getDefinedType, which tries complexType first and then simpleType.
     */
    public XSType getType(QName qname) {
        if (isBaseType(qname)) {
            BaseType type = (BaseType) _map.get(qname);
            if (type == null) {
                type = new BaseType(qname);
                _map.put(qname, type);
            }
            return type;
        }
        return getDefinedType(qname);
    }

    /**
     * Returns the cached wrapper if one exists. Otherwise it finds the DOM declaration, builds the
     * wrapper that matches the kind, and caches it. Lookups that find nothing are not cached, so
     * they repeat the scan each time.
     */
    private SchemaWrapper getNamedItem(QName qname, String name) {
        if (qname == null || name == null) {
            return null;
        }

        Key key = new Key(qname, name);
        Object object = _map.get(key);
        if (object instanceof SchemaWrapper) {
            return (SchemaWrapper) object;
        }
        SchemaWrapper ret = null;
        Element el = getNamedElement(qname, name);
        if (el == null) {
            return null;
        }
        if (name.equals("element")) {
            ret = new XSElement(el, this);
        } else if (name.equals("simpleType")) {
            ret = new XSSimpleType(el, this);
        } else if (name.equals("complexType")) {
            ret = createComplexType(el);
        } else if (name.equals("group")) {
            ret = new XSGroup(el, this);
        } else if (name.equals("attributeGroup")) {
            ret = new XSAttributeGroup(el, this);
        } else if (name.equals("attribute")) {
            ret = new XSAttribute(el, this);
        }
        if (ret == null) {
            System.out.println("Unsupported: "+ el.getNodeName());
        } else {
             _map.put(key, ret);
        }
        return ret;
    }
    
    /**
     * Subclasses override this to build specialised complex types, such as SOAP arrays.
     */
    protected XSComplexType createComplexType(Element el) {  
        return new XSComplexType(el, this);
    }

    public XSAttribute getAttribute(QName qname) {
        return (XSAttribute) getNamedItem(qname, "attribute");
    }

    public XSAttributeGroup getAttributeGroup(QName qname) {
        return (XSAttributeGroup) getNamedItem(qname, "attributeGroup");
    }

    public XSElement getElement(QName qname) {
        return (XSElement) getNamedItem(qname, "element");
    }

    public XSGroup getGroup(QName qname) {
        return (XSGroup) getNamedItem(qname, "group");
    }

    public XSSimpleType getSimpleType(QName qname) {
        return (XSSimpleType) getNamedItem(qname, "simpleType");
    }

    public XSComplexType getComplexType(QName qname) {
        return (XSComplexType) getNamedItem(qname, "complexType");
    }

    public XSType getDefinedType(QName qname) {
        XSType ret = getComplexType(qname);
        return ret != null ? ret : getSimpleType(qname);
    }

    /**
     * Scans every top-level complexType and resolves each through getComplexType, so this call
     * also fills the cache. The result is null when there is no schema element, and an empty list
     * when nothing derives from qname.
     */
    public List getDerivedTypes(QName qname) {
        if (_schemaEl == null) {
            return null;
        }
        String tns = _schemaEl.getAttribute("targetNamespace");
        List ret = new ArrayList();
        for (Node node = _schemaEl.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && XSConstants.isSchemaNode(node)
                    && node.getLocalName().equals("complexType")) {
                Element el = (Element) node;
                String name = el.getAttribute("name");
                // A top-level complexType without a name attribute gets an empty local part here,
                // and getNamedElement then looks for a declaration with an empty name.
                XSComplexType ct = getComplexType(new QName(tns, name));
                if (ct != null &&  qname.equals(ct.getBaseType())) {
                    ret.add(ct);
                }
            }
        }
        return ret;
    }

}

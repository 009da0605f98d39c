/*
 * Resolves schema names through an Axis symbol table built from a WSDL definition. Prefixes are
 * resolved via the definition's namespace bindings. Wrappers are created lazily, the first time
 * they are requested, and then cached per declaration kind. simpleType and complexType share one
 * cache map, which also holds base types, so a name cached as one kind is seen by lookups of the
 * other. The instanceof checks in the typed getters sort this out.
 */
package com.pelvonia.asteria.webservice.schema;

import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaProviderBySymbolTable implements SchemaProvider {
    private Definition _definition;
    private SymbolTable _symbols;

    /**
     * One map per declaration kind, each keyed by QName.
     */
    private Cache _cache = new Cache();

    private static class Cache {
        private Map _map = new HashMap();

        /**
         * simpleType and complexType are bound to the same map instance. Because of this, types(),
         * getType and putType cover simple types and base types as well as complex types.
         */
        public Cache() {
            Map typeMap = new HashMap();
            _map.put("simpleType", typeMap);
            _map.put("complexType", typeMap);
        }

        /**
         * Creates the map for a kind the first time a value of that kind is stored.
         */
        public void put(QName name, String defName, SchemaWrapper wrapper) {
            Map typeMap = (Map) _map.get(defName);
            if (typeMap == null) {
                typeMap = new HashMap();
                _map.put(defName, typeMap);
            }
            typeMap.put(name, wrapper);
        }

        /**
         * An unknown kind yields null instead of an exception.
         */
        public Object get(QName name, String defName) {
            Map typeMap = (Map) _map.get(defName);
            if (typeMap == null) {
                return null;
            }
            return typeMap.get(name);
        }

        public Object getType(QName name) {
            Map typeMap = (Map) _map.get("complexType");
            return typeMap.get(name);
        }

        public void putType(QName name, Object type) {
            Map typeMap = (Map) _map.get("complexType");
            typeMap.put(name, type);
        }

        public Iterator types() {
            Map typeMap = (Map) _map.get("complexType");
            return typeMap.values().iterator();
        }

    }
    
    private boolean _bCheckAll = false;

    public SchemaProviderBySymbolTable(Definition def, SymbolTable symbols) {
        _definition = def;
        _symbols = symbols;
    }

    public String getSchemaNamespaceURI() {
        return "http://www.w3.org/2001/XMLSchema";
    }

    public String getWSDLNamespaceURI() {
        return "http://schemas.xmlsoap.org/wsdl/";
    }

    /**
     * With a prefix, "tns:Foo" resolves tns through the definition's namespace bindings to give
     * the QName namespace. Without a colon, "Foo" becomes a QName with no namespace URI.
     */
    public QName getQName(String qname) {
        int idx = qname.indexOf(':');
        String prefix = "";
        String name = qname;
        if (idx != -1) {
            prefix = qname.substring(0, idx);
            name = qname.substring(idx + 1);
            return new QName(_definition.getNamespace(prefix), name);
        }
        return new QName(qname);
    }

    public boolean isBaseType(QName qname) {
        return XSConstants.isSchemaXSD(qname.getNamespaceURI());
    }

    /**
     * Base types are created once and stored in the shared type map.
     */
    public XSType getType(QName qname) {
        if (isBaseType(qname)) {
            BaseType type = (BaseType) _cache.getType(qname);
            if (type == null) {
                type = new BaseType(qname);
                _cache.putType(qname, type);
            }
            return type;
        }
        return getDefinedType(qname);
    }

    public XSType getDefinedType(QName qname) {
        XSType ret = getComplexType(qname);
        return ret != null ? ret : getSimpleType(qname);
    }

    /**
     * Because of the shared type map, a cached entry may be of another kind. The instanceof check
     * turns a mismatch into null.
     */
    public XSAttribute getAttribute(QName qname) {
        SchemaWrapper ret = getNamedItem(qname, "attribute");
        return ret instanceof XSAttribute ? (XSAttribute) ret : null;
    }

    public XSAttributeGroup getAttributeGroup(QName qname) {
        SchemaWrapper ret = getNamedItem(qname, "attributeGroup");
        return ret instanceof XSAttributeGroup ? (XSAttributeGroup) ret : null;
    }

    public XSElement getElement(QName qname) {
        SchemaWrapper ret = getNamedItem(qname, "element");
        return ret instanceof XSElement ? (XSElement) ret : null;
    }

    public XSGroup getGroup(QName qname) {
        SchemaWrapper ret = getNamedItem(qname, "group");
        return ret instanceof XSGroup ? (XSGroup) ret : null;
    }

    public XSSimpleType getSimpleType(QName qname) {
        SchemaWrapper ret = getNamedItem(qname, "simpleType");
        return ret instanceof XSSimpleType ? (XSSimpleType) ret : null;
    }

    public XSComplexType getComplexType(QName qname) {
        SchemaWrapper ret = getNamedItem(qname, "complexType");
        return ret instanceof XSComplexType ? (XSComplexType) ret : null;
    }

    /**
     * Both kinds of type are looked up through the symbol table's type entries, and every other
     * kind through its element entries. The wrapper class is chosen from the DOM node's local
     * name, not from defName. A lookup for a simpleType that is actually a complexType node
     * therefore caches a complex type wrapper, which getSimpleType then rejects.
     */
    private SchemaWrapper getNamedItem(QName qname, String defName) {
        if (qname == null) {
            return null;
        }

        Object object = _cache.get(qname, defName);
        // A cached BaseType is not a SchemaWrapper, so this check falls through to a fresh
        // symbol-table lookup.
        if (object instanceof SchemaWrapper) {
            return (SchemaWrapper) object;
        }

        SchemaWrapper ret = null;
        Element el = null;
        if (defName.equals("simpleType") || defName.equals("complexType")) {
            TypeEntry type = _symbols.getType(qname);
            if (type != null) {
                el = (Element) type.getNode();
            }
        } else {
            org.apache.axis.wsdl.symbolTable.Element elRef = _symbols.getElement(qname);
            if (elRef != null) {
                el = (Element) elRef.getNode();
            }
        }
        if (el == null) {
            return null;
        }
        String name = el.getLocalName();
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
            _cache.put(qname, defName, ret);
        }
        return ret;
    }

    /**
     * Returns a SOAPArrayType only when the complexType restricts SOAP-ENC Array through
     * complexContent. Every other shape, including a missing complexContent, restriction or base
     * attribute, becomes a plain complex type.
     */
    private XSComplexType createComplexType(Element el) {
        // <with complexContent>
        // <complexType name="SOAPBeanArray">
        //   <complexContent>
        //     <restriction base="SOAP-ENC:Array">
        //       <attribute ref="SOAP-ENC:arrayType" wsdl:arrayType="xsd:string[]"/>
        //     </restriction>
        //   </complexContent>
        // </complexType>
        String nsuri = getSchemaNamespaceURI();
        Node temp = DOMUtil.getChildNS(el, nsuri, "complexContent");        
        if (temp == null) {
            return new XSComplexType(el, this);
        }
        temp = DOMUtil.getChildNS(temp, nsuri, "restriction");
        if (temp == null) {
            return new XSComplexType(el, this);
        }
        temp = ((Element) temp).getAttributeNode("base");
        if (temp == null) {
            return new XSComplexType(el, this);
        }
        // The base prefix is resolved through the bindings in scope at the schema element,
        // falling back to the WSDL definition's bindings.
        String base = temp.getNodeValue();
        int idx = base.indexOf(':');
        // With no prefix, or an unbound prefix, ns is null, and the whole string is resolved by
        // getQName.
        String ns = idx != -1 ? el.lookupNamespaceURI(base.substring(0, idx)) : null;
        QName qname = ns != null ? new QName(ns, base.substring(idx + 1)) : getQName(base);
        if (Constants.isSOAP_ENC(qname.getNamespaceURI())
                && qname.getLocalPart().equals("Array")) {
            return new SOAPArrayType(el, this);
        }
        return new XSComplexType(el, this);
    }

    /**
     * The first call walks every defined type in the symbol table and resolves each as a complex
     * type, which fills the cache. It then sets _bCheckAll, and later calls scan only the cached
     * type map. For example, asking for types derived from A triggers the full scan once. Asking
     * for B afterwards reads the cached entries only.
     */
    public List getDerivedTypes(QName qname) {
        List ret = new ArrayList();

        if (_bCheckAll) {
            for (Iterator it = _cache.types(); it.hasNext();) {
                Object o = it.next();
                // The shared map also holds simple and base types, which this check skips.
                if (o instanceof XSComplexType) {
                    XSComplexType ct = (XSComplexType) o;
                    if (ct != null &&  qname.equals(ct.getBaseType())) {
                        ret.add(ct);
                    }
                }
            }
        } else {
            for (Iterator it = _symbols.getHashMap().values().iterator(); it.hasNext();) {
                Vector v = (Vector) it.next();
                for (int i = 0; i < v.size(); i++) {
                    Object o = v.get(i);
                    if (o instanceof org.apache.axis.wsdl.symbolTable.DefinedType) {
                        org.apache.axis.wsdl.symbolTable.DefinedType type =
                                (org.apache.axis.wsdl.symbolTable.DefinedType) o;
                        // A defined type that is really a simpleType yields a wrapper that is not
                        // a complex type, so getComplexType returns null and the entry is passed
                        // over.
                        XSComplexType ct = getComplexType(type.getQName());
                        if (ct != null &&  qname.equals(ct.getBaseType())) {
                            ret.add(ct);
                        }
                    }
                }
            }
            _bCheckAll = true;
        }

        return ret;
    }

}

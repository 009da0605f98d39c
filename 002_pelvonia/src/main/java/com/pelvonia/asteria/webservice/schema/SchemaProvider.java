/*
 * Resolves schema names to wrapper objects for elements, types, attributes and groups. It also
 * supplies the namespace URIs and the prefix resolution those wrappers need.
 */
package com.pelvonia.asteria.webservice.schema;

import java.util.List;

import javax.xml.namespace.QName;

public interface SchemaProvider {

    public String getSchemaNamespaceURI();

    public String getWSDLNamespaceURI();

    /**
     * Turns a possibly prefixed name string into a QName, using the implementation's namespace
     * bindings.
     */
    public QName getQName(String qname);

    public boolean isBaseType(QName qname);

    // Returns XSSimpleType/BaseType
    // or XSComplexType
    public XSType getType(QName qname);

    /**
     * Looks up a type declared in the schema, as opposed to a built-in one.
     */
    public XSType getDefinedType(QName qname);

    // Return null if not found
    public XSAttribute getAttribute(QName qname);

    public XSAttributeGroup getAttributeGroup(QName qname);

    public XSElement getElement(QName qname);
    
    public XSGroup getGroup(QName qname);

    public XSSimpleType getSimpleType(QName qname);

    public XSComplexType getComplexType(QName qname);

    /**
     * Lists complex types whose base type equals the given QName.
     */
    public List getDerivedTypes(QName qname);

}

/*
 * Names a schema-defined type from its name attribute and the schema's target namespace.
 */
package com.pelvonia.asteria.webservice.schema;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public abstract class DefinedType extends SchemaWrapper implements XSType {

    public DefinedType(Element el) {
        super(el);
    }

    public DefinedType(Element el, SchemaProvider provider) {
        super(el, provider);
    }

    public QName getQName() {
        String name = _el.getAttribute("name");
        // An empty name attribute marks an anonymous type, for which no QName is built and null is
        // returned.
        if (name.length() == 0) {
            return null;
        }
        return new QName(getTargetNamespace(), name);
    }

}

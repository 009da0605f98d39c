/*
 * Represents a built-in schema type known only by its QName. It has no child elements or
 * attributes.
 */
package com.pelvonia.asteria.webservice.schema;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;

/**
 * XMLSchema BaseType
 * SOAP BaseType
 */
public class BaseType implements XSType {
    /**
     * A shared instance used as the fallback type when a more specific type cannot be determined.
     */
    public static final BaseType XSD_ANYTYPE = new BaseType(Constants.XSD_ANYTYPE);

    private QName _name;

    public BaseType(QName name) {
        _name = name;
    }

    /**
     * The constant 1 identifies base types to callers that branch on the type kind.
     */
    public int getTypeType() {
        return 1;
    }

    public QName getQName() {
        return _name;
    }

    /**
     * Base types have no content model, so these return null rather than empty lists.
     */
    public List getContainedElements() {
        return null;
    }

    public List getContainedAttributes() {
        return null;
    }

}

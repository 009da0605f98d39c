/*
 * Turns one connection-type element into ConnectionMetaData: the entry class, an increasing index,
 * optional read-only and test flags, and then the shared object parsing done by the base parser.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFactory;

import org.w3c.dom.Element;

public class ConnectionMetaDataParser extends BaseObjectMetaDataParser {
    private int _index = 0;

    public ConnectionMetaDataParser(PropertyFactory factory) {
        super(factory);
    }

    public BaseObjectMetaData parse(Element el) throws ParseException {
        ConnectionMetaData meta = new ConnectionMetaData();
        meta.setEntryClass(el.getAttribute("entry"));
        // The counter belongs to this parser instance, so types sort in the order this parser read
        // them.
        meta.setIndex(++_index);

        // Each flag is set only when its attribute exists, and otherwise stays false.
        // Boolean.valueOf is true only for "true", ignoring case.
        if (el.getAttributeNode("readonly") != null) {
            meta.setReadOnly(Boolean.valueOf(el.getAttribute("readonly")).booleanValue());
        }
        if (el.getAttributeNode("test") != null) {
            meta.setTestEnabled(Boolean.valueOf(el.getAttribute("test")).booleanValue());
        }

        processObjectElement(meta, el);
        return meta;
    }
}

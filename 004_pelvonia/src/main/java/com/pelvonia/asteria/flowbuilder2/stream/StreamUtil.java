/*
 * Converts a flowlibrary2 field definition into the builder's field definition for a given stream
 * type. The factory supplies a builder definition chosen from the stream type's metadata. XML
 * namespace prefixes are copied first, then each field is converted in order, and the result is
 * validated before it is returned. Any failure propagates as an exception.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinitionFactory;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.FieldJSON;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;

import java.util.Iterator;
import java.util.Map;

public class StreamUtil {
    public static FieldDefinition toClientFieldDefinition(com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition fd, int streamType) throws Exception {
        // If the source definition carries a namespace map, this result is cast to the builder's
        // XMLFieldDefinition below, so streamType must select an XML definition in that case.
        FieldDefinition fd2 = FieldDefinitionFactory.getInstance(StreamMetaData.getInstance(streamType));
        if (fd instanceof XMLFieldDefinition) {
            Map map = ((XMLFieldDefinition)fd).getNamespaceMap();
            if (map != null) {
                com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition xfd =
                    (com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition)fd2;
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    String prefix = (String)entry.getKey();
                    String nsuri = (String)entry.getValue();
                    xfd.addNamespace(prefix, nsuri);
                }
            }
        }
        for (int i = 0; i < fd.getFieldCount(); i++) {
            Field f = fd.getField(i);
            if (f instanceof FieldXML) {
                FieldXML fx = (FieldXML)f;
                String name = fx.getNodeName();
                FieldType type = fx.getType();
                // Binary XML fields become string fields in the builder copy. JSON fields below
                // get the same mapping.
                if (FieldType.BINARY.equals(type)) {
                    type = FieldType.STRING;
                }
                boolean bRepeat = fx.isRepeat();
                int nodeType = fx.getNodeType();
                // depth counts the ancestors: a top-level node gets 0 and its child gets 1. Name,
                // type, repeat flag and node type are read before fx is moved up the parent chain.
                int depth = 0;
                while (fx.getParent() != null) {
                    fx = fx.getParent();
                    depth++;
                }
                com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML f2 =
                    new com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML(name, type, bRepeat, nodeType, depth);
                fd2.add(f2);
            } else if (f instanceof FieldJSON) {
                FieldJSON fj = (FieldJSON)f;
                String name = fj.getShortName();
                FieldType type = fj.getType();
                if (FieldType.BINARY.equals(type)) {
                    type = FieldType.STRING;
                }
                boolean bRepeat = fj.isRepeat();
                int depth = 0;
                while (fj.getParent() != null) {
                    fj = fj.getParent();
                    depth++;
                }
                com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON f2 =
                    new com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON(name, type, bRepeat, depth);
                fd2.add(f2);
            } else {
                // Any other field is created by the target definition from its name and type, so
                // the target decides its concrete class.
                com.pelvonia.asteria.flowbuilder2.stream.field.Field f2 = fd2.createField(f.getName(), f.getType());
                if (f instanceof FieldFixedString) {
                    FieldFixedString fx = (FieldFixedString)f;
                    // A FieldFixedString source requires createField to have returned a
                    // FieldFixedLength, which then receives the start position, length and
                    // fraction length.
                    FieldFixedLength fx2 = (FieldFixedLength)f2;
                    fx2.setStartPos(fx.getStartPos());
                    fx2.setLength(fx.getLength());
                    fx2.setFractionLength(fx.getFractionLength());
                }
                fd2.add(f2);
            }
        }
        // Validation runs only after all fields and namespaces are added, so it checks the
        // complete definition.
        fd2.validate();
        return fd2;
    }
}

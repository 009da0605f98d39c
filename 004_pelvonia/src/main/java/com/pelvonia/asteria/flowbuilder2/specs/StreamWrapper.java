/*
 * Adapts a stream definition for spec output. It reads the owner connector's display name, checks
 * the stream type against fixed codes, and splits the reference id into ID and name parts via
 * Format. It also lists the properties and fields. getFieldName indents nested fields with "--"
 * per depth level, marks XML attributes with '@' and repeating fields with "[]".
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.flowengine2.aspect.Format;

import java.util.ArrayList;
import java.util.List;

public class StreamWrapper {
    private StreamDefinition _streamDef;

    public StreamWrapper(StreamDefinition sd) {
        _streamDef = sd;
    }

    public String getDisplayName() {
        return _streamDef.getOwnerConnector().getDisplayName();
    }

    public boolean isXML() {
        return _streamDef.getStreamType() == 256;
    }

    public boolean isFixedLength() {
        return _streamDef.getStreamType() == 64;
    }

    public boolean isReference() {
        // A stream counts as a reference whenever any reference id is set, and both getters below
        // return null otherwise.
        return _streamDef.getReferenceId() != null;
    }

    public String getReferenceId() {
        String refId = _streamDef.getReferenceId();
        if (refId == null) return null;

        return Format.parseID(refId);
    }

    public String getReferenceName() {
        String refId = _streamDef.getReferenceId();
        if (refId == null) return null;

        return Format.parseName(refId);
    }

    public List getProperties() {
        return Util.getProperties(_streamDef);
    }

    public boolean hasField() {
        FieldDefinition fd = _streamDef.getFieldDefinition();
        // Requires a field definition that is user-definable and holds at least one field.
        // getFields does not check user-definability and returns an empty list when no definition
        // exists.
        return (fd != null && fd.isUserDefinable() && fd.size() > 0);
    }

    public List getFields() {
        ArrayList list = new ArrayList();

        FieldDefinition fd = _streamDef.getFieldDefinition();
        if (fd != null) {
            for (int i = 0; i < fd.size(); i++) {
                list.add(fd.getField(i));
            }
        }
        return list;
    }

    public static String getFieldName(Field field) {
        if (! (field instanceof NestedField)) {
            return field.getName();
        } else {
            // Indicate the depth of field name and define '@' for XML Attribute
            NestedField nested = (NestedField) field;
            StringBuffer buf = new StringBuffer();
            // A field at depth 2 that is a repeating XML attribute named "id" renders as
            // "----@id[]". A plain field returns its bare name.
            for (int i = 0; i < nested.getDepth(); i++) {
                buf.append("--");
            }
            if (nested instanceof FieldXML && ((FieldXML) nested).isAttribute()) {
                buf.append('@');
            }
            buf.append(nested.getName());

            if (nested.isRepeat()) {
                buf.append("[]");
            }
            return buf.toString();
        }
    }
}

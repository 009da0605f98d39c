/*
 * A mapper tree node for one nested field, as created by FlowMapperUtil.buildMappingHolder. Its
 * name and serialize ID add an @ prefix for XML attributes and an [index] suffix. Its display text
 * prefers the field's label, and labelled fields fall back to profile-configured colors when the
 * base class gives none.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.Color;

import javax.swing.Icon;

public class NestedFieldWrapper extends MappingItemWrapper {
    static private Color LABEL_FOREGROUND = null;

    static private Color LABEL_BACKGROUND = null;

    /**
     * Zero means no index; for XML definitions buildMappingHolder sets it from XMLFieldDefinition.
     */
    private int _index = 0;

    static {
        // Colors are read once at class load and shared by every instance, with white and blue
        // passed to strToColor as the defaults.
        UserProfile profile = UIProfile.getInstance();
        LABEL_FOREGROUND = ParserUtil.strToColor(
                profile.getString("Mapper.labeledXML.foreground"), Color.white);
        LABEL_BACKGROUND = ParserUtil.strToColor(
                profile.getString("Mapper.labeledXML.background"), Color.blue);
    }

    public NestedFieldWrapper(NestedField field) {
        super(field);
    }

    public NestedField getField() {
        return (NestedField) getItem();
    }

    public String getName() {
        NestedField f = getField();
        if (f == null)
            return super.getName();
        StringBuffer buf = new StringBuffer(f.getName().length() + 3);
        if (f instanceof FieldXML && ((FieldXML) f).isAttribute())
            buf.append("@");
        buf.append(f.getName());
        // For example, an attribute id with index 2 gives @id[2], while index 0 adds no suffix.
        if (_index != 0) {
            buf.append("[").append(_index).append("]");
        }
        return buf.toString();
    }

    /**
     * Same as getName, so the @ prefix and index take part when mergeField walks paths by
     * serialize ID.
     */
    public String getSerializeId() {
        return getName();
    }

    public String toString() {
        NestedField f = getField();
        if (f == null)
            return super.toString();

        // A non-empty label replaces the name, including its @ and index. Repeating fields get []
        // appended, as in items[].
        String name = (f.getLabel() != null && f.getLabel().length() > 0 ? f.getLabel()
                : getName());
        if (f.isRepeat()) {
            name += "[]";
        }
        return name;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int n) {
        _index = n;
    }

    public Color getForeground() {
        Color ret = super.getForeground();
        NestedField f = getField();
        // The label color applies only when the base class returns none and the field has a
        // non-empty label.
        if (ret == null && f != null && f.getLabel() != null && f.getLabel().length() > 0) {
            ret = LABEL_FOREGROUND;
        }
        return ret;
    }

    public Color getBackground() {
        Color ret = super.getBackground();
        NestedField f = getField();
        if (ret == null && f != null && f.getLabel() != null && f.getLabel().length() > 0) {
            ret = LABEL_BACKGROUND;
        }
        return ret;
    }

    public Icon getIcon() {
        NestedField f = getField();
        return (f == null ? super.getIcon() : f.getIcon());
    }
}

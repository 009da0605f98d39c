/*
 * Wraps a FieldXML for the mapper tree. It builds the item name from an "@" prefix for attributes
 * and an "[n]" suffix for a nonzero index, and uses that name as the serialize id. Its display
 * text prefers the field's label and marks repeating fields with "[]". Labeled fields get
 * profile-configured colors unless the superclass already supplies one.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.Color;

import javax.swing.Icon;

public class FieldXMLWrapper extends MappingItemWrapper
{
    private static Color LABEL_FOREGROUND = null;
    private static Color LABEL_BACKGROUND = null;

    static {
        UserProfile profile = UIProfile.getInstance();
        LABEL_FOREGROUND =
            ParserUtil.strToColor(profile.getString("Mapper.labeledXML.foreground"),Color.white);
        LABEL_BACKGROUND =
            ParserUtil.strToColor(profile.getString("Mapper.labeledXML.background"),Color.blue);
    }

    private int _index = 0;

    public FieldXMLWrapper(FieldXML field)
    {
        super(field);
    }

    public FieldXML getField()
    {
        return (FieldXML)getItem();
    }

    public String getName()
    {
        FieldXML f = getField();
        if(f==null) return super.getName();

        // The capacity is only a size hint that leaves room for the prefix and a short index.
        StringBuffer buf = new StringBuffer(f.getName().length()+3);
        if(f.isAttribute()) buf.append("@");
        buf.append(f.getName());
        // Example: an attribute field "id" with index 2 gives "@id[2]"; with index 0 it gives
        // "@id".
        if(_index!=0) {
            buf.append("[").append(_index).append("]");
        }
        return buf.toString();
    }

    /**
     * Because the id is the built name, calling setIndex changes the serialize id.
     */
    public String getSerializeId()
    {
        return getName();
    }

    public String toString()
    {
        FieldXML f = getField();
        if(f==null) return super.toString();

        // Example: label "Customer" on a repeating field gives "Customer[]"; with no label, the
        // name is used instead, such as "@id[]".
        String name = 
            (f.getLabel()!=null && f.getLabel().length()>0) ? f.getLabel() : getName();
        if(f.isRepeat()) name += "[]";
        return name;
    }

    public int getIndex()
    {
        return _index;
    }

    public void setIndex(int n)
    {
        _index = n;
    }

    public Color getForeground()
    {
        Color ret = super.getForeground();
        FieldXML f = getField();
        // A color from the superclass always wins; the label color applies only when none is set
        // and the label is non-empty.
        if(ret!=null || f==null || f.getLabel()==null || f.getLabel().length()==0) return ret;
        return LABEL_FOREGROUND;
    }

    public Color getBackground()
    {
        Color ret = super.getBackground();
        FieldXML f = getField();
        if(ret!=null || f==null || f.getLabel()==null || f.getLabel().length()==0) return ret;
        return LABEL_BACKGROUND;
    }

    public Icon getIcon()
    {
        FieldXML f = getField();
        return f==null ? super.getIcon() : f.getIcon();
    }
}

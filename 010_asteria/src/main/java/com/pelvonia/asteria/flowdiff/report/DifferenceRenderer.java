/*
 * Paints each list row as a multi-line text area. getListCellRendererComponent resets the shared
 * component and picks a text color from the difference type. toString then chooses either a bold
 * header row or the default text from toStringDefault. Focus adds a dotted border, and selection
 * overrides the colors last. The default text names the change, shows the old and new value
 * narrowed by StringCutter and cut to the list width by truncateStr, and lists each child's
 * values. The horizontal flag only chooses which side words label the old and new values.
 */
package com.pelvonia.asteria.flowdiff.report;

import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowdiff.DiffConstants;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.swing.border.DotBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public class DifferenceRenderer extends JTextArea implements ListCellRenderer {
    private final Color evenColor = new Color(230, 255, 230);
    private final Border border = new DotBorder(evenColor, 2);
    private boolean _bHorizontal = true;    
    /**
     * Captured at construction; every row starts from this font because header rows replace it
     * with bold fonts derived from it.
     */
    private Font _orgFont = getFont();
    
    
    /**
     * Only types 1, 2 and 3 have a label; any other type that reaches a default row throws
     * IllegalStateException.
     */
    private static String typeToStr(int type) {
        switch (type) {
            case 1:
                return UI.LABEL_ADD;
            case 2:
                return UI.LABEL_DELETE;
            case 3:
                return UI.LABEL_MODIFIED;
            default:
                throw new IllegalStateException();
        }       
    }
   
    
    public Component getListCellRendererComponent(JList list,
            Object object, int index, boolean isSelected, boolean cellHasFocus)    {
        // One component paints every row, so the font and background are reset here; otherwise a
        // header's bold font or colored background would carry into the next row.
        setFont(_orgFont);
        setBackground(list.getBackground());
        if (object instanceof Difference) {
            Difference diff = (Difference)object;
            Color c = null;
            switch (diff.getType()) {
            case 1:
                c = DiffConstants.COLOR_ADD;
                break;
            case 2:
                c = DiffConstants.COLOR_DELETE;
                break;
            case 3:
                c = DiffConstants.COLOR_CHANGE;
                break;
            default:
                c = DiffConstants.COLOR_NO_CHANGE;
                break;
            }
            // Set before toString, which replaces it with white on header rows.
            setForeground(c);
            setText(toString(list, diff));
        }

        setBorder(cellHasFocus ? border : BorderFactory.createEmptyBorder(2, 2, 2, 2));
        
        // Applied last, so every selected row shows white text on the selection color, header rows
        // included.
        if (isSelected) {
            setForeground(Color.white);
            setBackground(list.getSelectionBackground());
        }
        
        return this;
   }
   
    
    public boolean isHorizontal() {
        return _bHorizontal;
    }

    
    public void setHorizontal(boolean b) {
        _bHorizontal = b;
    }
   
    
    /**
     * A null label gives only the side word; any other label gets the side word appended in
     * parentheses.
     */
    private String getOldLabel(String label) {
        String ret = _bHorizontal ? UI.LABEL_LEFT : UI.LABEL_TOP;
        if (label == null) {
            return ret;
        }
        else {
            return label + "(" + ret + ")";
        }
    }

    
    private String getNewLabel(String label) {
        String ret = _bHorizontal ? UI.LABEL_RIGHT : UI.LABEL_BOTTOM;
        if (label == null) {
            return ret;
        }
        else {
            return label + "(" + ret + ")";
        }
    }
   
    
    private String toString(JList list, Difference diff) {
        // These four owner kinds are checked first, so they get default text even when they have
        // children, whose values are printed inside that text.
        if (diff.getOwner() instanceof Field) {
            return toStringDefault(list, diff);
        }
        else if (diff.getOwner() instanceof CategoryItem) {
            return toStringDefault(list, diff);
        }
        else if (diff.getOwner() instanceof Description) {
            return toStringDefault(list, diff);
        }
        else if (diff.getOwner() instanceof Layer) {
            return toStringDefault(list, diff);
        }
        else if (diff.getOwner() instanceof FieldDefinition && !(diff.getOwner() instanceof VariableDefinition)) {
            setForeground(Color.white);
            setBackground(Color.cyan);
            setFont(_orgFont.deriveFont(Font.BOLD, 12));
            return diff.getName();
        }
        else if (diff.hasChildren()) {
            setForeground(Color.white);
            setBackground(Color.blue);
            setFont(_orgFont.deriveFont(Font.BOLD, 14));
            
            return diff.getName();
        }
        else {
            return toStringDefault(list, diff);
        }
    }

    /**
     * The width counts the label, then ':' and ' ', then each value character until the total
     * exceeds maxWidth. With maxWidth 100, a 60-pixel prefix and 10-pixel characters, four
     * characters reach exactly 100 and the fifth makes 110, so "..." replaces it. A tab is
     * measured and written as a space, and the first CR or LF also ends the text with "...", which
     * keeps the value on one line.
     */
    private String truncateStr(int maxWidth, String label, String str) {
        FontMetrics metrics = getFontMetrics(getFont());
        
        StringBuilder buf = new StringBuilder();
        buf.append(label).append(": ");
        
        int w = 0;
        for (int i = 0; i < label.length(); i++) {
            w += metrics.charWidth(label.charAt(i));
        }
        w += metrics.charWidth(':');
        w += metrics.charWidth(' ');
        
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\t') {
                c = ' ';
            }
            else if (c == '\r' || c == '\n') {
                buf.append("...");
                break;
            }
            w += metrics.charWidth(c);
            if (w > maxWidth) {
                buf.append("...");
                break;
            }
            else {
                buf.append(c);
            }
        }
        
        return buf.toString();
    }
    
    private String toStringDefault(JList list, Difference diff) {
        StringBuilder buf = new StringBuilder();
        
        buf.append(typeToStr(diff.getType())).append(": ").append(diff.getName());
        
        if (diff.getOldValue() != null || diff.getNewValue() != null) {
            StringCutter values = new StringCutter(diff.getOldValue(), 
                    diff.getNewValue());
            // Twenty pixels of the list width are kept free. The values are made non-null here
            // because StringCutter returns a missing side as null.
            int maxWidth = list.getWidth() - 20;
            String str1 =  values.getValue1() != null ? values.getValue1() : "";
            String str2 =  values.getValue2() != null ? values.getValue2() : "";
            buf.append("\n").append(truncateStr(maxWidth,
                    "  " + getOldLabel(UI.LABEL_VALUE), str1)).append("\n")
                .append(truncateStr(maxWidth,
                    "  " + getNewLabel(UI.LABEL_VALUE), str2));            
        }
        
        // Each child becomes an indented line "name: old > new"; the arrow appears only when the
        // old value is present.
        for (int i = 0; i < diff.getChildCount(); i++) {
            Difference child = diff.getChild(i);
            buf.append("\n  ").append(child.getName()).append(": ");
            if (child.getOldValue() != null) {
                buf.append(child.getOldValue()).append(" > ");
            }
            if (child.getNewValue() != null) {
                buf.append(child.getNewValue());
            }
        }
        
        return buf.toString();
    }
   
}

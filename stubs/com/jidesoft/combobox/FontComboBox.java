/*
 * Stand-in for com.jidesoft.combobox.FontComboBox of the commercial JIDE Components (no registry
 * serves it). An AbstractComboBox whose item is a Font, picked from a FontChooserPanel; the field
 * shows "family, size".
 */
package com.jidesoft.combobox;

import java.awt.Font;

public class FontComboBox extends AbstractComboBox {
    public FontComboBox() {
        super();
        setEditable(false);
    }

    public PopupPanel createPopupComponent() {
        return new FontChooserPanel();
    }

    public Font getSelectedFont() {
        Object o = getSelectedItem();
        return o instanceof Font ? (Font) o : null;
    }

    public void setSelectedFont(Font font) {
        setSelectedItem(font);
    }

    protected String toDisplayString(Object item) {
        if (!(item instanceof Font)) {
            return "";
        }
        Font f = (Font) item;
        return f.getFamily() + ", " + f.getSize();
    }
}

/*
 * Stand-in for com.jidesoft.combobox.ColorComboBox of the commercial JIDE Components (no registry
 * serves it). An AbstractComboBox whose item is a Color, picked from a ColorChooserPanel. The
 * field shows a swatch and the colour as text: "#rrggbb" in colour mode 0, "r, g, b" otherwise.
 */
package com.jidesoft.combobox;

import java.awt.Color;
import java.util.StringTokenizer;

import javax.swing.Icon;

public class ColorComboBox extends AbstractComboBox {
    private int _colorMode;
    private boolean _allowMoreColors = true;
    private boolean _allowDefaultColor = true;

    public ColorComboBox() {
        super();
    }

    public PopupPanel createPopupComponent() {
        return new ColorChooserPanel(ColorChooserPanel.DEFAULT_COLORS, null, isAllowMoreColors(), isAllowDefaultColor());
    }

    public Color getSelectedColor() {
        Object o = getSelectedItem();
        return o instanceof Color ? (Color) o : null;
    }

    public void setSelectedColor(Color color) {
        setSelectedItem(color);
    }

    public int getColorMode() {
        return _colorMode;
    }

    public void setColorMode(int mode) {
        _colorMode = mode;
        updateDisplay();
    }

    public boolean isAllowMoreColors() {
        return _allowMoreColors;
    }

    public void setAllowMoreColors(boolean b) {
        _allowMoreColors = b;
    }

    public boolean isAllowDefaultColor() {
        return _allowDefaultColor;
    }

    public void setAllowDefaultColor(boolean b) {
        _allowDefaultColor = b;
    }

    protected String toDisplayString(Object item) {
        if (!(item instanceof Color)) {
            return "";
        }
        Color c = (Color) item;
        if (_colorMode == 0) {
            return ColorChooserPanel.toText(c);
        }
        return c.getRed() + ", " + c.getGreen() + ", " + c.getBlue();
    }

    protected Icon toDisplayIcon(Object item) {
        return new ColorChooserPanel.SwatchIcon(item instanceof Color ? (Color) item : null, 12);
    }

    protected Object fromDisplayString(String text) {
        String t = text.trim();
        try {
            if (t.startsWith("#")) {
                return Color.decode(t);
            }
            StringTokenizer st = new StringTokenizer(t, ", ");
            return new Color(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(text);
        }
    }
}

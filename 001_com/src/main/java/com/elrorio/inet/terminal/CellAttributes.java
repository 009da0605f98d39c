/*
 * Immutable rendition of one screen cell. Screen keeps one per cell and resets it to DEFAULT when
 * erasing. Terminal holds the current value and stamps it on each printed character.
 */
package com.elrorio.inet.terminal;

import java.awt.Color;
import java.util.Objects;

/**
 * The graphic rendition of a screen cell. Instances are immutable; getInstance builds one per
 * combination asked for.
 */
public final class CellAttributes {

    /**
     * Light gray (192, 192, 192) on black with every flag off; Terminal.setCellAttributes falls
     * back to it for null.
     */
    public static final CellAttributes DEFAULT = new CellAttributes(false, false, false, false, new Color(192, 192, 192), Color.BLACK);

    private final boolean bold;
    private final boolean underscored;
    private final boolean blinked;
    private final boolean reversed;
    private final Color fgColor;
    private final Color bkColor;

    public static CellAttributes getInstance(boolean bold, boolean underscored, boolean blinked, boolean reversed, Color fgColor, Color bkColor) {
        CellAttributes attributes = new CellAttributes(bold, underscored, blinked, reversed, fgColor, bkColor);
        // A combination equal to DEFAULT returns the shared instance, so an identity check against
        // DEFAULT works. Any other combination gets a new object on each call; nothing is cached.
        return attributes.equals(DEFAULT) ? DEFAULT : attributes;
    }

    private CellAttributes(boolean bold, boolean underscored, boolean blinked, boolean reversed, Color fgColor, Color bkColor) {
        this.bold = bold;
        this.underscored = underscored;
        this.blinked = blinked;
        this.reversed = reversed;
        this.fgColor = fgColor;
        this.bkColor = bkColor;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderscored() {
        return underscored;
    }

    public boolean isBlinked() {
        return blinked;
    }

    public boolean isReversed() {
        return reversed;
    }

    public Color getFgColor() {
        return fgColor;
    }

    public Color getBkColor() {
        return bkColor;
    }

    /**
     * All six fields must match. Colors go through Objects.equals, so two null colors count as
     * equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof CellAttributes)) {
            return false;
        }
        CellAttributes a = (CellAttributes) o;
        return bold == a.bold && underscored == a.underscored && blinked == a.blinked && reversed == a.reversed
            && Objects.equals(fgColor, a.fgColor) && Objects.equals(bkColor, a.bkColor);
    }

    /**
     * Built from the same six fields as equals, so equal instances hash alike and work as map
     * keys.
     */
    public int hashCode() {
        return Objects.hash(bold, underscored, blinked, reversed, fgColor, bkColor);
    }

    public String toString() {
        return "CellAttributes {bold=" + bold + ", underscored=" + underscored + ", blinked=" + blinked + ", reversed=" + reversed
            + ", fg=" + fgColor + ", bk=" + bkColor + '}';
    }
}

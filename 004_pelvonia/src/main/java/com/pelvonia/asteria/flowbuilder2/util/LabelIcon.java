package com.pelvonia.asteria.flowbuilder2.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Draws the base icon with a short label in bold at its lower-right corner. The size is the
 * base icon's; getBaseIcon gives the unlabelled icon back so labels can be replaced, not stacked.
 */
public class LabelIcon implements Icon {
  private Icon _icon;
  private String _label;

  public LabelIcon(Icon icon, String label) {
    _icon = icon;
    _label = label;
  }

  public Icon getBaseIcon() {
    return _icon;
  }

  public String getLabel() {
    return _label;
  }

  public int getIconWidth() {
    return _icon == null ? 0 : _icon.getIconWidth();
  }

  public int getIconHeight() {
    return _icon == null ? 0 : _icon.getIconHeight();
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    if (_icon != null) {
      _icon.paintIcon(c, g, x, y);
    }
    if (_label == null || _label.length() == 0) {
      return;
    }
    Font oldFont = g.getFont();
    Font font = (oldFont == null ? new Font("Dialog", Font.BOLD, 10) : oldFont.deriveFont(Font.BOLD));
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    int w = fm.stringWidth(_label);
    g.drawString(_label, x + getIconWidth() - w, y + getIconHeight() - fm.getDescent());
    g.setFont(oldFont);
  }
}

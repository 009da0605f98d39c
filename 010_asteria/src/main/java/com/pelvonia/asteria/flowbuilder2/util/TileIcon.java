/*
 * Icon that repeats one base icon _cnt times in a row or a column with 2 pixels between tiles,
 * optionally painting a margin icon between neighbours. When there is more than one tile, each is
 * stamped in bold at its bottom-right corner with its 1-based number or with its label from the
 * list. The size getters add up the extent along the tiling axis, while the other axis keeps the
 * base icon's size.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.List;

import javax.swing.Icon;

public class TileIcon implements Icon {
  private Icon _icon;
  private int _cnt;
  private List<String> _labels;
  private boolean _bVertical;
  private Icon _marginIcon = null;

  public TileIcon(Icon icon, int cnt, boolean bVertical) {
    this(icon, cnt, bVertical, null);
  }

  public TileIcon(Icon icon, int cnt, boolean bVertical, Icon marginIcon) {
    _icon = icon;
    _cnt = cnt;
    _bVertical = bVertical;
    _marginIcon = marginIcon;
  }

  public TileIcon(Icon icon, List<String> labels, boolean bVertical) {
    this(icon, labels, bVertical, null);
  }

  public TileIcon(Icon icon, List<String> labels, boolean bVertical, Icon marginIcon) {
    _icon = icon;
    // The tile count follows the label list, and paintIcon reads one label per tile by index.
    _cnt = labels.size();
    _labels = labels;
    _bVertical = bVertical;
    _marginIcon = marginIcon;
  }

  /**
   * Vertical tiling stacks the tiles, e.g. three 16-pixel-high icons with no margin give 16*3 +
   * 2*2 = 52; horizontal tiling keeps the base icon's height.
   */
  public int getIconHeight() {
    if (_bVertical) {
      int n = _icon.getIconHeight() * _cnt;     // size of children
      n += 2 * (_cnt - 1);                    // spacing between children
      if (_marginIcon != null && _cnt > 1) { // size of margin
        n += _marginIcon.getIconHeight() * (_cnt - 1);
        n += 2 * (_cnt - 2);
      }
      return n;
    } else {
      return _icon.getIconHeight();
    }
  }

  /**
   * Mirrors getIconHeight on the x axis: horizontal tiling adds up the widths, vertical tiling
   * keeps the base icon's width.
   */
  public int getIconWidth() {
    if (_bVertical) {
      return _icon.getIconWidth();
    } else {
      int n = _icon.getIconWidth() * _cnt;  // size of children
      n += 2 * (_cnt - 1);                // spacing between children
      if (_marginIcon != null && _cnt > 1) { // size of margin
        n += _marginIcon.getIconWidth() * (_cnt - 1);
        n += 2 * (_cnt - 2);
      }
      return n;
    }
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    int iw = _icon.getIconWidth();
    int ih = _icon.getIconHeight();
    Font f = g.getFont();
    // Numbers and labels use a bold version of the current font, and the original font is restored
    // after the loop.
    Font f2 = f.deriveFont(Font.BOLD);
    g.setFont(f2);
    FontMetrics fm = g.getFontMetrics();
    for (int i = 0; i < _cnt; i++) {
      // draw icon
      _icon.paintIcon(c, g, x, y);

      // draw number or label
      if (_cnt != 1) {
        // A single tile gets no number or label; the text is right-aligned one pixel in from the
        // tile's right edge, with its baseline one pixel above the bottom.
        if (_labels == null) {
          String num = Integer.toString(i + 1);
          int tx = x + iw - fm.stringWidth(num) - 1;
          int ty = y + ih - 1;
          g.drawString(num, tx, ty);
        } else {
          StringBuilder label = new StringBuilder(_labels.get(i));
          int lw;
          // A label wider than the tile loses trailing characters one at a time until it fits.
          while ((lw = fm.stringWidth(label.toString())) > iw) {
            label.setLength(label.length() - 1); // chop
          }
          int tx = x + iw - lw - 1;
          int ty = y + ih - 1;
          g.drawString(label.toString(), tx, ty);
        }
      }
      
      if (_bVertical) {
        y += ih + 2;
      } else {
        x += iw + 2;
      }
      
      // draw margin
      if (_marginIcon != null && i != _cnt - 1) {
        // The margin icon goes only between neighbours, never after the last tile.
        _marginIcon.paintIcon(c, g, x, y);
        if (_bVertical) {
          y += _marginIcon.getIconHeight() + 2;
        } else {
          x += _marginIcon.getIconWidth() + 2;
        }
      }
    }
    g.setFont(f);
  }
}

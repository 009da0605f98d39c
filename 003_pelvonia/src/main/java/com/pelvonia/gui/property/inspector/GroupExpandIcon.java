/*
 * Draws the tree connectors and expand box shown before a property row, using depth and sibling
 * position from a PropertyGroupInfo that must be set before the icon is measured or painted. Each
 * depth level takes one square cell of _height pixels, and the icon is depth+1 cells plus half a
 * cell wide. Painting first draws vertical guide lines for ancestors that still have later
 * siblings, then either a plus or minus box for a group or an elbow connector for a plain
 * property.
 */
package com.pelvonia.gui.property.inspector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class GroupExpandIcon implements Icon {
    private int _height = 9;
    private PropertyGroupInfo _info;
    private Color _color = Color.black;

    public GroupExpandIcon() {
    }

    public void setPropertyGroupInfo(PropertyGroupInfo info) {
        _info = info;
    }

    public int getIconWidth() {
        // With the default height 9 at depth 1: (1+1)*9 + 9/2 = 18 + 4 = 22 pixels.
        return (_info.getDepth()+1)*_height + _height/2;
    }

    public int getIconHeight() {
        return _height;
    }

    public void setIconHeight(int n) {
        _height = n;
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(Color c) {
        _color = c;
    }
    
    /**
     * Paints this icon using specified graphics context at the specified location.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(_color);
        int depth = _info.getDepth();
        for (PropertyGroupInfo parent = _info.getParent(); parent != null; parent = parent.getParent()) {
            if (!parent.isLastLeaf()) {
                // Each guide line sits in the middle of its ancestor's cell; for an ancestor at
                // depth 0 with height 9, xc = 0 + 4 + 4 = 8.
                int xc = parent.getDepth()*_height+_height/2 + _height/2;
                g.drawLine(xc, 0, xc, _height);
            }
        }
        
        // At depth 2 with height 9, xOffset = 18 + 4 = 22 and xCenter = 26.
        int xOffset = depth*_height + _height/2;
        int xCenter = xOffset + _height/2;
        int yCenter = _height/2;
        if (_info.isPropertyGroup()) {
            // The stub up to the previous row is skipped only for the first top-level node.
            if (depth != 0 || !_info.isFirstLeaf())
                g.drawLine(xCenter, 0, xCenter, 2);

            g.drawRect(xOffset+2, 2, _height-4, _height-4);
            g.drawLine(xOffset+4, yCenter, xOffset+_height-4, yCenter);

            // A collapsed group adds the vertical bar, turning the minus into a plus.
            if (!_info.getPropertyGroup().isExpand())
                g.drawLine(xCenter, 4, xCenter, _height-4);

            // horizontal connector to the right of the box
            g.drawLine(xOffset+_height-2, yCenter, xOffset+_height, yCenter);

            // if this node is not last node, then draw even-height vertical line.
            if (!_info.isLastLeaf())
                g.drawLine(xCenter, _height-2, xCenter, _height);
        } else if (depth == 0 && !_info.isFirstLeaf()) {
            // A top-level plain property after the first draws only a stub heading down, and
            // nothing at all when it is also last.
            if (!_info.isLastLeaf()) {
                g.drawLine(xOffset+_height/2, _height/2, xOffset+_height, _height/2);
                g.drawLine(xCenter, yCenter, xCenter, _height);
            }
        } else {
            // Other plain properties draw an elbow whose vertical line stops at the middle for a
            // last sibling and otherwise runs through the row.
            g.drawLine(xOffset+_height/2, _height/2, xOffset+_height, _height/2);
            g.drawLine(xCenter, 0, xCenter, _info.isLastLeaf() ? yCenter : _height);
        }
    }
}

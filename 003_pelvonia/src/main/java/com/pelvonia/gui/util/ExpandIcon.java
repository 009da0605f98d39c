package com.pelvonia.gui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ExpandIcon implements Icon {
    private int _height = 9;
    private boolean _bExpand = true;
    private boolean _bDraw = true;
    private Color _color = Color.black;
    
    public void setExpand(boolean b){_bExpand = b;}
    public boolean isExpand(){return _bExpand;}
    public void setDraw(boolean b) {_bDraw = b;} 
    public boolean isDraw() {return _bDraw;}
    
    /**
     * The icon is 4 pixels wider than it is tall, giving 2 pixels of padding on each side.
     */
    public int getIconWidth() {return _height + 4;}
    public int getIconHeight() {return _height;}
    public void setIconHeight(int n) { _height = n;}
    
    public Color getColor() {return _color;}
    public void setColor(Color c) {_color = c;}
    
    /**
     * Draws a box with a minus sign, and a vertical bar turns it into a plus when collapsed. With
     * the default height 9 the box starts at (x+4,y+2) with size 5, and the center is (x+6,y+4).
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (!_bDraw) {return;}
        Color old = g.getColor();
        g.setColor(_color);
        
        int height = _height;
        int width = _height;
        int xOffset = x + 2;
        int yOffset = y;
        
        int xCenter = xOffset + width/2;
        int yCenter = yOffset + height/2;

        g.drawRect(xOffset + 2, yOffset + 2, width - 4, height - 4);
        g.drawLine(xOffset + 4, yCenter,     xOffset + width - 4, yCenter);
        
        if (!_bExpand) {
            g.drawLine(xCenter, yOffset + 4, xCenter, yOffset + height - 4);
        }

        g.setColor(old);
    }


}

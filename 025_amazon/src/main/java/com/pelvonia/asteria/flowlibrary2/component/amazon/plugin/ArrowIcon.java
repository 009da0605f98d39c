/*
 * Swing icon of fixed 18x18 size that paints a small downward-pointing triangle in a chosen
 * colour, light gray by default; the browse pane uses a gray one beside its menu labels.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.Icon;

public class ArrowIcon implements Icon {

    private Color _arrowColor;
    
    public ArrowIcon() {
        this(Color.LIGHT_GRAY);
    }
    
    public ArrowIcon(Color arrowColor) {
        _arrowColor = arrowColor;
    }
    
    public int getIconHeight() {
        return 18;
    }

    public int getIconWidth() {
        return 18;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g; 
        Paint paint = g2.getPaint();
        g2.setPaint(_arrowColor);
        // Translating lets the loop draw in icon-local coordinates; the translation and the
        // original paint are both restored afterwards, so the caller's Graphics state is
        // unchanged.
        g2.translate(x, y);

        // draws a downward-pointing triangle, one line per row
        int iw = getIconWidth()-8;
        int startX = 8;
        int movex = 2;
        // With iw 10, row 8 spans x 3 to 11, and each following row shrinks by one pixel per side
        // until row 12 is the single point x 7; rows 13 and 14 have ex below sx and are skipped.
        for (int ypos=startX; ypos<=14; ypos++) {
            int magin = 1* (ypos-startX+1) ;
            int sx = magin + movex;
            int ex = (iw-magin) + movex;
            if(((ex) - (sx)) >= 0)
                g2.drawLine(sx, (ypos), (ex), (ypos));
        }
        g2.translate(-x, -y);
        g2.setPaint(paint);
    }
}

/*
 * Tiles all frames over the desktop in a grid. shortSide = floor(sqrt(n)) gives the number of rows
 * (horizontal) or columns (vertical), and longSide = ceil(n / shortSide) gives the frames per
 * line. Each line divides the desktop evenly among its frames. offset advances by one line's
 * thickness, and the last line is shortened to the frames left. With 5 frames in horizontal mode
 * there are 2 rows: the first holds 3 frames at width W/3 and height H/2, and the second 2 frames
 * at width W/2.
 */
package com.pelvonia.gui.mdi;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * 並べるメニュー項目です。
 *
 */
public class WindowTileAction extends AbstractWindowAction {

    private boolean _bHorizontal;

    /**
     * コンストラクタ
     *
     * @param desktop DesktopPanelオブジェクト
     */
    public WindowTileAction(JDesktopPane desktop, boolean bHorizontal) {
        super(desktop);
        _bHorizontal = bHorizontal;
        String name = (bHorizontal) ? RESOURCE.getString("WindowMenu.TILE_HORIZONTAL")
            : RESOURCE.getString("WindowMenu.TILE_VERTICAL");
        int n = (bHorizontal) ? KeyEvent.VK_H : KeyEvent.VK_V;
        putValue(Action.NAME, name);
        putValue(Action.MNEMONIC_KEY, new Integer(n));
    }

    protected void doAction(JInternalFrame[] frames) {
        JDesktopPane desktop = getDesktop();
        int shortSide = (int)Math.sqrt(frames.length);
        int longSide  = (int)Math.ceil((double)frames.length / shortSide);
        int offset = 0;
        int i = 0;
        for (int s = 0; s < shortSide; s++) {
            // Only the last line can be short; clamping stops i from running past the array, and
            // those frames share the full width or height.
            if (longSide > frames.length - i) {
                longSide = frames.length - i;
            }
            // Integer division can leave a few pixels unused at the right or bottom edge.
            int width  = desktop.getWidth()  / ((_bHorizontal) ? longSide  : shortSide);
            int height = desktop.getHeight() / ((_bHorizontal) ? shortSide : longSide);
            for (int l = 0; l < longSide; l++) {
                int x = (_bHorizontal) ? width  * l : offset;
                int y = (_bHorizontal) ? offset : height * l;
                frames[i].setBounds(x, y, width, height);
                i ++;
            }
            offset += (_bHorizontal) ? height : width;
        }
    }
}

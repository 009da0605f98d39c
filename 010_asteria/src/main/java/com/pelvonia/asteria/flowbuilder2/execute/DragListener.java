/*
 * Moves a component by mouse drag and keeps the pointer's offset from the point where the press
 * began. A press starts a drag only on a JLabel source or on the upper part of a
 * MappingResultBalloon; any other press clears the start, so drag events after it do nothing. With
 * the area check on, a move is applied only when the ancestor window's contains accepts the new
 * location.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * ドラッグリスナ処理です。
 */
class DragListener extends MouseInputAdapter {
    /** ドラッグされるコンポーネント。 **/
    private Component dragComponent;
    /**
     * True by default, so drags are confined unless setDragAreaCheck(false) is called.
     */
    private boolean containCheck = true;

    DragListener(Component cmp) {
        dragComponent = cmp;
    }

    private MouseEvent start = null;
    public void setDragAreaCheck(boolean check) {
        containCheck = check;
    }
    public boolean isDragAreaCheck() {
        return containCheck;
    }

    public void mousePressed(MouseEvent event) {
        Object obj = event.getSource();
        if (obj instanceof JLabel) {
            start = event;
        } else if (obj instanceof MappingResultBalloon) {
            Component c = ((MappingResultBalloon)obj).getComponent(0);
            // The press counts only at or above the bottom edge of the balloon's first child; with
            // the child at y=0 and height 20, a press at y=15 starts a drag and one at y=25 does
            // not.
            if (event.getY() <= (c.getY() + c.getHeight())) {
                start = event;
            } else {
                start = null;
            }
        } else {
            start = null;
        }
    }

    public void mouseDragged(MouseEvent event) {
        if(start == null) return;

        Point p = dragComponent.getLocation();
        // The new location is the current location plus the mouse movement since the press; with
        // the location at (100,50), the press at (10,5) and the drag at (30,8), the result is
        // (120,53).
        Point movePoint = new Point(p.x - start.getX() + event.getX(),
                         p.y - start.getY() + event.getY());
        if(isDragAreaCheck()) {
            Window win = SwingUtilities.getWindowAncestor(dragComponent);
            // If the window does not contain the new point, the move is skipped and the component
            // stays where it is.
            if(win.contains(movePoint)) {
                dragComponent.setLocation(movePoint);
            }
        } else {
            dragComponent.setLocation(movePoint);
        }
    }
}

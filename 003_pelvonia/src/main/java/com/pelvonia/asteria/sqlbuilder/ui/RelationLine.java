/*
 * Draws a selectable link from a column of one TablePane to an optional column of another. It
 * wraps a DirectLink that leaves the start table on its east or west side and reaches the end
 * table on the opposite side. Both ends are kept as table and column pairs, so their points can be
 * recomputed when the side flips or the ends swap. When a Relation is attached, its type decides
 * whether arrowheads appear at either end. The arrowheads are recomputed on every endpoint move
 * and on every property change from the relation; release removes that listener.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Relation;
import com.pelvonia.gui.line.DirectLink;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.util.Selectable;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

public class RelationLine implements Selectable, PropertyChangeListener {
    /**
     * Marker icon painted centered on each attached end.
     */
    private static final ImageIcon CONNECTOR_IMAGE = IconConstants.getImageIcon("green_sphere8.png");

    /**
     * The constructor always sets the start; the end stays null until setEndColumn attaches a
     * table and column.
     */
    private LinkPoint _start = null;
    private LinkPoint _end = null;

    /**
     * True when the line leaves the start table on its east side; the end always uses the opposite
     * side.
     */
    private boolean _bLineEast;
    private LinkLine _line = null;
    private Relation _relation = null;
    
    /**
     * Two barb points per end, null when that end has no arrowhead; calcArrows fills them.
     */
    private Point[] _sposArrows = null;
    private Point[] _eposArrows = null;
    
    public RelationLine(TablePane obj, Column column, boolean bLineEast) {
        _start = new LinkPoint(obj, column);
        
        _bLineEast = bLineEast;
        
        Point spos = obj.getLinkPoint(column, bLineEast);
        // line direction code for DirectLink: east or west
        int d = bLineEast ? 2 : 4; 
            
        _line = new DirectLink(spos, d, true);
        // Arrowheads are drawn by this class from the relation type, not by the DirectLink.
        _line.setDrawArrow(false);
    }    
    
    public boolean isLineEast() { return _bLineEast; }
    public void setLineEast(boolean lineEast) { 
        // On a real change, both end points are recomputed from the stored table and column pairs
        // for the new side.
        if (_bLineEast != lineEast) {
            _bLineEast = lineEast;
            setStartPoint(_start.getLinkPoint(lineEast));
            if (_end != null) setEndPoint(_end.getLinkPoint(!lineEast));
        }
    }
    
    /**
     * The stroke doubles as the selection flag. A dashed 2-pixel stroke (4 on, 4 off) means
     * selected, a null stroke means unselected, and isSelected reads this back.
     */
    public void setSelected(boolean selected) {
        if (isSelected() != selected) {
            if (selected) {                
                float[] pattern = new float[] { 4 }; 
                _line.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2, pattern, 0));
            } else {
                _line.setStroke(null);
            }
        }
    }
    
    public boolean isSelected() {
        return _line.getStroke() != null;
    }
    
    public Relation getRelation() { return _relation; }
    public void setRelation(Relation r) { 
        // Moves the listener from the old relation to the new one, so only the attached relation
        // triggers recalculation. The arrows then follow the new type immediately.
        if (_relation != r) {
            if (_relation != null) {
                _relation.removePropertyChangeListener(this);
            }
            
            _relation = r;
            
            if (r != null) {
                _relation.addPropertyChangeListener(this);
            }
            
            calcArrows();
        }
    }
    
    public void release() {
        if (_relation != null) {
            _relation.removePropertyChangeListener(this);
        }
    }
    
    /**
     * Reverses direction while keeping the drawn sides. A line from A's east side to B's west side
     * becomes a line from B's west side to A's east side, so start and end arrowheads trade
     * places.
     */
    public void swapPoint() {
        if (_end == null) return;
        
        LinkPoint temp = _start;
        _start = _end;
        _end = temp;
        
        _bLineEast = !_bLineEast;
        setStartPoint(_start.getLinkPoint(_bLineEast));
        setEndPoint(_end.getLinkPoint(!_bLineEast));
    }
    
    public Point getStartPoint() {
        return _line.getStartPoint();
    }
    
    public void setStartPoint(Point p) {
        _line.setStartPoint(p);
        calcArrows();
    }
    
    public Point getEndPoint() {
        return _line.getEndPoint();
    }
    
    public void setEndPoint(Point p) {
        _line.setEndPoint(p);
        calcArrows();
    }
    
    public TablePane getStartTable() {
        return _start.obj;
    }
    
    public Column getStartColumn() {
        return _start.column;
    }
    
    public TablePane getEndTable() {
        return _end != null ? _end.obj : null;
    }
    
    public Column getEndColumn() {
        return _end != null ? _end.column : null;
    }
    
    public void setEndColumn(TablePane obj, Column column) {
        // A null table or column detaches the end; the line's end point stays where it was.
        if (obj == null || column == null) {
            _end = null;
            return;
        }
        // Setting the same table and column again skips the recomputation.
        if (_end != null && _end.obj == obj && _end.column == column) return;
        
        _end = new LinkPoint(obj, column);
        setEndPoint(obj.getLinkPoint(column, !_bLineEast));
    }
    
    /**
     * Rebuilds the barb arrays from the relation type, then places them. The start arrow passes
     * the end point as the far point, so its head sits at the start; the end arrow does the
     * reverse.
     */
    private void calcArrows() {
        Relation r = _relation;
        if (r == null) {
            _sposArrows = null;
            _eposArrows = null;
        } else {
            // relation types 4 and 5 get arrows at the start, 3 and 5 at the end
            int type = r.getRelationType();
            _sposArrows = type != 4 && type != 5 
                        ? null : new Point[2];
            if (_sposArrows != null) {
                _sposArrows[0] = new Point();
                _sposArrows[1] = new Point();
            }
            _eposArrows = type != 3 && type != 5 
                        ? null : new Point[2];
            if (_eposArrows != null) {
                _eposArrows[0] = new Point();
                _eposArrows[1] = new Point();
            }
        }
        
        if (_sposArrows != null) {
            calcArrows(_sposArrows, _line.getEndPoint().getX(), _line.getEndPoint().getY()
                         , _line.getStartPoint().getX(), _line.getStartPoint().getY());
        }
        if (_eposArrows != null) {
            calcArrows(_eposArrows, _line.getStartPoint().getX(), _line.getStartPoint().getY()
                         , _line.getEndPoint().getX(), _line.getEndPoint().getY());
        }
    }
    
    /**
     * Places two barbs at the tip (x2,y2). It steps d along the line toward (x1,y1) to a base
     * point C, then offsets C by half of the C-to-tip vector turned ±90 degrees. For example, from
     * (0,0) to a tip at (100,0): l=100, d=12, C=(88,0), xd=6, yd=0, so the barbs land at (88,6)
     * and (88,-6).
     */
    private void calcArrows(Point[] ps, double x1, double y1, double x2, double y2) {
        double l = Point.distance(x1, y1, x2, y2);        
        // Capping d at the line length keeps the base from passing the far end on lines shorter
        // than 12.
        double d = Math.min(l, 12);
        
        double xc = x2 + (d / l) * (x1 - x2);
        double yc = y2 + (d / l) * (y1 - y2);
        
        double xd = 0.5 * (x2 - xc);
        double yd = 0.5 * (y2 - yc);
        
        ps[0].setLocation(xc - yd, yc + xd);
        ps[1].setLocation(xc + yd, yc - xd);
    }
    
    public void paint(Component c, Graphics2D g2) {
        int ih = CONNECTOR_IMAGE.getIconHeight()/2;
        int iw = CONNECTOR_IMAGE.getIconWidth()/2;
        
        // Length of the short horizontal stub painted at each attached end.
        int d = 8;

        _line.paint(g2);
        
        if (_sposArrows != null) {
            Point p1 = _line.getStartPoint();
            for (int i=0; i<_sposArrows.length; i++) {
                Point p2 = _sposArrows[i];
                g2.drawLine(p1.x, p1.y, p2.x, p2.y);
            }
        }
        
        if (_eposArrows != null) {
            Point p1 = _line.getEndPoint();
            for (int i=0; i<_eposArrows.length; i++) {
                Point p2 = _eposArrows[i];
                g2.drawLine(p1.x, p1.y, p2.x, p2.y);
            }
        }
        
        if (_start != null) {
            Point p1 = _line.getStartPoint();
            // On an east line the start stub runs 8 pixels left of the start point and the end
            // stub 8 pixels right of the end point; west lines mirror this.
            int p2x = _bLineEast ? p1.x - d : p1.x + d;
            int p2y = p1.y;
            
            g2.drawLine(p1.x, p1.y, p2x, p2y);
            
            // Subtracting half the icon size centers the marker on the point.
            CONNECTOR_IMAGE.paintIcon(c, g2, p1.x - iw, p1.y - ih);
        }
        
        if (_end != null) {
            Point p1 = _line.getEndPoint();
            int p2x = _bLineEast ? p1.x + d : p1.x - d;
            int p2y = p1.y;
            
            g2.drawLine(p1.x, p1.y, p2x, p2y);
            
            CONNECTOR_IMAGE.paintIcon(c, g2, p1.x - iw, p1.y - ih);
        }
    }
    
    public boolean contains(Point p) {
        return _line.contains(p);
    }
    
    /**
     * Any property change recomputes the arrows, so a change of relation type shows on the next
     * paint.
     */
    public void propertyChange(PropertyChangeEvent e) {
        calcArrows();
    }
    
    /**
     * Holds the table pane and column of one end, so its point can be recomputed for either side.
     */
    private static class LinkPoint {
        public TablePane obj;
        public Column column;
        
        public LinkPoint(TablePane obj, Column column) {
            this.obj = obj;
            this.column = column;
        }
        
        public Point getLinkPoint(boolean bEast) {
            return obj.getLinkPoint(column, bEast);
        }
    }
}

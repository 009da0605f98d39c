/*
 * Draws a connector between two points as a chain of quadratic Bezier segments held in the
 * inherited _lines array. initLinesRotate picks the chain's shape from the end-side code ed (1 to
 * 4) and from where the end lies relative to the start. It can then map every point through the
 * inverse of a transform. Arrow placement, hit testing, label placement, translation, drag handles
 * and XML save and load all read or edit that array in place. Drag edits clear _bDefault, after
 * which moving an endpoint tries to reshape only the touching segment instead of rebuilding the
 * route through initLines.
 */
package com.pelvonia.gui.line;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each element this class writes into _lines is a QuadCurve2D, and consecutive segments share
 * endpoints: segment i ends where segment i+1 starts, which the drag handles and getDragPoints
 * rely on.
 */
public class CurvedLink extends LinkLine {

    /**
     * Distance a route runs out from an endpoint before turning; used as the offset of the control
     * points next to spos and epos.
     */
    public static final double PULLOUT_SIZE = 72.0;
    /**
     * Smaller sideways clearance; in case 1 its half (8.5) is the band within which the end counts
     * as directly above the start.
     */
    public static final double ROUND_SIZE   = 17.0;

    public static final String LINK_TYPE = "Curved";

    // construtor 
    public CurvedLink(Point spos, int sd, Point epos, int ed) {
        super(spos, sd, epos, ed);
    }
    public CurvedLink(Point pos, int d, boolean bMoveToEnd) {
        super(pos, d, bMoveToEnd);
    }

    public String getType() {
        return LINK_TYPE;
    }

    /**
     * Builds the segment chain from spos to epos. The ed value chooses the side from which the
     * path enters epos: the last segment's control point lies above epos for 1, left of it for 2,
     * below it for 3 and right of it for 4, or on it in edge cases. Any other ed leaves the list
     * empty, so _lines becomes a zero-length array.
     */
    protected void initLinesRotate(Point spos, Point epos, int ed, AffineTransform at) {
        QuadCurve2D[] lines;

        // Identity test: the path is left empty only when both arguments are the same Point
        // object; equal coordinates in distinct objects still go through the switch.
        if ( spos == epos ) {
            _lines = new QuadCurve2D.Double[0]; return;
        }
        
        final double ROUND_HALF = ROUND_SIZE / 2.0;
        ArrayList list = new ArrayList();
        Point cp1 = new Point(), cp2 = new Point(), cp3 = new Point();

        switch ( ed ) {
          case 1:
            // End lies below the start: two curves meet at the midpoint, the first leaving spos
            // vertically and the second entering epos vertically. Example: spos (0,0), epos
            // (100,200) gives joint (50,100) and controls (0,100) and (100,100).
            if ( epos.getY() > spos.getY() ) {  // 아래
                cp1.setLocation((spos.getX() + epos.getX()) / 2.0, 
                                (spos.getY() + epos.getY()) / 2.0);
                list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                spos.getX(), cp1.getY(), 
                                                cp1.getX(), cp1.getY()));
                list.add(new QuadCurve2D.Double(cp1.getX(), cp1.getY(), 
                                                epos.getX(), cp1.getY(), 
                                                epos.getX(), epos.getY()));
                break;
            }

            // End is level with or above the start. When it is within ROUND_HALF of spos
            // horizontally, the turning point cp2 is pushed sideways so the loop clears the start.
            // Example: spos (100,300), epos (105,100) gives cp2.x = max(117,105)+17 = 134 and
            // cp2.y = 200.
            if (epos.getX() >= spos.getX()-ROUND_HALF && epos.getX() <= spos.getX()+ROUND_HALF) {
                if ( epos.getX() >= spos.getX() ) {  // epos 가 spos 기준선 옆에 위치한 상황에서.. (오른쪽)
                    cp2.setLocation( Math.max(spos.getX()+ROUND_SIZE, epos.getX()) + ROUND_SIZE,
                                     (spos.getY() + epos.getY()) / 2.0 );
                } else {
                    cp2.setLocation( Math.min(spos.getX()-ROUND_SIZE, epos.getX()) - ROUND_SIZE,
                                     (spos.getY() + epos.getY()) / 2.0 );
                }
            } else {
                cp2.setLocation( (spos.getX() + epos.getX()) / 2.0,
                                 (spos.getY() + epos.getY()) / 2.0 );
            }

            // The route first drops PULLOUT_SIZE below spos and finally comes down onto epos from
            // PULLOUT_SIZE above it; for the example above cp1 is (134,372) and cp3 is (134,28).
            cp1.setLocation( cp2.getX(), spos.getY() + PULLOUT_SIZE );
            cp3.setLocation( cp2.getX(), epos.getY() - PULLOUT_SIZE );
            list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                            cp1.getX(), cp1.getY(),
                                            cp2.getX(), cp2.getY()));
            list.add(new QuadCurve2D.Double(cp2.getX(), cp2.getY(), 
                                            cp3.getX(), cp3.getY(),
                                            epos.getX(), epos.getY()));
            break;
          case 2:
            // End is at or below the start. With the end to the right, a single curve bends from
            // vertical to horizontal at control (spos.x, epos.y); otherwise three curves swing
            // left of spos and approach epos from PULLOUT_SIZE to its left.
            if ( spos.getY() <= epos.getY() ) {
                if ( spos.getX() <= epos.getX() ) {
                    list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                    spos.getX(), epos.getY(), 
                                                    epos.getX(), epos.getY()));
                } else {
                    // t is a third of the vertical drop; it sets how far the first control point
                    // sits below spos and how far above epos the final curve begins.
                    double t = (epos.getY() - spos.getY()) / 3.0;
                    list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                    spos.getX(), spos.getY() + t, 
                                                    spos.getX()-ROUND_SIZE, spos.getY()+PULLOUT_SIZE));
                    list.add(new QuadCurve2D.Double(spos.getX()-ROUND_SIZE, spos.getY()+PULLOUT_SIZE, 
                                                    Math.min(spos.getX()-ROUND_SIZE, epos.getX()-PULLOUT_SIZE), spos.getY()+PULLOUT_SIZE, 
                                                    epos.getX()-PULLOUT_SIZE, epos.getY() - t));
                    list.add(new QuadCurve2D.Double(epos.getX()-PULLOUT_SIZE, epos.getY() - t, 
                                                    epos.getX()-PULLOUT_SIZE, epos.getY(), 
                                                    epos.getX(), epos.getY()));
                }
            } else {
                // End is above the start and to its right. If it is closer than PULLOUT_SIZE
                // horizontally, the path drops below spos, crosses back left of epos and meets it
                // from PULLOUT_SIZE left: for spos (0,200), epos (40,0), cp1 is (17,272), cp3 is
                // (-32,0) and cp2 is their midpoint (-7.5,136).
                if ( spos.getX() <= epos.getX() ) {
                    if ( epos.getX() < spos.getX()+PULLOUT_SIZE ) {

                        cp1.setLocation( spos.getX()+ROUND_SIZE, spos.getY()+PULLOUT_SIZE );
                        cp3.setLocation( epos.getX()-PULLOUT_SIZE, epos.getY() );
                        cp2.setLocation( (cp1.getX() + cp3.getX()) / 2.0,
                                         (cp1.getY() + cp3.getY()) / 2.0 );

                        list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                        spos.getX(), cp1.getY(), 
                                                        cp1.getX(), cp1.getY()));
                        list.add(new QuadCurve2D.Double(cp1.getX(), cp1.getY(), 
                                                        cp1.getX(), cp2.getY(), 
                                                        cp2.getX(), cp2.getY()));
                        list.add(new QuadCurve2D.Double(cp2.getX(), cp2.getY(), 
                                                        cp2.getX(), epos.getY(), 
                                                        epos.getX(), epos.getY()));
                    } else {
                        // Enough horizontal room: the span is cut in thirds, and the vertical turn
                        // cp2 sits two thirds of the way across, halfway between the dropped level
                        // and epos.y.
                        double t = (epos.getX() - spos.getX()) / 3.0;
                        cp1.setLocation(spos.getX()+t, spos.getY()+PULLOUT_SIZE);
                        cp2.setLocation(spos.getX() + t*2.0, (cp1.getY() + epos.getY()) / 2.0);

                        list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                        spos.getX(), cp1.getY(), 
                                                        cp1.getX(), cp1.getY()));
                        list.add(new QuadCurve2D.Double(cp1.getX(), cp1.getY(), 
                                                        cp2.getX(), cp1.getY(), 
                                                        cp2.getX(), cp2.getY()));
                        list.add(new QuadCurve2D.Double(cp2.getX(), cp2.getY(), 
                                                        cp2.getX(), epos.getY(), 
                                                        epos.getX(), epos.getY()));
                    }
                } else {

                    // End is above and left of the start: the turn column cp2.x is at least
                    // PULLOUT_SIZE left of both epos and cp1, so the last curve reaches epos from
                    // its left.
                    cp1.setLocation(spos.getX()-PULLOUT_SIZE, spos.getY()+PULLOUT_SIZE);
                    cp2.setLocation(Math.min(epos.getX()-PULLOUT_SIZE, cp1.getX()-PULLOUT_SIZE), (spos.getY() + epos.getY()) / 2.0);

                    list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                    spos.getX(), cp1.getY(), 
                                                    cp1.getX(), cp1.getY()));
                    list.add(new QuadCurve2D.Double(cp1.getX(), cp1.getY(), 
                                                    cp2.getX(), cp1.getY(), 
                                                    cp2.getX(), cp2.getY()));
                    list.add(new QuadCurve2D.Double(cp2.getX(), cp2.getY(), 
                                                    cp2.getX(), epos.getY(), 
                                                    epos.getX(), epos.getY()));
                }
            }
            break;
          case 3:
            // U-shaped path: the joint sits midway across and PULLOUT_SIZE below the lower
            // endpoint, so both ends are met vertically from beneath; spos (0,0), epos (100,50)
            // gives joint (50,122).
            cp1.setLocation((spos.getX() + epos.getX()) / 2.0, 
                            Math.max(spos.getY() + PULLOUT_SIZE, 
                                     epos.getY() + PULLOUT_SIZE));
            list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                            spos.getX(), cp1.getY(),
                                            cp1.getX(), cp1.getY()));
            list.add(new QuadCurve2D.Double(cp1.getX(), cp1.getY(),
                                            epos.getX(), cp1.getY(), 
                                            epos.getX(), epos.getY()));
            break;
          case 4:
            // Mirror image of case 2 toward the right: paths approach epos from its right side,
            // with columns offset by +PULLOUT_SIZE instead of minus.
            if ( spos.getY() <= epos.getY() ) {
                if ( epos.getX() <= spos.getX() ) {
                    list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                    spos.getX(), epos.getY(), 
                                                    epos.getX(), epos.getY()));
                } else {
                    double t = (epos.getY() - spos.getY()) / 3.0;       // 수평 구간 기준점

                    // cp1 and cp2 sit one and two thirds of the way down the drop, PULLOUT_SIZE
                    // right of spos and of epos respectively.
                    cp1.setLocation(spos.getX()+PULLOUT_SIZE, spos.getY()+t);
                    cp2.setLocation(epos.getX()+PULLOUT_SIZE, spos.getY() + t*2.0);

                    list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                    spos.getX(), cp1.getY(), 
                                                    cp1.getX(), cp1.getY()));
                    list.add(new QuadCurve2D.Double(cp1.getX(), cp1.getY(), 
                                                    cp2.getX(), cp1.getY(),
                                                    cp2.getX(), cp2.getY()));
                    list.add(new QuadCurve2D.Double(cp2.getX(), cp2.getY(), 
                                                    cp2.getX(), epos.getY(),
                                                    epos.getX(), epos.getY()));
                }
            } else {
                if ( epos.getX() <= spos.getX() ) {

                    double t = (spos.getX() - epos.getX()) / 3.0;           // 수직 구간 기준점

                    // Example: spos (300,200), epos (0,0) gives t = 100, cp1 (200,272) and cp2
                    // (100,136).
                    cp1.setLocation(spos.getX()-t, spos.getY()+PULLOUT_SIZE);
                    cp2.setLocation(spos.getX()-t*2.0, (cp1.getY() + epos.getY()) / 2.0);


                    list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                    spos.getX(), cp1.getY(), 
                                                    cp1.getX(), cp1.getY()));
                    list.add(new QuadCurve2D.Double(cp1.getX(), cp1.getY(), 
                                                    cp2.getX(), cp1.getY(), 
                                                    cp2.getX(), cp2.getY()));
                    list.add(new QuadCurve2D.Double(cp2.getX(), cp2.getY(), 
                                                    cp2.getX(), epos.getY(), 
                                                    epos.getX(), epos.getY()));
                } else {

                    cp1.setLocation(spos.getX()+PULLOUT_SIZE, spos.getY()+PULLOUT_SIZE);
                    // Turn column is at least PULLOUT_SIZE right of both epos and cp1.
                    cp2.setLocation(Math.max(epos.getX()+PULLOUT_SIZE, cp1.getX()+PULLOUT_SIZE), (spos.getY() + epos.getY()) / 2.0);

                    list.add(new QuadCurve2D.Double(spos.getX(), spos.getY(), 
                                                    spos.getX(), cp1.getY(), 
                                                    cp1.getX(), cp1.getY()));
                    list.add(new QuadCurve2D.Double(cp1.getX(), cp1.getY(), 
                                                    cp2.getX(), cp1.getY(), 
                                                    cp2.getX(), cp2.getY()));
                    list.add(new QuadCurve2D.Double(cp2.getX(), cp2.getY(), 
                                                    cp2.getX(), epos.getY(), 
                                                    epos.getX(), epos.getY()));
                }
            }
            break;
        }

        lines = new QuadCurve2D[list.size()];
        lines = (QuadCurve2D[])list.toArray(lines);

        // With a transform, each segment's three points are replaced in place by their images
        // under the inverse transform; a non-invertible transform leaves that segment as computed.
        if ( at != null ) {
            for ( int i = 0; i < lines.length; i++ ) {

                Point2D p1 = lines[i].getP1();
                Point2D p2 = lines[i].getP2();
                Point2D cp = lines[i].getCtrlPt();

                try {
                    p1 = at.inverseTransform(p1, p1);
                    p2 = at.inverseTransform(p2, p2);
                    cp = at.inverseTransform(cp, cp);
                    lines[i].setCurve(p1, cp, p2);

                } catch ( NoninvertibleTransformException e ) { } 
            }
        }

        // Assigned only after the optional inverse mapping has been applied.
        _lines = lines;
    }

    /**
     * Aims the arrowhead along the last segment whose endpoints differ, searching backward from
     * the end. Three 12-unit steps along the control polygon approximate the curve's tail, so the
     * arrow follows its bend rather than the chord.
     */
    protected void initArrow() {
        if ( _lines != null && isDrawArrow() ) {

            boolean bInit = false;
            QuadCurve2D l;
            Point2D p0, p1, p2, p3;
            for ( int i = _lines.length-1; i >= 0; i-- ) {

                l = (QuadCurve2D)_lines[i];
                // A segment whose start and end coincide gives no direction and is skipped.
                if ( l.getX1() != l.getX2() || l.getY1() != l.getY2() ) {
                    p0 = l.getP2();                                 // 체결선의 끝점
                    p1 = calcPoint(p0, l.getCtrlPt(), 12.0);        // 끝점에서 컨트롤점 방향으로 12만큼 이동한 점
                    p2 = calcPoint(l.getCtrlPt(), l.getP1(), 12.0);  // 컨트롤점에서 시작점 방향으로 12만큼 이동한 점
                    p3 = calcPoint(p1, p2, 12.0);                   // p1에서 p2 방향으로 12만큼 이동한 점
                    initArrow(p3.getX(), p3.getY(), p0.getX(), p0.getY());  // 화살표 위치와 방향 설정
                    bInit = true;    
                    break;
                }
            }

            // No usable segment: both arrow lines are set to zero length at the origin.
            if ( ! bInit ) {
                _arrows[0].setLine( 0, 0, 0, 0 );
                _arrows[1].setLine( 0, 0, 0, 0 ); 
            }
        }
    }

    /**
     * Returns the point len units from p1 toward p2, extrapolating past p2 when len exceeds their
     * distance. Example: p1 (0,0), p2 (30,40), len 12 gives d 50 and (7.2,9.6). Coincident points
     * return p1 itself, not a copy.
     */
    private Point2D calcPoint(Point2D p1, Point2D p2, double len) {

        double d = Point2D.distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());

        if ( d == 0.0 ) return p1;

        double x = p1.getX() + len / d * (p2.getX() - p1.getX());
        double y = p1.getY() + len / d * (p2.getY() - p1.getY());
        return new Point2D.Double(x, y);
    }

    /**
     * After a manual edit, the first segment is stretched in place, keeping the user's control
     * point, only if the new start stays in the same quadrant around that segment's end as the old
     * start. Otherwise, or while _bDefault holds, the whole route is rebuilt. Example: end
     * (100,100), old start (0,0), new start (10,-5) passes both comparisons.
     */
    protected void doSetStartPoint(final Point p) {
        QuadCurve2D l1;

        if ( ! _bDefault ) {
            l1 = (QuadCurve2D)_lines[0];
            Point2D p1 = l1.getP1(), p2 = l1.getP2();
            if ( (p1.getX()>p2.getX()) == (p.getX()>p2.getX()) &&
                 (p1.getY()>p2.getY()) == (p.getY()>p2.getY()) ) {
         
                l1.setCurve(p, l1.getCtrlPt(), p2);
                // The arrow is derived from the last segment, which is this one only when there is
                // a single segment.
                if ( _lines.length == 1 ) initArrow();
                return;
            }
        }
        initLines();
    }

    /**
     * Same quadrant rule as doSetStartPoint, judged around the last segment's start; the arrow is
     * refreshed each time because the end it points at has moved.
     */
    protected void doSetEndPoint(final Point p) {
        QuadCurve2D l1;

        if ( ! _bDefault ) {
            l1 = (QuadCurve2D)_lines[_lines.length-1];
            Point2D p1 = l1.getP1(), p2 = l1.getP2();
            if ( (p1.getX()>p2.getX()) == (p1.getX()>p.getX()) &&
                 (p1.getY()>p2.getY()) == (p1.getY()>p.getY()) ) {
         
                l1.setCurve(p1, l1.getCtrlPt(), p);
                initArrow();
                return;
            }
        }
        initLines();
    }

    /**
     * Translates every point of every segment, control points included, by (x,y); curves keep
     * their shape and _bDefault is untouched.
     */
    protected void doMove( final int x, final int y ) {
        if ( _lines == null ) return;
        for(int i = 0; i < _lines.length; i++ ) {
            QuadCurve2D l = (QuadCurve2D)_lines[i];
            l.setCurve(l.getX1() + x, l.getY1() + y,
                       l.getCtrlX() + x, l.getCtrlY() + y,
                       l.getX2() + x, l.getY2() + y );
        }
    }

    //===============================================================
    // DragHandle
    //===============================================================
    public Point2D[] getDragPoints() {

        // Returns 2n-1 points for n segments: control points at even indices and shared joints at
        // odd ones, leaving out the two outer endpoints. For three segments the order is ctrl0,
        // joint0, ctrl1, joint1, ctrl2.
        if ( _lines == null || _lines.length==0 ) return null;

        Point2D[] ret = new Point2D[_lines.length * 2 - 1];
        QuadCurve2D l;
        for ( int i = 0; i < _lines.length; i++ ) {
            l = (QuadCurve2D)_lines[i];
            ret[i*2] = l.getCtrlPt();
            if ( i != _lines.length-1 ) ret[i*2+1] = l.getP2();
        }

        return ret;
    }
 
    /**
     * Same layout as getDragPoints, so the handle at each index moves the point listed at that
     * index.
     */
    protected DragHandle[] doGetDragHandles() {

        if ( _lines == null || _lines.length == 0 ) return null;

        DragHandle[] ret = new DragHandle[_lines.length * 2 - 1];
        for ( int i = 0; i < _lines.length; i++ ) {
            ret[i*2] = new ControlHandle(i);
            if ( i != _lines.length-1 ) ret[i*2+1] = new ConnectHandle(i);
        }

        return ret;
    }

    /**
     * Moves one segment's control point; it reads _lines at each call, so it acts on whichever
     * array is current at that time.
     */
    private class ControlHandle extends DragHandle {
        private int _index;    

        public ControlHandle(int idx) {
            _index = idx;
        }
        public Point2D getPoint() {
            QuadCurve2D l = (QuadCurve2D)_lines[_index];
            return l.getCtrlPt();
        }
        public void setPoint(double x, double y) {
            QuadCurve2D l = (QuadCurve2D)_lines[_index];
            l.setCurve(l.getX1(), l.getY1(), x, y, l.getX2(), l.getY2());
            // Marks the route as user-shaped, so later endpoint moves try to preserve it.
            _bDefault = false;
            initArrow();
        }
    }

    /**
     * Drags the joint between segment _index and the next one, rewriting both so the chain stays
     * connected.
     */
    private class ConnectHandle extends DragHandle {
        private int _index;    

        public ConnectHandle( int idx ) {
            _index = idx;
        }
        public Point2D getPoint() {
            QuadCurve2D l = (QuadCurve2D)_lines[_index];
            return l.getP2();
        }
        public void setPoint(double x, double y) {
            QuadCurve2D l1 = (QuadCurve2D)_lines[_index];
            QuadCurve2D l2 = (QuadCurve2D)_lines[_index+1];
            l1.setCurve(l1.getX1(), l1.getY1(), l1.getCtrlX(), 
                        l1.getCtrlY(), x, y);
            l2.setCurve(x, y, l2.getCtrlX(), l2.getCtrlY(), 
                        l2.getX2(), l2.getY2());
            _bDefault = false;
            initArrow();
        }
    }


    //---------------------------------------------------------------
    // override methods for storing/loading from xml
    //---------------------------------------------------------------
    protected void assignShapesTo(Element el) {
        // Writes one Shape child per segment, in el's namespace and with el's prefix. Coordinates
        // are stored as offsets from the start point, so a saved path follows the link when it is
        // restored at another position. Example: start (100,50) and a control point at (130,90)
        // give cx 30, cy 40.
        if ( _lines == null ) return;

        Document doc = el.getOwnerDocument();
        String nsuri = el.getNamespaceURI();
        String prefix = el.getPrefix();
        String qname = (prefix == null ? "Shape" : prefix + ":" + "Shape");
        Point spos = getStartPoint();

        for ( int i = 0; i < _lines.length; i++ ) {
            QuadCurve2D l = (QuadCurve2D)_lines[i];
            Element shape = doc.createElementNS(nsuri, qname);

            double sx = l.getX1() - spos.getX(), sy = l.getY1() - spos.getY();
            double cx = l.getCtrlX() - spos.getX(), cy = l.getCtrlY() - spos.getY();
            double ex = l.getX2() - spos.getX(), ey = l.getY2() - spos.getY();

            shape.setAttribute("sx", Double.toString(sx));
            shape.setAttribute("sy", Double.toString(sy));
            shape.setAttribute("cx", Double.toString(cx));
            shape.setAttribute("cy", Double.toString(cy));
            shape.setAttribute("ex", Double.toString(ex));
            shape.setAttribute("ey", Double.toString(ey));
            el.appendChild(shape);
        }
    }

    protected final void assignShapes(Element el) {
        // Reverse of assignShapesTo: offsets from Shape children are added to the current start
        // point. A child with any unparsable attribute is skipped, and if none parse the route is
        // rebuilt with initLines.
        String nsuri = el.getNamespaceURI();
        QuadCurve2D[] temp;
        ArrayList list = null;

        Node node = el.getFirstChild();
        Point spos = getStartPoint();

        for ( ; node != null; node = node.getNextSibling() ) {
            if (isQName(node, nsuri, "Shape")) {
                Element child = (Element)node;
                try {
                    double sx = Double.parseDouble(child.getAttribute("sx")) + spos.getX();
                    double sy = Double.parseDouble(child.getAttribute("sy")) + spos.getY();
                    double cx = Double.parseDouble(child.getAttribute("cx")) + spos.getX();
                    double cy = Double.parseDouble(child.getAttribute("cy")) + spos.getY();
                    double ex = Double.parseDouble(child.getAttribute("ex")) + spos.getX();
                    double ey = Double.parseDouble(child.getAttribute("ey")) + spos.getY();

                    if (list == null) list = new ArrayList();
                    list.add(new QuadCurve2D.Double(sx, sy, cx, cy, ex, ey));
                } catch (NumberFormatException e) { }
            }
        }
        if ( list != null ) {
            temp = new QuadCurve2D[list.size()];
            list.toArray(temp);
            _lines = temp;
            QuadCurve2D lastLine = temp[temp.length-1];
            // Only the end is reattached: if the restored last segment misses the current _epos,
            // its end is moved there while its control point is kept.
            if ( ! _epos.equals(lastLine.getP2()) ) {
                lastLine.setCurve(lastLine.getP1(), lastLine.getCtrlPt(), _epos);
            }
        } else {
            initLines();
        }
    }

    protected Point getLabelLocation( Rectangle2D r, Point p ) {
        // Single segment: p3 is the de Casteljau midpoint, the curve's point at parameter 0.5; for
        // start (0,0), control (0,100), end (100,100) it is (25,75). Several segments: the label
        // sits on the last joint. The result is then shifted by half of r's size so the label box
        // is centred there, written into p and returned.
        QuadCurve2D[] lines = (QuadCurve2D[])_lines;
        QuadCurve2D l ;
        if ( lines.length == 1) {
            l = lines[0];
            Point2D p1 = calcPoint(l.getP2(), l.getCtrlPt(), 
                                   Point2D.distance(l.getX2(), l.getY2(), l.getCtrlX(), l.getCtrlY())/2.0);
            Point2D p2 = calcPoint(l.getP1(), l.getCtrlPt(), 
                                   Point2D.distance(l.getX1(), l.getY1(), l.getCtrlX(), l.getCtrlY())/2.0);
            Point2D p3 = calcPoint(p1, p2, 
                                   Point2D.distance(p1.getX(), p1.getY(), p2.getX(), p2.getY())/2.0); 
 
            p.x = (int)p3.getX();
            p.y = (int)p3.getY();
        } else {
            l = lines[lines.length-1];
            p.x = (int)l.getX1();
            p.y = (int)l.getY1();
        }
        p.x = (int)(p.x - r.getWidth()/2.0);
        p.y = (int)(p.y - r.getHeight()/2.0);
        return p;
    }

    public boolean contains(double x, double y) {
        // Vertical or horizontal segments with collinear control points enclose no area, so they
        // count as hit within 1.0 of the line segment. Other segments use QuadCurve2D.contains,
        // which tests the region between the curve and its chord rather than a band along the
        // stroke.
        if ( _lines == null ) return false;
        QuadCurve2D l;
        for ( int i = 0; i < _lines.length; i++ ) {
            l = (QuadCurve2D)_lines[i];
            if ( l.getX1() == l.getX2() && l.getX1() == l.getCtrlX() ) {
                if ( Line2D.ptSegDist(l.getX1(), l.getY1(), 
                                      l.getX2(), l.getY2(), 
                                      x, y) <= 1.0 ) return true;
            } else if ( l.getY1() == l.getY2() && l.getY1() == l.getCtrlY() ) {
                if ( Line2D.ptSegDist(l.getX1(), l.getY1(), 
                                      l.getX2(), l.getY2(), 
                                      x, y) <= 1.0 ) return true;
            } else if ( l.contains(x, y) ) {
                return true;
            }
        }
        return false;
    }
}

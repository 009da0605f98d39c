/*
 * An abstract connector shape: a line from a start point to an end point, each with a compass
 * direction, drawn as a list of segment shapes in _lines plus an optional two-stroke arrowhead at
 * the far end. Any change to points or directions runs initLines, which rotates the geometry so
 * the start direction becomes south and passes it to the initLinesRotate hook (empty here) to
 * build the segments; it then places the arrowhead and drops the cached drag handles. Shape
 * queries and painting go through the segments, and the path iterator chains segments and then
 * arrowhead strokes. Lines can be cloned, copied with assign, and saved to or loaded from DOM
 * elements as offsets from the start point.
 */
package com.pelvonia.gui.line;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements Shape so paint can hand the line itself to Graphics2D.draw, which walks it through
 * getPathIterator.
 */
public abstract class LinkLine implements Shape, Cloneable {
    /**
     * The four real directions run N=1, W=2, S=3, E=4 in a fixed cycle; initLines depends on this
     * order when it shifts the end direction by quarter turns modulo 4.
     */
    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_NORTH = 1;
    public static final int DIRECTION_WEST = 2;
    public static final int DIRECTION_SOUTH = 3;
    public static final int DIRECTION_EAST = 4;

    /**
     * Arrowhead stroke length in pixels, measured back from the tip along the last segment;
     * shorter segments use their own length instead.
     */
    public static final double ARROW_SIZE = 12;
    public static final double ARROW_ANGLE = 0.5;

    public static final double CONTAINS_DIST = 1;

    /**
     * Constructors copy the given points, so the line owns these objects; getStartPoint and
     * getEndPoint return them directly, and changing a returned point alters the line without
     * rebuilding its segments.
     */
    protected Point _spos;
    protected Point _epos;
    protected int _startDirection;
    protected int _endDirection;

    /**
     * Only the four real directions convert; DIRECTION_UNKNOWN or any other value throws
     * IllegalStateException.
     */
    public static String directionToStr(int direction) {
        switch (direction) {
        case DIRECTION_NORTH:
            return "N";
        case DIRECTION_WEST:
            return "W";
        case DIRECTION_SOUTH:
            return "S";
        case DIRECTION_EAST:
            return "E";
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Unlike directionToStr, this never throws on an unrecognised code: anything but "N", "W", "S"
     * or "E" maps to DIRECTION_UNKNOWN. A null argument throws NullPointerException.
     */
    public static int strToDirection(String str) {
        if (str.equals("N")) {
            return DIRECTION_NORTH;
        }
        else if (str.equals("W")) {
            return DIRECTION_WEST;
        }
        else if (str.equals("S")) {
            return DIRECTION_SOUTH;
        }
        else if (str.equals("E")) {
            return DIRECTION_EAST;
        }
        else {
            return DIRECTION_UNKNOWN;
        }
    }

    /**
     * Set back to true by every initLines run; assign copies it from the source when the source
     * already has segments.
     */
    protected boolean _bDefault = true;

    /**
     * Holds exactly two barb lines while arrows are enabled, otherwise null; initArrow writes into
     * these objects instead of replacing them.
     */
    protected Line2D[] _arrows;
    /**
     * Lazily built cache of drag handles, cleared whenever geometry changes so it is rebuilt from
     * the new segments.
     */
    protected DragHandle[] _handles;

    /**
     * Stays null until a subclass or assignShapes fills it; every Shape query treats null as an
     * empty line.
     */
    protected Shape[] _lines = null;

    private boolean _bMoveToEnd = true;
    private boolean _bDrawArrow = false;
    private Color _color = Color.black;
    private Stroke _stroke = null;
    private boolean _bDrawHandles = false;
    private Label _label = null;

    /**
     * Scratch point that paint passes to getLabelLocation, so a label can be placed without
     * allocating a point on each repaint.
     */
    private Point _pTemp = new Point();

    /**
     * setDrawArrow(true) must run before initLines, because initArrow writes into the _arrows
     * array it allocates. initLines runs a subclass's initLinesRotate override before that
     * subclass's own field initializers have run.
     */
    public LinkLine(Point spos, int sd, Point epos, int ed) {
        setDrawArrow(true);

        _spos = new Point(spos);
        _epos = new Point(epos);
        _startDirection = sd;
        _endDirection = ed;

        initLines();
    }

    /**
     * Starts a line being dragged out from one point: both ends sit at pos. The fixed end gets
     * direction d and the moving end gets a placeholder, NORTH for a moving end point or SOUTH for
     * a moving start point, which setDragDirection can later replace.
     */
    public LinkLine(Point pos, int d, boolean bMoveToEnd) {
        setDrawArrow(true);

        _spos = new Point(pos);
        _epos = new Point(pos);
        _bMoveToEnd = bMoveToEnd;
        if (bMoveToEnd) {
            _startDirection = d;
            _endDirection = DIRECTION_NORTH;
        }
        else {
            _startDirection = DIRECTION_SOUTH;
            _endDirection = d;
        }

        initLines();
    }

    public abstract String getType();

    public boolean isDrawArrow() {
        return _bDrawArrow;
    }

    /**
     * Reallocates only when the flag changes. Re-enabling arrows gives zero-length barbs until
     * initLines or initArrow runs again.
     */
    public void setDrawArrow(boolean drawArrow) {
        if (_bDrawArrow != drawArrow) {
            _bDrawArrow = drawArrow;
            if (drawArrow) {
                _arrows = new Line2D[2];
                _arrows[0] = new Line2D.Double();
                _arrows[1] = new Line2D.Double();
            }
            else {
                _arrows = null;
            }
        }
    }

    public Point getStartPoint() {
        return _spos;
    }

    public Point getEndPoint() {
        return _epos;
    }

    public int getStartDirection() {
        return _startDirection;
    }

    public int getEndDirection() {
        return _endDirection;
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(Color color) {
        _color = color;
    }

    public Stroke getStroke() {
        return _stroke;
    }

    public void setStroke(Stroke stroke) {
        _stroke = stroke;
    }

    /**
     * The equality check skips a rebuild when the point is unchanged. This overload passes the
     * caller's point to the hook, while the int overload passes the internal _spos.
     */
    public void setStartPoint(Point point) {
        if (!_spos.equals(point)) {
            _spos.setLocation(point);
            doSetStartPoint(point);
        }
    }

    public void setStartPoint(int x, int y) {
        if (_spos.x != x || _spos.y != y) {
            _spos.setLocation(x, y);
            doSetStartPoint(_spos);
        }
    }

    /**
     * By default any endpoint change rebuilds the whole route; subclasses may override this to
     * adjust their segments more cheaply.
     */
    protected void doSetStartPoint(Point point) {
        initLines();
    }

    public void setEndPoint(Point point) {
        if (!_epos.equals(point)) {
            _epos.setLocation(point);
            doSetEndPoint(point);
        }
    }

    public void setEndPoint(int x, int y) {
        if (_epos.x != x || _epos.y != y) {
            _epos.setLocation(x, y);
            doSetEndPoint(_epos);
        }
    }

    protected void doSetEndPoint(Point point) {
        initLines();
    }

    /**
     * Moves the line rigidly by the offset from the old start to p, shifting segments and barbs in
     * place rather than re-routing, so custom segment layouts are kept. For example, start (10,10)
     * moved to (15,7) gives offset (5,-3), and an end at (40,20) becomes (45,17).
     */
    public void move(Point p) {
        int x = p.x - _spos.x;
        int y = p.y - _spos.y;
        _spos.setLocation(p);
        _epos.translate(x, y);

        doMove(x, y);

        if (_arrows != null) {
            for (int i = 0; i < _arrows.length; i++) {
                Line2D l = _arrows[i];
                l.setLine(l.getX1() + x, l.getY1() + y,
                        l.getX2() + x, l.getY2() + y);
            }
        }

        // Handle positions are now stale, so the cache is dropped rather than translated.
        _handles = null;
    }

    /**
     * Casts every segment to Line2D, so a subclass that stores other Shape types must override
     * this.
     */
    protected void doMove(int x, int y) {
        if (_lines == null) {
            return;
        }

        for (int i = 0; i < _lines.length; i++) {
            Line2D l = (Line2D)_lines[i];
            l.setLine(l.getX1() + x, l.getY1() + y,
                    l.getX2() + x, l.getY2() + y);
        }
    }

    /**
     * Re-routes only when the direction actually changes, and that also resets _bDefault and the
     * handle cache.
     */
    public void setStartDirection(int direction) {
        if (_startDirection != direction) {
            _startDirection = direction;
            initLines();
        }
    }

    public void setEndDirection(int direction) {
        if (_endDirection != direction) {
            _endDirection = direction;
            initLines();
        }
    }

    public boolean isDefault() {
        return _bDefault;
    }

    void setDefault(boolean value) {
        _bDefault = value;
    }

    public boolean isMoveToEnd() {
        return _bMoveToEnd;
    }

    /**
     * Moves whichever end isMoveToEnd marks as the dragged one. It always re-routes, even when the
     * point is unchanged.
     */
    public void setDragPoint(Point p) {
        if (_bMoveToEnd) {
            _epos.setLocation(p);
        }
        else {
            _spos.setLocation(p);
        }

        initLines();
    }

    public void setDragDirection(int direction) {
        if (_bMoveToEnd) {
            setEndDirection(direction);
        }
        else {
            setStartDirection(direction);
        }
    }

    public int getDragDirection() {
        return _bMoveToEnd ? _endDirection : _startDirection;
    }

    public Label getLabel() {
        return _label;
    }

    public void setLabel(Label label) {
        _label = label;
    }

    /**
     * Normalises the geometry so the start direction points south before routing. Both points are
     * rotated by pi for NORTH, pi/2 for EAST and 3pi/2 for any other non-south value, and the end
     * direction shifts by the matching number of steps around the N-W-S-E cycle. For example,
     * start NORTH with end WEST (2) becomes 2+2=4, EAST, which matches a half turn.
     */
    protected void initLines() {
        Point spos = _spos;
        Point epos = _epos;
        int sd = _startDirection;
        int ed = _endDirection;
        AffineTransform at = null;

        // For a south start no rotation is needed, so the points pass through unchanged and at
        // stays null.
        if (sd != DIRECTION_SOUTH) {
            Point[] src = {spos, epos};
            Point[] dest = new Point[2];

            for (int i = 0; i < dest.length; i++) {
                dest[i] = new Point();
            }

            at = new AffineTransform();
            double theta = sd == DIRECTION_NORTH ?
                    Math.PI :
                        sd == DIRECTION_EAST ?
                                (Math.PI / 2) : (3 * Math.PI / 2);

                    at.setToRotation(theta);
                    // Writing into Point objects rounds each rotated coordinate to an int, which
                    // absorbs the tiny floating-point error that sine and cosine of these angles
                    // leave.
                    at.transform(src, 0, dest, 0, src.length);

                    spos = dest[0];
                    epos = dest[1];

                    switch (_startDirection) {
                    case DIRECTION_NORTH:
                        ed += 2;
                        break;
                    case DIRECTION_WEST:
                        ++ed;
                        break;
                    case DIRECTION_EAST:
                        ed += 3;
                        break;
                    }
                    // Wraps values past EAST back into 1..4; for example EAST start with end EAST
                    // gives 4+3=7, then 3, SOUTH.
                    if (ed > DIRECTION_EAST) {
                        ed -= DIRECTION_EAST;
                    }
        }

        // The hook receives the rotated points and direction, plus the rotation used to reach them
        // (null when none was applied).
        initLinesRotate(spos, epos, ed, at);

        initArrow();

        // A fresh route replaces any custom layout, so the line counts as default again and its
        // old handles are invalid.
        _bDefault = true;
        _handles = null;
    }

    protected void initLinesRotate(Point spos, Point epos, int ed, AffineTransform at) {
    }

    /**
     * Places the arrowhead on the last segment that is a Line2D of nonzero length, searching
     * backward from the end. If no such segment exists, both barbs collapse to a zero-length line
     * at the origin, which draws nothing.
     */
    protected void initArrow() {
        if (_lines == null || !_bDrawArrow) {
            return;
        }

        boolean bInit = false;
        for (int i = _lines.length - 1; i >= 0; i--) {
            if (!(_lines[i] instanceof Line2D)) {
                continue;
            }

            Line2D l = (Line2D)_lines[i];
            if (l.getX1() != l.getX2() || l.getY1() != l.getY2()) {
                initArrow(l.getX1(), l.getY1(), l.getX2(), l.getY2());

                bInit = true;
                break;
            }
        }

        if (!bInit) {
            _arrows[0].setLine(0, 0, 0, 0);
            _arrows[1].setLine(0, 0, 0, 0);
        }
    }

    /**
     * Computes barbs at the tip (x2,y2). (xc,yc) lies d back along the segment, and each barb ends
     * at that base point pushed sideways by half the base-to-tip vector. For segment (0,0)-(0,20):
     * l=20, d=12, base (0,8), half vector (0,6), so the barbs end at (-6,8) and (6,8). Zero-length
     * input would divide by zero, which the caller filters out.
     */
    protected void initArrow(double x1, double y1, double x2, double y2) {
        double l = Point2D.distance(x1, y1, x2, y2);
        double d = Math.min(l, ARROW_SIZE);
        double xc = x2 + (d / l) * (x1 - x2);
        double yc = y2 + (d / l) * (y1 - y2);
        double xd = .5 * (x2 - xc);
        double yd = .5 * (y2 - yc);

        _arrows[0].setLine(x2, y2, xc-yd, yc+xd);
        _arrows[1].setLine(x2, y2, xc+yd, yc-xd);
    }

    /**
     * Uses the cached handles when present. Otherwise it tests p against a box the size of
     * DragHandle.ICON centred on each drag point, with edges inclusive, without building the
     * handle cache.
     */
    public boolean isDragPoint(Point p) {
        if (_handles != null) {
            for (int i = 0; i < _handles.length; i++) {
                if (_handles[i].contains(p)) {
                    return true;
                }
            }

            return false;
        }

        Point2D[] ps = getDragPoints();
        if (ps == null) {
            return false;
        }

        int h = DragHandle.ICON.getIconHeight() / 2;
        int w = DragHandle.ICON.getIconWidth() / 2;

        double x = p.getX();
        double y = p.getY();
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].getX() - w <= x && ps[i].getX() + w >= x &&
                ps[i].getY() - h <= y && ps[i].getY() + h >= y) {
                return true;
            }
        }

        return false;
    }

    public boolean isDrawHandles() {
        return _bDrawHandles;
    }

    /**
     * Turning handles off drops the cache; turning them on builds nothing until getDragHandles is
     * next called, for example from paint.
     */
    public void setDrawHandles(boolean drawHandles) {
        if (_bDrawHandles != drawHandles) {
            _bDrawHandles = drawHandles;
            if (!drawHandles) {
                _handles = null;
            }
        }
    }

    public abstract Point2D[] getDragPoints();

    protected abstract DragHandle[] doGetDragHandles();

    /**
     * Builds handles on first use and reuses them until a geometry change, setDrawHandles(false),
     * clearDragHandles, clone or assign clears them. A null result from doGetDragHandles is not
     * cached, so the subclass is asked again on the next call.
     */
    public DragHandle[] getDragHandles() {
        if (_handles == null) {
            _handles = doGetDragHandles();
        }

        return _handles;
    }

    /**
     * When handles overlap, the first one in array order that contains p is returned.
     */
    public DragHandle getDragHandle(Point p) {
        if (_handles == null) {
            _handles = doGetDragHandles();
        }

        if (_handles == null) {
            return null;
        }

        for (int i = 0; i < _handles.length; i++) {
            if (_handles[i].contains(p)) {
                return _handles[i];
            }
        }

        return null;
    }

    public void clearDragHandles() {
        _handles = null;
    }

    /**
     * Saves the graphics colour, stroke and font and restores them at the end, so painting leaves
     * the context as it found it. A null stroke keeps whatever stroke the context already has.
     */
    public void paint(Graphics2D g2) {
        Color oc = g2.getColor();
        Stroke os = g2.getStroke();

        g2.setColor(_color);
        if (_stroke != null) {
            g2.setStroke(_stroke);
        }

        // Drawing this object walks LinkLineIterator, so segments and arrowhead barbs are stroked
        // in one call.
        g2.draw(this);

        if (_bDrawHandles) {
            DragHandle[] handles = getDragHandles();
            if (handles != null) {
                for (int i = 0; i < handles.length; i++) {
                    handles[i].paint(g2);
                }
            }
        }

        if (_label != null && _label.getText() != null) {
            Font of = g2.getFont();
            g2.setFont(_label.getFont());

            // Text bounds are measured with the label font already set, so the placement and
            // background box match the glyphs drawn.
            Rectangle2D r = g2.getFont().getStringBounds(_label.getText(),
                    g2.getFontRenderContext());
            Point p = getLabelLocation(r, _pTemp);

            if (_label.getBackground() != null) {
                g2.setColor(_label.getBackground());
                // The background box is padded 2 px on each side horizontally and spans the text
                // bound height from p.y downward.
                g2.fillRect(p.x - 2,
                        p.y, (int)r.getWidth() + 4, (int)r.getHeight());
            }
            g2.setColor(_label.getForeground());
            // The baseline is offset by the ascent, so the point from getLabelLocation acts as the
            // top-left corner of the text.
            g2.drawString(_label.getText(),
                    p.x, p.y + g2.getFontMetrics().getAscent());

            g2.setFont(of);
        }

        g2.setStroke(os);
        g2.setColor(oc);
    }

    /**
     * Receives the text bounds and the shared scratch point; paint uses whatever point is
     * returned.
     */
    protected abstract Point getLabelLocation(Rectangle2D r, Point ret);

    public Rectangle getBounds() {
        return getBounds2D().getBounds();
    }

    /**
     * Unions the bounds of the segments only, so arrowhead barbs are not included. With no
     * segments it returns an empty rectangle at the origin.
     */
    public Rectangle2D getBounds2D() {
        Rectangle2D ret = new Rectangle2D.Double();

        if (_lines != null) {
            Rectangle2D rect;
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = 0;
            double maxY = 0;

            for (int i = 0; i < _lines.length; i++) {
                rect = _lines[i].getBounds2D();
                if (rect.getMinX() < minX) {
                    minX = rect.getMinX();
                }
                if (rect.getMinY() < minY) {
                    minY = rect.getMinY();
                }
                if (rect.getMaxX() > maxX) {
                    maxX = rect.getMaxX();
                }
                if (rect.getMaxY() > maxY) {
                    maxY = rect.getMaxY();
                }
            }

            ret.setRect(minX, minY, maxX - minX, maxY - minY);
        }

        return ret;
    }

    /**
     * Delegates to the two-argument contains(x, y).
     */
    public boolean contains(Point2D p) {
        return contains(p.getX(), p.getY());
    }

    /**
     * True as soon as any segment meets the rectangle; with no segments nothing intersects.
     */
    public boolean intersects(double x, double y, double w, double h) {
        if (_lines == null) {
            return false;
        }

        for (int i = 0; i < _lines.length; i++) {
            if (_lines[i].intersects(x, y, w, h)) {
                return true;
            }
        }

        return false;
    }

    public boolean intersects(Rectangle2D r) {
        return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * True if any single segment reports containing the whole rectangle.
     */
    public boolean contains(double x, double y, double w, double h) {
        if (_lines == null) {
            return false;
        }

        for (int i = 0; i < _lines.length; i++) {
            if (_lines[i].contains(x, y, w, h)) {
                return true;
            }
        }

        return false;
    }

    public boolean contains(Rectangle2D r) {
        return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public PathIterator getPathIterator(AffineTransform at) {
        return new LinkLineIterator(at);
    }

    /**
     * The flatness is boxed so the iterator can use null to mean no flattening was requested.
     */
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return new LinkLineIterator(at, new Double(flatness));
    }

    /**
     * Chains path iterators over each segment in order, then over both barbs while arrows are
     * drawn. Advancing to the next shape happens in isDone, not next, so callers must follow the
     * PathIterator rule of checking isDone before each currentSegment. _index counts shapes
     * visited: values below _lines.length are segments, and the next two are the barbs.
     */
    private class LinkLineIterator implements PathIterator {
        private AffineTransform _affine = null;
        private PathIterator _current = null;
        private int _index = 0;
        private Double _flatness = null;

        /**
         * With null or empty _lines the iterator starts exhausted, so no barbs are emitted either.
         */
        public LinkLineIterator(AffineTransform at) {
            _affine = at;

            if (_lines != null && _lines.length > 0) {
                _current = _lines[0].getPathIterator(at);
            }
        }

        public LinkLineIterator(AffineTransform at, Double flatness) {
            _affine = at;
            _flatness = flatness;

            if (_lines != null && _lines.length > 0) {
                _current = _lines[0].getPathIterator(at, flatness.doubleValue());
            }
        }

        public int currentSegment(double[] coords) {
            if (_current == null) {
                throw new NoSuchElementException("LinkLineIterator out of bounds");
            }

            return _current.currentSegment(coords);
        }

        public int currentSegment(float[] coords) {
            if (_current == null) {
                throw new NoSuchElementException("LinkLineIterator out of bounds");
            }

            return _current.currentSegment(coords);
        }

        /**
         * An exhausted iterator reports WIND_NON_ZERO.
         */
        public int getWindingRule() {
            return _current == null ?
                    WIND_NON_ZERO : _current.getWindingRule();
        }

        public boolean isDone() {
            if (_current == null) {
                return true;
            }

            if (!_current.isDone()) {
                return false;
            }

            // Each shape gets its own sub-iterator, so every segment and barb starts with its own
            // MOVETO instead of joining into one polyline.
            if (++_index < _lines.length) {
                _current = _flatness == null ?
                        _lines[_index].getPathIterator(_affine) :
                            _lines[_index].getPathIterator(_affine, _flatness.doubleValue());

                // Returns the new sub-iterator's state, so the caller sees its first segment
                // without an extra next call.
                return _current.isDone();
            }

            if (_bDrawArrow && _index == _lines.length) {
                _current = _flatness == null ?
                        _arrows[0].getPathIterator(_affine) :
                            _arrows[0].getPathIterator(_affine, _flatness.doubleValue());

                return _current.isDone();
            }

            if (_bDrawArrow && _index == _lines.length + 1) {
                _current = _flatness == null ?
                        _arrows[1].getPathIterator(_affine) :
                            _arrows[1].getPathIterator(_affine, _flatness.doubleValue());

                return _current.isDone();
            }

            // Nulling _current makes later calls report done and makes currentSegment throw
            // NoSuchElementException.
            _current = null;
            return true;
        }

        public void next() {
            if (_current != null) {
                _current.next();
            }
        }
    }

    /**
     * Produces a copy that shares no mutable geometry: the points are copied and each segment is
     * cloned. The clone call is reflective because Shape does not declare clone.
     */
    public Object clone() {
        try {
            LinkLine ret = (LinkLine)super.clone();

            ret._spos = new Point(_spos);
            ret._epos = new Point(_epos);

            if (_lines != null) {
                // The new array keeps the original's component type, so it accepts the same
                // element types as the source array.
                ret._lines = (Shape[])Array.newInstance(_lines.getClass().getComponentType(),
                        _lines.length);
                for (int i = 0; i < _lines.length; i++) {
                    if (_lines[i] == null) {
                        continue;
                    }

                    Method m = _lines[i].getClass().getMethod("clone", (Class[])null);
                    Object o = m.invoke(_lines[i], (Object[])null);
                    ret._lines[i] = (Shape)o;
                }

                if (_arrows != null) {
                    ret._arrows = new Line2D[_arrows.length];
                    for (int i = 0; i < _arrows.length; i++) {
                        if (_arrows[i] != null) {
                            ret._arrows[i] = (Line2D)_arrows[i].clone();
                        }
                    }
                }
            } else {
                // With no segments to copy, the clone builds its own route from its copied points
                // and directions.
                ret.initLines();
            }

            // The copy builds its own handles on demand; the label is copied, while Font and Color
            // objects are immutable and can be shared.
            ret._handles = null;
            if (_label != null) {
                ret._label = new Label(_label);
            }

            return ret;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Copies another line's state into this one. Point objects are updated in place with
     * setLocation, so references from getStartPoint or getEndPoint stay attached to this line,
     * while segments and barbs are deep copied as in clone.
     */
    public void assign(LinkLine line) {
        _spos.setLocation(line._spos);
        _epos.setLocation(line._epos);

        _startDirection = line._startDirection;
        _endDirection = line._endDirection;
        _bMoveToEnd = line._bMoveToEnd;

        _bDrawArrow = line._bDrawArrow;
        _color = line._color;

        _bDrawHandles = line._bDrawHandles;

        if (line._lines != null) {
            _lines = (Shape[])Array.newInstance(line._lines.getClass().getComponentType(),
                    line._lines.length);
            for (int i = 0; i < line._lines.length; i++) {
                if (line._lines[i] == null) {
                    continue;
                }

                try {
                    Method m = line._lines[i].getClass().getMethod("clone", (Class[])null);
                    Object o = m.invoke(line._lines[i], (Object[])null);
                    _lines[i] = (Shape)o;
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException();
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException();
                }
            }

            if (line._arrows != null) {
                _arrows = new Line2D[line._arrows.length];
                for (int i = 0; i < line._arrows.length; i++) {
                    if (line._arrows[i] != null) {
                        _arrows[i] = (Line2D)line._arrows[i].clone();
                    }
                }
            }

            _bDefault = line._bDefault;
        } else {
            // A source without segments leaves this line to re-route from the copied points, and
            // that also sets _bDefault to true.
            initLines();
        }

        _handles = null;
        // When the source has no label, this line keeps the label it already had.
        if (line._label != null) {
            _label = new Label(line._label);
        }
    }

    /**
     * Writes each segment as a Shape child in the same namespace and prefix as el, storing both
     * ends as offsets from the start point. For example, start (100,50) with segment
     * (100,50)-(100,80) gives sx=0, sy=0, ex=0, ey=30. Every segment must be a Line2D.
     */
    protected void assignShapesTo(Element el) {
        if (_lines == null) {
            return;
        }

        Document doc = el.getOwnerDocument();
        String nsuri = el.getNamespaceURI();
        String prefix = el.getPrefix();
        String qname = prefix == null ?
                "Shape" : new StringBuilder().append(prefix).append(":").
                append("Shape").toString();
        Point spos = getStartPoint();

        for (int i = 0; i < _lines.length; i++) {
            Line2D l = (Line2D)_lines[i];
            Element shape = doc.createElementNS(nsuri, qname);
            double sx = l.getX1() - spos.getX();
            double sy = l.getY1() - spos.getY();
            double ex = l.getX2() - spos.getX();
            double ey = l.getY2() - spos.getY();

            shape.setAttribute("sx", Double.toString(sx));
            shape.setAttribute("sy", Double.toString(sy));
            shape.setAttribute("ex", Double.toString(ex));
            shape.setAttribute("ey", Double.toString(ey));

            el.appendChild(shape);
        }
    }

    /**
     * Rebuilds segments from Shape children written by assignShapesTo, adding the current start
     * point to each offset; the start point must therefore be set before this runs. A child whose
     * attributes don't parse as numbers is skipped, and when no child parses the default route is
     * built instead.
     */
    protected void assignShapes(Element el) {
        String nsuri = el.getNamespaceURI();
        ArrayList list = null;
        Element child;
        double sx, sy, ex, ey;
        Node node = el.getFirstChild();
        Point spos = getStartPoint();

        while (node != null) {
            if (isQName(node, nsuri, "Shape")) {
                child = (Element)node;
                try {
                    sx = Double.parseDouble(child.getAttribute("sx")) + spos.getX();
                    sy = Double.parseDouble(child.getAttribute("sy")) + spos.getY();
                    ex = Double.parseDouble(child.getAttribute("ex")) + spos.getX();
                    ey = Double.parseDouble(child.getAttribute("ey")) + spos.getY();
                    if (list == null) {
                        list = new ArrayList();
                    }
                    list.add(new Line2D.Double(sx, sy, ex, ey));
                } catch (NumberFormatException e) {
                }
            }

            node = node.getNextSibling();
        }

        if (list != null) {
            _lines = new Line2D[list.size()];
            list.toArray(_lines);

            // 마지막 선의 끝점이 실제 끝점과 다를 경우가 있다. 이 경우에는 도형위에 화살이
            // 출력되지 않으므로 끝점을 맞춘다.
            Line2D last = (Line2D)_lines[_lines.length - 1];
            if (!_epos.equals(last.getP2())) {
                last.setLine(last.getP1(), _epos);
            }
        } else {
            initLines();
        }
    }

    /**
     * Matches a DOM node by namespace and local name. A node without a namespace matches only when
     * namespaceURI is also null.
     */
    protected static boolean isQName(Node node, String namespaceURI,
            String localName) {
        String nsuri = node.getNamespaceURI();
        String name = node.getLocalName();

        if (nsuri == null) {
            if (namespaceURI != null) {
                return false;
            }
            return localName.equals(name);
        }

        if (!nsuri.equals(namespaceURI)) {
            return false;
        }

        return name.equals(localName);
    }

    /**
     * Holds a label's text, font and colours. A null background draws no box, and paint skips the
     * label entirely while the text is null.
     */
    public static class Label {
        private Font _font = Font.decode(null);
        private Color _foreground = Color.black;
        private Color _background = null;
        private String _text;

        public Label() {
        }

        public Label(String text) {
            _text = text;
        }

        /**
         * Copies field references; the shared Font and Color objects are immutable AWT values.
         */
        public Label(Label label) {
            _font = label._font;
            _foreground = label._foreground;
            _background = label._background;
            _text = label._text;
        }

        public String getText() {
            return _text;
        }

        public void setText(String text) {
            _text = text;
        }

        public Font getFont() {
            return _font;
        }

        public void setFont(Font font) {
            _font = font;
        }

        public Color getForeground() {
            return _foreground;
        }

        public void setForeground(Color color) {
            _foreground = color;
        }

        public Color getBackground() {
            return _background;
        }

        public void setBackground(Color color) {
            _background = color;
        }
    }
}

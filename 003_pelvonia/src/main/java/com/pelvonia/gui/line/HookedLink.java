/*
 * Models a link routed as horizontal and vertical segments between a start and an end point.
 * initLinesRotate chooses the route from the two points' relative positions and the end direction,
 * then maps it through the inverse of a transform. Moving an endpoint either slides the nearest
 * bend or rebuilds the whole route. Handles on the interior segments shift those segments
 * sideways. Once a handle has been dragged, _bDefault is cleared and endpoint moves keep the
 * hand-made route unless a rebuild condition applies.
 */
package com.pelvonia.gui.line;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class HookedLink extends LinkLine {
	
	/**
	 * PULLOUT_SIZE is how far a route runs out from an endpoint before turning. ROUND_SIZE is the
	 * least sideways distance from the start's x for a route that has to go around.
	 */
	public static final double PULLOUT_SIZE = 18;
	public static final double ROUND_SIZE = 34;
	
	public static final String LINK_TYPE = "Hooked";
	
	public HookedLink(Point spos, int sd, Point epos, int ed) {
		super(spos, sd, epos, ed);
	}
	
	public HookedLink(Point pos, int d, boolean bMoveToEnd) {
		super(pos, d, bMoveToEnd);
	}

	@Override
	public String getType() {
		return LINK_TYPE;
	}

	/**
	 * The route is built for end direction ed 1 to 4; any other value leaves the list and so the
	 * route empty.
	 */
	@Override
	protected void initLinesRotate(Point spos, Point epos, int ed, AffineTransform at) {
		Line2D[] lines;
		ArrayList list = new ArrayList();
		switch (ed) {
		// End at greater y: a straight segment when x matches, else three segments turning at
		// mid-height, e.g. (0,0) to (40,100) turns at y 50. Equal y: one segment. Otherwise five
		// segments run out PULLOUT_SIZE from the start, across to cx, to the end's y minus
		// PULLOUT_SIZE, across, and in. cx is ROUND_SIZE beside the start when the x values match,
		// so the middle leg does not run over the start.
		case 1:
			if (epos.getY() > spos.getY()) {
				if (spos.getX() == epos.getX()) {
					list.add(new Line2D.Double(spos.getX(), spos.getY(), epos.getX(), epos.getY()));
				} else {
					double cy = (spos.getY() + epos.getY()) / 2;
					list.add(new Line2D.Double(spos.getX(), spos.getY(), spos.getX(), cy));
					list.add(new Line2D.Double(spos.getX(), cy, epos.getX(), cy));
					list.add(new Line2D.Double(epos.getX(), cy, epos.getX(), epos.getY()));
				}
			} else if (epos.getY() == spos.getY()) {
				list.add(new Line2D.Double(spos.getX(), spos.getY(), epos.getX(), epos.getY()));
			} else {
				double cy1 = spos.getY() + PULLOUT_SIZE;
				double cy2 = epos.getY() - PULLOUT_SIZE;
				double cx = epos.getX() == spos.getX() ? spos.getX() + ROUND_SIZE : (spos.getX() + epos.getX()) / 2;
				list.add(new Line2D.Double(spos.getX(), spos.getY(), spos.getX(), cy1));
				list.add(new Line2D.Double(spos.getX(), cy1, cx, cy1));
				list.add(new Line2D.Double(cx, cy1, cx, cy2));
				list.add(new Line2D.Double(cx, cy2, epos.getX(), cy2));
				list.add(new Line2D.Double(epos.getX(), cy2, epos.getX(), epos.getY()));
			}
			break;
		// Both legs run to PULLOUT_SIZE beyond the larger y and are joined there: start (0,0), end
		// (50,10) give cy1 = max(18, 28) = 28.
		case 3:
			double cy1 = Math.max(spos.getY() + PULLOUT_SIZE, epos.getY() + PULLOUT_SIZE);
			list.add(new Line2D.Double(spos.getX(), spos.getY(), spos.getX(), cy1));
			list.add(new Line2D.Double(spos.getX(), cy1, epos.getX(), cy1));
			list.add(new Line2D.Double(epos.getX(), cy1, epos.getX(), epos.getY()));
			break;
		case 2:
		case 4:
			// End at greater y with greater x for ed 2, or smaller x for ed 4: an L shape,
			// straight to the end's y then across. Otherwise four segments meet the end from
			// PULLOUT_SIZE to the side set by ed.
			if (epos.getY() > spos.getY()) {
				if (epos.getX() > spos.getX() && ed == 2 || epos.getX() < spos.getX() && ed == 4) {
					list.add(new Line2D.Double(spos.getX(), spos.getY(), spos.getX(), epos.getY()));
					list.add(new Line2D.Double(spos.getX(), epos.getY(), epos.getX(), epos.getY()));					
				} else {
					double cy = spos.getY() + PULLOUT_SIZE;
					double cx = ed == 4 ? epos.getX() + PULLOUT_SIZE : epos.getX() - PULLOUT_SIZE;
					list.add(new Line2D.Double(spos.getX(), spos.getY(), spos.getX(), cy));
					list.add(new Line2D.Double(spos.getX(), cy, cx, cy));
					list.add(new Line2D.Double(cx, cy, cx, epos.getY()));
					list.add(new Line2D.Double(cx, epos.getY(), epos.getX(), epos.getY()));
				}
			} else if (epos.getY() == spos.getY()) {
				list.add(new Line2D.Double(spos.getX(), spos.getY(), epos.getX(), epos.getY()));
			} else {
				// End at smaller y: cx is the mid x when the end lies on the side ed favours;
				// otherwise the route goes around at least ROUND_SIZE from the start and
				// PULLOUT_SIZE past the end. For example, ed 2, start (100,100), end (80,0) give
				// cx = min(66, 62) = 62.
				double cy = spos.getY() + PULLOUT_SIZE;
				double cx;
				if (ed == 2)
					if (epos.getX() > spos.getX())
						cx = (spos.getX() + epos.getX()) / 2;
					else
						cx = Math.min(spos.getX() - ROUND_SIZE, epos.getX() - PULLOUT_SIZE);
				else
					if (epos.getX() < spos.getX())
						cx = (spos.getX() + epos.getX()) / 2;
					else
						cx = Math.max(spos.getX() + ROUND_SIZE, epos.getX() + PULLOUT_SIZE);
				list.add(new Line2D.Double(spos.getX(), spos.getY(), spos.getX(), cy));
				list.add(new Line2D.Double(spos.getX(), cy, cx, cy));
				list.add(new Line2D.Double(cx, cy, cx, epos.getY()));
				list.add(new Line2D.Double(cx, epos.getY(), epos.getX(), epos.getY()));
			}
			break;
		}
		
		lines = new Line2D[list.size()];
		lines = (Line2D[]) list.toArray(lines);
		// Writes each point back through the inverse of at; a segment whose transform cannot be
		// inverted keeps its computed coordinates.
		if (at != null) {
			for (int i = 0; i < lines.length; i++) {
				Point2D p1 = lines[i].getP1();
				Point2D p2 = lines[i].getP2();
				try {
					p1 = at.inverseTransform(p1, p1);
					p2 = at.inverseTransform(p2, p2);
					lines[i].setLine(p1, p2);
				} catch (NoninvertibleTransformException e) {	}
			}
		}
		_lines = lines;
	}
	
	@Override
	protected void doSetStartPoint(Point p) {
		// A route never edited by hand, or one with fewer than two segments, is rebuilt from
		// scratch.
		if (_bDefault || _lines.length < 2) {
			initLines();
			return;
		}
		Line2D l1 = (Line2D) _lines[0];
		Line2D l2 = (Line2D) _lines[1];
		Point2D p1 = l1.getP1();
		Point2D p2 = l2.getP2();
		// Also rebuilt when the new start lies on the other side of the second segment's far end
		// than the old start, in x or in y.
		if ((p1.getX() > p2.getX() ? true : false) != (p.getX() > p2.getX() ? true : false)) {
			initLines();
			return;
		}
		if ((p1.getY() > p2.getY() ? true : false) != (p.getY() > p2.getY() ? true : false)) {
			initLines();
			return;
		}		
		// Otherwise the first bend follows the start, in x when the first segment is vertical and
		// in y when horizontal, so both segments stay axis-aligned. For example, first segment
		// (0,0)-(0,18) with new start (5,3) moves the bend to (5,18).
		Point2D cp = l1.getP2();
		if (p1.getX() == cp.getX())
			cp.setLocation(p.getX(), cp.getY());
		else
			cp.setLocation(cp.getX(), p.getY());
		l1.setLine(p, cp);
		l2.setLine(cp, p2);
		// The arrow is rebuilt here only when the second segment is also the last one.
		if (_lines.length == 2) initArrow();
	}

	@Override
	protected void doSetEndPoint(Point p) {
		if (_bDefault || _lines.length < 2) {
			initLines();
			return;
		}
		Line2D l1 = (Line2D) _lines[_lines.length - 1];
		Line2D l2 = (Line2D) _lines[_lines.length - 2];
		Point2D p1 = l1.getP2();
		Point2D p2 = l2.getP1();
		// Mirror of doSetStartPoint for the last two segments, with one more rebuild case: the new
		// end shares an x or a y value with the start of the second-to-last segment.
		if (p.getX() == p2.getX() || p.getY() == p2.getY()) {
			initLines();
			return;
		}
		if ((p1.getX() > p2.getX() ? true : false) != (p.getX() > p2.getX() ? true : false)) {
			initLines();
			return;
		}
		if ((p1.getY() > p2.getY() ? true : false) != (p.getY() > p2.getY() ? true : false)) {
			initLines();
			return;
		}
		Point2D cp = l1.getP1();
		if (p1.getX() == cp.getX())
			cp.setLocation(p.getX(), cp.getY());
		else
			cp.setLocation(cp.getX(), p.getY());
		l1.setLine(cp, p);
		l2.setLine(p2, cp);
		initArrow();
	}
	
	/**
	 * Gives one point per interior segment, excluding the first and last, at its midpoint; routes
	 * of under three segments have none. Point i matches the handle on segment i + 1.
	 */
	public Point2D[] getDragPoints() {
		if (_lines == null || _lines.length < 3)
			return null;
		Point2D[] ret = new Point2D[_lines.length - 2];
		for (int i = 0; i < ret.length; i++) {
			Line2D l = (Line2D) _lines[i + 1];
			if (l.getX1() == l.getX2())
				ret[i] = new Point2D.Double(l.getX1(), (l.getY1() + l.getY2()) / 2);
			else
				ret[i] = new Point2D.Double((l.getX1() + l.getX2()) / 2, l.getY1());
		}
		return ret;
	}
	
	/**
	 * Handles are only made for interior segments, so segments _index - 1 and _index + 1 exist.
	 */
	private class Handle extends DragHandle {
		
		private int _index;
		
		public Handle(int idx) {
			_index = idx;
		}
		
		public Point2D getPoint() {
			Line2D l =  (Line2D) _lines[_index];
			return l.getX1() == l.getX2() ? new Point2D.Double(l.getX1(), (l.getY1() + l.getY2()) / 2) :
								new Point2D.Double((l.getX1() + l.getX2()) / 2, l.getY1());
		}

		public void setPoint(double x, double y) {
			Line2D l1 = (Line2D) _lines[_index - 1];
			Line2D l2 = (Line2D) _lines[_index];
			Line2D l3 = (Line2D) _lines[_index + 1];
			// The first interior segment cannot move back past the start along _startDirection:
			// for direction 1, a y greater than the start's y is cut to it. The last interior
			// segment is limited the same way by _endDirection, and with three segments both
			// limits apply.
			if (_index == 1) {
				switch (_startDirection) {
				case 1:
					if (y > _spos.getY()) y = _spos.getY();
					break;
				case 3:
					if (y < _spos.getY()) y = _spos.getY();
					break;
				case 2:
					if (x > _spos.getX()) x = _spos.getX();
					break;
				case 4:
					if (x < _spos.getX()) x = _spos.getX();
					break;
				}
			}
			if (_index == _lines.length - 2) {
				switch (_endDirection) {
				case 1:
					if (y > _epos.getY()) y = _epos.getY();
					break;
				case 3:
					if (y < _epos.getY()) y = _epos.getY();
					break;
				case 2:
					if (x > _epos.getX()) x = _epos.getX();
					break;
				case 4:
					if (x < _epos.getX()) x = _epos.getX();
					break;
				}
			}
			// A vertical segment moves only in x and a horizontal one only in y, and the
			// neighbours' shared ends follow so every segment stays axis-aligned.
			if (l2.getX1() == l2.getX2()) {
				l1.setLine(l1.getX1(), l1.getY1(), x, l1.getY2());
				l2.setLine(x, l2.getY1(), x, l2.getY2());
				l3.setLine(x, l3.getY1(), l3.getX2(), l3.getY2());
			} else {
				l1.setLine(l1.getX1(), l1.getY1(), l1.getX2(), y);
				l2.setLine(l2.getX1(), y, l2.getX2(), y);
				l3.setLine(l3.getX1(), y, l3.getX2(), l3.getY2());
			}
			_bDefault = false;
			initArrow();
		}
	}
	
	protected DragHandle[] doGetDragHandles() {
		if (_lines == null || _lines.length < 3)
			return null;
		DragHandle[] ret = new DragHandle[_lines.length - 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Handle(i + 1);
		}
		return ret;
	}
	
	public boolean contains(double x, double y) {
		if (_lines == null)
			return false;
		for (int i = 0; i < _lines.length; i++) {
			Line2D l = (Line2D) _lines[i];
			if (l.ptSegDist(x, y) <= 1)
				return true;
		}
		return false;
	}

	/**
	 * Centres the label on the second segment's midpoint, or the only segment's, writing into the
	 * given point. For example, segment (0,18)-(50,18) with a 40×10 rectangle gives (25,18), then
	 * (5,13).
	 */
	@Override
	protected Point getLabelLocation(Rectangle2D r, Point p) {
		Line2D[] lines = (Line2D[]) _lines;
		Line2D target = lines.length >= 2 ? lines[1]
				: lines[0];
		p.x = (int) ((target.getX1() + target.getX2()) / 2);
		p.y = (int) ((target.getY1() + target.getY2()) / 2);
		p.x -= r.getWidth() / 2;
		p.y -= r.getHeight() / 2;
		return p;
	}
	
}

/*
 * Models a link drawn as a polyline that begins as one straight segment from the start point to
 * the end point. Dragging a midpoint handle splits a segment in two. Dragging a bend moves the
 * shared end of two neighbouring segments. Moving an endpoint can merge the first or last bend
 * away once that bend lies nearly on a straight line. The segment array _lines is shared by the
 * link and its inner handles, which address segments by index, so any insertion or removal must
 * keep those indexes in step.
 */
package com.pelvonia.gui.line;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class DirectLink extends LinkLine {
	
	public static final String LINK_TYPE = "Direct";
	
	public DirectLink(Point spos, int sd, Point epos, int ed) {
		super(spos, sd, epos, ed);
	}

	public DirectLink(Point pos, int d, boolean bMoveToEnd) {
		super(pos, d, bMoveToEnd);
	}

	@Override
	public String getType() {
		return LINK_TYPE;
	}

	/**
	 * Resets to a single straight segment and marks the layout as default; clearing _handles drops
	 * handles whose indexes referred to the old segments.
	 */
	@Override
	protected void initLines() {
		Line2D[] lines = new Line2D[1];
		lines[0] = new Line2D.Double(_spos.getX(), _spos.getY(), _epos.getX(), _epos.getY());
		_lines = lines;
		initArrow();
		_bDefault = true;
		_handles = null;
	}

	/**
	 * With two or more segments, the first bend is dropped if it lies within 2 units of the
	 * straight line from the new start to the second segment's far end. For example, segments
	 * (0,0)-(50,50)-(100,100) with new start (1,0) leave the bend about 0.36 away, so they become
	 * one segment (1,0)-(100,100).
	 */
	@Override
	protected void doSetStartPoint(Point p) {
		Line2D l1 = (Line2D) _lines[0];
		if (_lines.length == 1) {
			l1.setLine(p.getX(), p.getY(), l1.getX2(), l1.getY2());
			initArrow();
		} else {
			Line2D l2 = (Line2D) _lines[1];
			if (Line2D.ptSegDist(p.getX(), p.getY(), l2.getX2(), l2.getY2(), l2.getX1(), l2.getY1()) < 2) {
				l2.setLine(p.getX(), p.getY(), l2.getX2(), l2.getY2());
				Line2D[] temp = new Line2D[_lines.length - 1];
				System.arraycopy(_lines, 1, temp, 0, temp.length);
				_lines = temp;
				initArrow();
			} else l1.setLine(p.getX(), p.getY(), l1.getX2(), l1.getY2());
		}
	}
	
	/**
	 * Mirror of doSetStartPoint for the end. The last bend is dropped when it lies within 2 units
	 * of the line from the second-to-last segment's start to the new end; otherwise only the last
	 * segment's end moves.
	 */
	@Override
	protected void doSetEndPoint(Point p) {
		Line2D l2 = (Line2D) _lines[_lines.length - 1];
		if (_lines.length ==  1) {
			l2.setLine(l2.getX1(), l2.getY1(), p.getX(), p.getY());
			initArrow();
		} else {
			Line2D l1 = (Line2D) _lines[_lines.length - 2];
			if (Line2D.ptSegDist(l1.getX1(), l1.getY1(), p.getX(), p.getY(), l1.getX2(), l1.getY2()) < 2) {
				l1.setLine(l1.getX1(), l1.getY1(), p.getX(), p.getY());
				Line2D[] temp = new Line2D[_lines.length - 1];
				System.arraycopy(_lines, 0, temp, 0, temp.length);
				_lines = temp;
				initArrow();
			} else {
				l2.setLine(l2.getX1(), l2.getY1(), p.getX(), p.getY());
				initArrow();
			}
		}
	}
	
	/**
	 * Segments longer than this, in coordinate units, get a midpoint handle that can split them,
	 * and the first such segment carries the label.
	 */
	private int _dragableLength = 100;
	
	public int getDragableLength() {
		return _dragableLength;
	}
	
	public void setDragableLength(int n) {
		_dragableLength = n;
	}
	
	/**
	 * For each segment, lists the bend at its end (skipped for the last segment), then its
	 * midpoint if it is longer than _dragableLength. With segment lengths 150 and 40 this gives
	 * [bend between them, midpoint of the first]. The order matches doGetDragHandles.
	 */
	@Override
	public Point2D[] getDragPoints() {
		if (_lines == null || _lines.length == 0)
			return null;
		ArrayList list = new ArrayList();
		for (int i = 0; i < _lines.length; i++) {
			Line2D l = (Line2D) _lines[i];
			if (i != _lines.length - 1) list.add(l.getP2());
			if (Point2D.distance(l.getX1(), l.getY1(), l.getX2(), l.getY2()) > _dragableLength)
				list.add(new Point2D.Double((l.getX1() + l.getX2()) / 2, (l.getY1() + l.getY2()) / 2));
		}
		Point2D[] ret = new Point2D[list.size()];
		return (Point2D[]) list.toArray(ret);
	}
	
	/**
	 * Sits on segment _index as either that segment's midpoint or the bend at its end.
	 */
	private class Handle extends DragHandle {
		
		private int _index;
		private boolean _bMidpoint;
		
		public Handle(int idx, boolean bMidpoint) {
			_index = idx;
			_bMidpoint = bMidpoint;
		}
		
		public Point2D getPoint() {
			Line2D l =  (Line2D) _lines[_index];
			return _bMidpoint ? new Point2D.Double((l.getX1() + l.getX2()) / 2, (l.getY1() + l.getY2()) / 2) :
								l.getP2();
		}

		/**
		 * For a midpoint, the segment is split at (x, y) and this handle becomes the bend between
		 * the two halves. With segments [A, B], splitting A gives [A1, A2, B]. The bend handle
		 * that was at index 0 moves to 1, and B's midpoint handle moves to 2.
		 */
		public void setPoint(double x, double y) {
			if (_bMidpoint) {
				Line2D l = (Line2D) _lines[_index];
				Line2D[] newLines = new Line2D[_lines.length + 1];
				System.arraycopy(_lines, 0, newLines, 0, _index);
				Line2D l1 = new Line2D.Double(l.getX1(), l.getY1(), x, y);
				Line2D l2 = new Line2D.Double(x, y, l.getX2(), l.getY2());
				newLines[_index] = l1;
				newLines[_index + 1] = l2;
				if (_index + 1 < _lines.length)
					System.arraycopy(_lines, _index + 1, newLines, _index + 2, _lines.length - (_index + 1));
				if (_handles != null) {
					// Later segments shift up by one, so handles on later segments, and the bend
					// at the end of this segment, are moved along.
					for (int i = 0; i < _handles.length; i++) {
						Handle h = (Handle) _handles[i];
						if (h != this && (h._index > _index || (h._index == _index && !h._bMidpoint)))
							h._index ++;
					}
				}
				_lines = newLines;
				_bMidpoint = false;
			} else {
				// A bend moves the end of segment _index and the start of the next one; bend
				// handles are built only for segments other than the last, so the next one exists.
				Line2D l1 = (Line2D) _lines[_index];
				Line2D l2 = (Line2D) _lines[_index + 1];
				l1.setLine(l1.getX1(), l1.getY1(), x, y);
				l2.setLine(x, y, l2.getX2(), l2.getY2());
			}
			initArrow();
			// Marks the layout as edited by hand.
			_bDefault = false;
		}
		
	}
	
	/**
	 * Builds handles in the same order and under the same length test as getDragPoints, so the
	 * n-th point is where the n-th handle sits.
	 */
	protected DragHandle[] doGetDragHandles() {
		if (_lines == null || _lines.length == 0)
			return null;
		ArrayList list = new ArrayList();
		for (int i = 0; i < _lines.length; i++) {
			Line2D l = (Line2D) _lines[i];
			if (i != _lines.length - 1) list.add(new Handle(i, false));
			if (Point2D.distance(l.getX1(), l.getY1(), l.getX2(), l.getY2()) > _dragableLength)
				list.add(new Handle(i, true));			
		}
		DragHandle[] ret = new DragHandle[list.size()];
		return (DragHandle[]) list.toArray(ret);
	}
	
	/**
	 * A point hits the link when it is within 1 unit of any segment.
	 */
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
	 * Places the label a third of the way along the first segment longer than _dragableLength; if
	 * there is none, it goes at the midpoint between start and end point. It is then shifted by
	 * half the rectangle so it is centred there. For example, segment (0,0)-(300,0) with a 60×20
	 * rectangle gives (100,0), then (70,-10).
	 */
	@Override
	protected Point getLabelLocation(Rectangle2D r, Point p) {
		p = new Point();
		Line2D target = null;
		Line2D[] lines = (Line2D[]) _lines;
		for (int i = 0; i < lines.length; i++) {
			Line2D l = lines[i];
			if (Point2D.distance(l.getX1(), l.getY1(), l.getX2(), l.getY2()) > _dragableLength) {
				target = l;
				break;
			}
		}
		if (target == null) {
			p.x = (getStartPoint().x + getEndPoint().x) / 2;
			p.y = (getStartPoint().y + getEndPoint().y) / 2;
		} else {
			p.x = (int) ((target.getX2() - target.getX1()) / 3 + target.getX1());
			p.y = (int) ((target.getY2() - target.getY1()) / 3 + target.getY1());
		}
		p.x -= r.getWidth() / 2;
		p.y -= r.getHeight() / 2;
		return p;
	}
	
}

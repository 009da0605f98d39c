/*
 * Joins Line segments that share endpoints into polylines, each held as a LinkedList of Points.
 * addToPath drops repeated segments through a set of ComparableLine and passes each new one to
 * addLine. addLine looks up both ends in two maps, keyed by the first and last point of every open
 * path, and then starts, extends, joins or closes a path. Both maps hold the same list objects, so
 * every helper must remove the keys it uses up and register the path's new ends. getPathIterator
 * walks the live start-point map, so read paths only after all lines are added.
 */
package com.pelvonia.asteria.pdf.engine;

import com.pelvonia.asteria.pdf.document.Color;
import com.pelvonia.asteria.pdf.document.Line;
import com.pelvonia.asteria.pdf.document.PenSize;
import com.pelvonia.asteria.pdf.document.PenStyle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;


public class LinePathFinder {
	
	/**
	 * Wraps a Line for the duplicate set. Its equals accepts the two endpoints in either order.
	 */
	final class ComparableLine {
		final Line line;
		final Point start;
		final Point end;
		
		ComparableLine(Line line) {
			this.line = line;
			this.start = new Point(line.getxStart(), line.getyStart(), line.getColor(), line.getPenSize(), line.getPenStyle());
			this.end = new Point(line.getxEnd(), line.getyEnd(), line.getColor(), line.getPenSize(), line.getPenStyle());
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			
			final ComparableLine otherLine = (ComparableLine)o;
			if ((start.equals(otherLine.start) && end.equals(otherLine.end))
					|| (start.equals(otherLine.end) && end.equals(otherLine.start))) {
				return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// The hash combines start before end, so it depends on the line's direction.
			final int prime = 29;
			int result = start.hashCode();
			result = prime * result + end.hashCode();
			return result;
		}
		
	}
	
	/**
	 * A path vertex that carries the color, pen size and pen style of the line it came from.
	 * Equality and hash use only x and y, so map lookups match a vertex whatever its style.
	 */
	protected final class Point {
		final float x;
		final float y;
		Color color;
		PenSize penSize;
		PenStyle penStyle;
		
		Point(float x, float y, Color color, PenSize penSize, PenStyle penStyle) {
			this.x = x;
			this.y = y;
			this.color = color;
			this.penSize = penSize;
			this.penStyle = penStyle;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			
			final Point otherPoint = (Point)o;
			// Exact float comparison, so points match only on identical coordinates.
			if (x != otherPoint.x) {
				return false;
			}
			if (y != otherPoint.y) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = Float.hashCode(x);
			result = prime * result + Float.hashCode(y);
			return result;
		}
	}

	/**
	 * Key is the first point of each path; the value is the same list object that the end-point
	 * map holds under that path's last point.
	 */
	private Map<Point, LinkedList<Point>> _pathStartPointMapping;
	private Map<Point, LinkedList<Point>> _pathEndPointMapping;
	private Set<ComparableLine> _allLines;
	
	public LinePathFinder() {
		_pathStartPointMapping = new HashMap<Point, LinkedList<Point>>();
		_pathEndPointMapping = new HashMap<Point, LinkedList<Point>>();
		_allLines = new HashSet<ComparableLine>();
	}

	/**
	 * Builds a second pair of points from the same line because ComparableLine keeps its own
	 * copies.
	 */
	protected void addToPath(Line line) {
		Point pointStart = new Point(line.getxStart(), line.getyStart(), line.getColor(), line.getPenSize(), line.getPenStyle());
		Point pointEnd = new Point(line.getxEnd(), line.getyEnd(), line.getColor(), line.getPenSize(), line.getPenStyle());
		
		ComparableLine compLine = new ComparableLine(line);
		if (!_allLines.contains(compLine)) {
			// Repeated lines are ignored
	        _allLines.add(compLine);
	        addLine(pointStart, pointEnd);
		}
	}
	
	/**
	 * Each path is reached through its single start key, so each list is visited once.
	 */
	protected Iterator<LinkedList<Point>> getPathIterator() {
		return _pathStartPointMapping.values().iterator();
	}
	
	/**
	 * Picks a case from where pointStart, and then pointEnd, is already found as a path end or
	 * start. Example: with path A-B present, line B-C finds B in the end map and C in neither, so
	 * appendLine gives A-B-C.
	 */
	private void addLine(Point pointStart, Point pointEnd)
	{
		if (_pathEndPointMapping.containsKey(pointStart)) {
			if (_pathStartPointMapping.containsKey(pointEnd)) {
				// One node added: ..-m-x, y-n-..
				mergePaths(pointStart, pointEnd);
			} else if (_pathEndPointMapping.containsKey(pointEnd)) {
				// One node added: ..-m-x, y-2i-..
				mergePathsReversed(pointStart, pointEnd, false);
			} else {
				// One node added: ..-m-x, x-n-..
				appendLine(pointStart, pointEnd);
			}
		} else if (_pathStartPointMapping.containsKey(pointStart)) {
			if (_pathStartPointMapping.containsKey(pointEnd)) {
				// One node added: 1x-m-.., y-1i-..
				mergePathsReversed(pointStart, pointEnd, true);
			} else if (_pathEndPointMapping.containsKey(pointEnd)) {
				// One node added: 1x-m-.., y-n-..
				mergePaths(pointEnd, pointStart);
			} else {
				// One node added: 1x-m-.., x-n-..
				prependLine(pointStart, pointEnd);
			}
		} else {
			if (_pathStartPointMapping.containsKey(pointEnd)) {
				// New point end (reversed): x-1i-.., y-n-..
				prependLine(pointEnd, pointStart);
			} else if (_pathEndPointMapping.containsKey(pointEnd)) {
				// New point end: x-..-2i , y-n-..
				appendLine(pointEnd, pointStart);
			} else {
				// New single line: x-n-..
				LinkedList<Point> newPath = new LinkedList<Point>();
				newPath.add(pointStart);
				newPath.add(pointEnd);
				// A fresh path is registered under both of its ends at once.
				_pathStartPointMapping.put(pointStart, newPath);
				_pathEndPointMapping.put(pointEnd, newPath);
			}
		}
	}
	
	/**
	 * Replaces the stored first point with the new line's instance, so the old junction takes that
	 * line's color and pen. Only the start key moves; the end key stays valid.
	 */
	private void prependLine(Point oldFirstPoint, Point newFirstPoint) {
		LinkedList<Point> path = _pathStartPointMapping.remove(oldFirstPoint);
		path.removeFirst();
		path.addFirst(oldFirstPoint);
		path.addFirst(newFirstPoint);
		_pathStartPointMapping.put(newFirstPoint, path);
	}
	
	private void appendLine(Point oldLastPoint, Point newLastPoint) {
		LinkedList<Point> path = _pathEndPointMapping.remove(oldLastPoint);
		// The new last point keeps the adding line's style.
		path.add(newLastPoint);
		_pathEndPointMapping.put(newLastPoint, path);
	}
	
	/**
	 * Joins the path ending at path1End to the path starting at path2Start, keeping path1's list.
	 */
	private void mergePaths(Point path1End, Point path2Start) {
		LinkedList<Point> path1 = _pathEndPointMapping.remove(path1End);
		LinkedList<Point> path2 = _pathStartPointMapping.remove(path2Start);
		// Both keys map to one list when the new line closes a path on itself. Example: A-B-C plus
		// line C-A gives A-B-C-A-B, keyed by start A and end B.
		if (path1.equals(path2)) {
			// Create loop starting at path1End
			Iterator<Point> iter = path1.iterator();
			iter.next();
			Point secondPoint = iter.next();
			path1.add(path2Start);
			path1.add(secondPoint);
			_pathStartPointMapping.put(path2Start, path1);
			_pathEndPointMapping.put(secondPoint, path1);
		} else {
			path1.add(path2Start);
			// Drops path2's own first point, since path2Start already stands in for it at the
			// junction.
			path2.poll();
			path1.addAll(path2);
			// Re-keys path2's end to path1's list; otherwise that entry would still point at the
			// discarded path2.
			_pathEndPointMapping.put(path2.getLast(), path1);
		}
	}

	/**
	 * Joins two paths that meet head to head (startPoints true) or tail to tail. The longer list
	 * is kept, and ties keep path1. The shorter list is reversed onto it.
	 */
	private void mergePathsReversed(Point point1, Point point2, boolean startPoints) {
		if (startPoints) {
			LinkedList<Point> path1 = _pathStartPointMapping.remove(point1);
			LinkedList<Point> path2 = _pathStartPointMapping.remove(point2);
			
			LinkedList<Point> newCommonPath;
			Iterator<Point> prependIter;
			// Example: path1 A-B-C and path2 D-E joined by line A-D keep path1. D is prepended
			// with E's style and then E, giving E-D-A-B-C under start key E.
			if (path1.size() < path2.size()) {
				// Prepend elements from smaller list
				newCommonPath = path2;
				prependIter = path1.iterator();
				newCommonPath.removeFirst();
				newCommonPath.addFirst(point2);
			} else {
				newCommonPath = path1;
				prependIter = path2.iterator();
				newCommonPath.removeFirst();
				newCommonPath.addFirst(point1);
			}
			
			// The first point of the shorter path matches the junction point already placed at the
			// front.
			Point curPoint = prependIter.next();
			while (prependIter.hasNext()) {
				Point nextPoint = prependIter.next();
				// Assign colors and styles from upper points
				Point updatedPoint = new Point(curPoint.x, curPoint.y, nextPoint.color, nextPoint.penSize, nextPoint.penStyle);
				newCommonPath.addFirst(updatedPoint);
				curPoint = nextPoint;
			}
			// The last point of the shorter path keeps its own style and becomes the new first
			// point.
			newCommonPath.addFirst(curPoint);
			
			// The shorter path's former end key now names the new start, so it moves from the end
			// map to the start map.
			_pathEndPointMapping.remove(newCommonPath.getFirst());
			_pathStartPointMapping.put(newCommonPath.getFirst(), newCommonPath);
		} else {
			LinkedList<Point> path1 = _pathEndPointMapping.remove(point1);
			LinkedList<Point> path2 = _pathEndPointMapping.remove(point2);

			LinkedList<Point> newCommonPath;
			Iterator<Point> appendIter;
			// Example: path1 A-B and path2 C-D-E joined by line B-E keep path2. B is appended,
			// then A with B's style, giving C-D-E-B-A under end key A.
			if (path1.size() < path2.size()) {
				// Append elements from smaller list
				newCommonPath = path2;
				appendIter = path1.descendingIterator();
				newCommonPath.add(point1);
			} else {
				newCommonPath = path1;
				appendIter = path2.descendingIterator();
				newCommonPath.add(point2);
			}
			
			// The descending iterator first returns the junction point that was just appended, so
			// the loop begins after it.
			Point prevPoint = appendIter.next();
			while (appendIter.hasNext()) {
				Point curPoint = appendIter.next();
				// Assign colors and styles from lower points
				Point updatedPoint = new Point(curPoint.x, curPoint.y, prevPoint.color, prevPoint.penSize, prevPoint.penStyle);
				newCommonPath.add(updatedPoint);
				prevPoint = curPoint;
			}
			
			// The shorter path's former start key now names the new end, so it moves from the
			// start map to the end map.
			_pathStartPointMapping.remove(newCommonPath.getLast());
			_pathEndPointMapping.put(newCommonPath.getLast(), newCommonPath);
		}
	}
}

/*
 * Base for diagram objects that carry one optional input connector set and an ordered list of
 * output connector sets, and that lay those connectors out around the object's icon. setupDrawInfo
 * groups the visible connectors by side (1 top, 2 left, 3 bottom, 4 right) into ConnectorInfo
 * entries, sizes the icon to fit the busiest side, and stores the entries in _connectorList.
 * Moving, painting and hit tests then walk that list, and ConnectorInfo derives each position from
 * the current icon bounds, so positions follow the icon without being stored. Changing the sets
 * does not relayout; setupDrawInfo, through init, must run again.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * 객체 중 단순한(입/출력 연결선만을 가진) 객체를 구현하기 위한 객체.
 * 객체는 입/출력연결선과 설명만을 가지게 되므로 이것을 갖는 객체를 위한 구현이 필요하다
 */
public abstract class SimpleObject extends BaseObject implements DescriptionHolder {
	/**
	 * connector icon이 아닌 기본 아이콘의 디폴트 크기
	 */
	public static final int DEFAULT_ICON_SIZE = 32;

	private ConnectorSet _input = null;
	private List _outputList = new ArrayList();
	/**
	 * Layout built by setupDrawInfo; it is null until then, and move, setIconLocation, paint and
	 * the point lookups iterate it, so init must have run before them.
	 */
	protected List _connectorList = null;
    
	public SimpleObject(BaseObjectMetaData meta) {
		super(meta);
	}
	/**
	 * Special function for initializing various variable.
	 */
	protected void init() {
		setupDrawInfo();		
	}
	/**
	 * Distance in pixels from the icon edge to each connector point; ConnectorInfo uses it for
	 * both the point and the drawn line.
	 */
	protected abstract int getConnectorLength();
	public void move(Point p, List selection) {
		// Calls the superclass directly, because this class's override would reset every connector
		// a second time without the selection.
		super.setIconLocation(p);
		
		for (int i = 0; i < _connectorList.size(); i++) {
			ConnectorInfo info = (ConnectorInfo)_connectorList.get(i);
			for (int j = 0; j < info.getConnectorCount(); j++) {
				Connector con = info.getConnector(j);
				con.resetPoint(info.getConnectorPoint(j), selection); 
			}						
		}		
	}
	public void setIconLocation(Point p) {
		super.setIconLocation(p);
		for (int i = 0; i < _connectorList.size(); i++) {
			ConnectorInfo info = (ConnectorInfo)_connectorList.get(i);
			for (int j = 0; j < info.getConnectorCount(); j++) {
				Connector con = info.getConnector(j);
				con.resetPoint(info.getConnectorPoint(j)); 
			}						
		}		
	}
	public ConnectorSet getInputConnectorSet() { return _input; }
	public void setInputConnectorSet(ConnectorSet input) {
		_input = input;
		if (input != null) input.setOwner(this);
	}
	/**
	 * Returns the first set whose state equals the given one, or null when none matches.
	 */
	public ConnectorSet getOutputConnectorSet(String state) {
		for (int i = 0; i < _outputList.size(); i++) {
			ConnectorSet cs = (ConnectorSet)_outputList.get(i);
			if (cs.getState().equals(state))
				return cs;
		}
		return null;
	}
	public ConnectorSet getOutputConnectorSet(int idx) {
		return (ConnectorSet)_outputList.get(idx);
	}
	public int getOutputConnectorSetCount() {
		return _outputList.size();	
	}
	public int indexOfOutputConnectorSet(ConnectorSet cs) {
		for (int i = 0; i < _outputList.size(); i++) {
			if (_outputList.get(i) == cs)
				return i;	
		}
		return -1;
	}
	public void addOutputConnectorSet(ConnectorSet output) {
		insertOutputConnectorSet(output, _outputList.size());
	}
	/**
	 * Throws if idx is outside 0..size. Takes ownership of the set but does not rebuild the
	 * layout, so the new connectors are neither placed nor painted until setupDrawInfo runs again.
	 */
	public void insertOutputConnectorSet(ConnectorSet output, int idx) {
		_outputList.add(idx, output);
		output.setOwner(this);
	}
	public void removeOutputConnectorSet(ConnectorSet output) {
		_outputList.remove(output);
		output.setOwner(null);
	}
	/**
	 * Returns the connectors on one side, or null when none are there. An input set on that side
	 * wins outright, and output sets on the same side are then not shown.
	 */
	protected Connector[] getVisibleConnectors(int loc) {
		if (_input != null && _input.getLocation() == loc) return _input.getConnectors();
		
		Connector[] ret = null;
		
		for (int i = 0; i < _outputList.size(); i++) {
			ConnectorSet set = (ConnectorSet)_outputList.get(i);
			if (set.getLocation() == loc) {
				if (ret == null) {
					ret = set.getConnectors();
				} else {
					// Appends this set's connectors after those already found, keeping list order;
					// two bottom sets of 2 and 1 connectors give one array of 3.
					Connector[] t1 = new Connector[ret.length + set.getConnectorCount()];
					Connector[] t2 = set.getConnectors();
					System.arraycopy(ret, 0, t1, 0, ret.length);
					System.arraycopy(t2, 0, t1, ret.length, t2.length);
					ret = t1;
				}
			}
		}
		return ret;
	}
	public Iterator getConnectors() {
		return getConnectors(true, true);
	}
	public Iterator getInputConnectors() {
		return getConnectors(true, false);
	}
	public Iterator getOutputConnectors() {
		return getConnectors(false, true);
	}
	/**
	 * Copies into a fresh list, input connectors first, then each output set in list order.
	 */
	private Iterator getConnectors(boolean bInput, boolean bOutput) {
		ArrayList list = new ArrayList();
		if (bInput) {
			if (_input != null) { 
				Connector[] cons = _input.getConnectors();
				for (int i = 0; i < cons.length; i++) list.add(cons[i]);
			}
		}
		if (bOutput) {
			for (int i = 0; i < getOutputConnectorSetCount(); i++) {
				ConnectorSet cs = getOutputConnectorSet(i);
				Connector[] cons = cs.getConnectors();
				for (int j = 0; j < cons.length; j++) list.add(cons[j]);			
			}
		}
		return list.iterator();
	}
	/**
	 * Gives the clone its own copies of every set, owned by the clone. init runs last so the
	 * clone's layout is rebuilt from these copies rather than from the source's connectors.
	 */
	protected void doClone(BaseObject obj) {
		SimpleObject ret = (SimpleObject)obj;
		if (_input != null) {
			ret._input = (ConnectorSet)_input.clone();
			ret._input.setOwner(ret);	
		}
		ret._outputList = new ArrayList(_outputList.size());
		for (int i = 0; i < _outputList.size(); i++) {
			ConnectorSet cs = (ConnectorSet)((ConnectorSet)_outputList.get(i)).clone();
			cs.setOwner(ret);
			ret._outputList.add(cs); 
		}
		super.doClone(obj);
		ret.init();
	}
	
	public void paint(JComponent c, Graphics g) {
		super.paint(c, g);
		paintConnectors(c, g);
	}
	/**
	 * w is the largest connector count on top or bottom, h on left or right; both start at 1 so a
	 * side with zero or one connector needs no extra room.
	 */
	public void setupDrawInfo() {
		_connectorList = new ArrayList();
		
		int w = 1; 
		int h = 1;
		
		Connector[] cons = null;
		
		// locations: 1 = top, 3 = bottom, 2 = left, 4 = right
		cons = getVisibleConnectors(1);
		if (cons != null) {		
			int n = cons.length;
			if (n > w) w = n;			
			_connectorList.add(new ConnectorInfo(1, cons));		
		}
		cons = getVisibleConnectors(3);
		if (cons != null) {	
			int n = cons.length;
			if (n > w) w = n;		
			_connectorList.add(new ConnectorInfo(3, cons));
		}
		cons = getVisibleConnectors(2);
		if (cons != null) {	
			int n = cons.length;
			if (n > h) h = n;			
			_connectorList.add(new ConnectorInfo(2, cons));			
		}
		cons = getVisibleConnectors(4);
		if (cons != null) {	
			int n = cons.length;
			if (n > h) h = n;		
			_connectorList.add(new ConnectorInfo(4, cons));			
		}
		
		// With at most one connector per side the default size is used.
		if (w == 1 && h ==1) {
			setIconSize(getDefaultIconSize());		
		} else {
			Icon icon = getIcon();
			// A margin of 2 pixels on each side. For w = 3 the width is max(32*3 + 4 + 2*2, icon
			// width + 4) = 104 for an icon up to 100 wide: three 32-pixel slots, each with 2
			// pixels before it, plus 2 after the last.
			int is = 2 + 2;
			Dimension dim = new Dimension();
			if (w != 1) 
				dim.width = Math.max(DEFAULT_ICON_SIZE * w + is + (w - 1) * 2, icon.getIconWidth() + is);
			else 
				dim.width = icon.getIconWidth() + is;
			if (h != 1)                
				dim.height = Math.max(DEFAULT_ICON_SIZE * h + is + (h - 1) * 2, icon.getIconHeight() + is);
			else 
				dim.height = icon.getIconHeight() + is; 

			setIconSize(dim);
		}
	}	
	/**
	 * For each connector, draws the line from its point to the icon edge, then centres its image
	 * on that point.
	 */
	private void paintConnectors(JComponent c, Graphics g) {
		for (int i = 0; i < _connectorList.size(); i++) {
			ConnectorInfo info = (ConnectorInfo)_connectorList.get(i);
			for (int j = 0; j < info.getConnectorCount(); j++) {
				Connector con = info.getConnector(j);
				
				Point[] ps = info.getConnectorLine(j);
				g.drawLine(ps[0].x, ps[0].y, ps[1].x, ps[1].y);
					
				ImageIcon img = con.getImageIcon();
				int iw = img.getIconWidth();
				int ih = img.getIconHeight();
				// ps[0] is a fresh point from getConnectorPoint, so shifting it to the image's
				// top-left changes no stored state.
				ps[0].x -= iw / 2;
				ps[0].y -= ih / 2;
				img.paintIcon(c, g, ps[0].x, ps[0].y);
				
				paintConnectorDecoration(c, g, con, info.getLocation(), ps);
			}						
		}			
	}
	/**
	 * Empty hook for subclasses; ps[0] holds the connector image's top-left corner and ps[1] the
	 * point on the icon edge.
	 */
	protected void paintConnectorDecoration(JComponent c, Graphics g, Connector con, int loc, Point[] ps) {

	}
	/**
	 * Hit test over the laid-out connectors in layout order; the first rectangle containing p
	 * wins, or null.
	 */
	public Connector getConnectorByPoint(Point p) {
		for (int i = 0; i < _connectorList.size(); i++) {
			ConnectorInfo info = (ConnectorInfo)_connectorList.get(i);
			for (int j = 0; j < info.getConnectorCount(); j++) {
				Rectangle rect = info.getConnectorRect(j);
				if (rect.contains(p)) 
					return info.getConnector(j);
			}						
		}		
		return null;		
	}
	/**
	 * A point on the object's body resolves to the default connector of the input set or of the
	 * first output set, so a drop on the body still finds a connector; otherwise the connector
	 * rectangles are tested.
	 */
	public Connector getConnectorByPoint(Point p, boolean bInput) {
		if (contains(p)) {
			ConnectorSet cs = null;
			if (bInput) {
				cs = getInputConnectorSet();
			} else {
				if (getOutputConnectorSetCount() > 0) 
					cs = getOutputConnectorSet(0);
			}
			return cs == null ? null : cs.getDefaultConnector();
		}
		return getConnectorByPoint(p);
	}
	/**
	 * Looks the connector up by identity and returns its current position, or null when it is not
	 * in the layout.
	 */
	public Point getConnectorPoint(Connector con) {
		for (int i = 0; i < _connectorList.size(); i++) {
			ConnectorInfo info = (ConnectorInfo)_connectorList.get(i);
			int idx = info.indexOf(con);
			if (idx != -1) return info.getConnectorPoint(idx);
		}
		return null;	
	}
	
	public Connector getDefaultInputConnector() {
		return _input == null ? null : _input.getDefaultConnector();
	}
	
	public Connector getDefaultOutputConnector() {
		if (getOutputConnectorSetCount() == 0)
			return null;
		return getOutputConnectorSet(0).getDefaultConnector();
	}
	
	/**
	 * One side of the layout: the side code and the connectors shown there, in slot order.
	 */
	protected class ConnectorInfo {
		private int _location;		
		private Connector[] _connectors;
		
		public ConnectorInfo(int loc, Connector[] cons) {
			_location = loc;	
			_connectors = cons;
		}
		public int getLocation() { return _location; }
		public Connector getConnector(int idx) { return _connectors[idx]; }
		public int indexOf(Connector con) {
			for (int i = 0; i < _connectors.length; i++) {
				if (con == _connectors[i])
					return i;
			}
			return -1;	
		}
		public int getConnectorCount() { return _connectors.length; }
		/**
		 * Slots are 34 pixels apart (32 plus a 2-pixel gap), centred in the sizes setupDrawInfo
		 * computes; on top, idx 0 lies at x + 18 and idx 1 at x + 52, both len pixels above the
		 * icon.
		 */
		public Point getConnectorPoint(int idx) {
			int len = getConnectorLength();
			Rectangle iconRect = getIconBounds();
		
			int d = (DEFAULT_ICON_SIZE) / 2;
			
			Point ret = new Point(0, 0);
			switch (_location) {
			case 1:
				ret.x = iconRect.x + d + DEFAULT_ICON_SIZE * idx + 2 * (idx + 1);
				ret.y = iconRect.y - len;
				break;
			case 2:
				ret.x = iconRect.x - len;
				ret.y = iconRect.y + d + DEFAULT_ICON_SIZE * idx + 2 * (idx + 1);
				break;
			case 3:
				ret.x = iconRect.x + d + DEFAULT_ICON_SIZE * idx + 2 * (idx + 1);
				ret.y = iconRect.y + iconRect.height + len;
				break;
			case 4:
				ret.x = iconRect.x + iconRect.width + len;
				ret.y = iconRect.y + d + DEFAULT_ICON_SIZE * idx + 2 * (idx + 1);
				break;
			}		
			
			return ret;
		}
		/**
		 * Hit area centred on the connector point and twice the image size; an 8 by 8 image gives
		 * a 16 by 16 rectangle starting 8 pixels up and left.
		 */
		public Rectangle getConnectorRect(int idx) {
			Point p = getConnectorPoint(idx);
			
			ImageIcon img = _connectors[idx].getImageIcon();
			int w = img.getIconWidth();
			int h = img.getIconHeight(); 
			p.x -= w;
			p.y -= h;
			
			return new Rectangle(p.x, p.y, w * 2, h * 2);			
		}		
		/**
		 * Second point is where the connector's line meets the icon edge on its side.
		 */
		public Point[] getConnectorLine(int idx) {
			Rectangle iconRect = getIconBounds();

			Point p1 = getConnectorPoint(idx);
			Point p2 = new Point(0, 0);
			switch (_location) {
			case 1:
				p2.x = p1.x;
				p2.y = iconRect.y;
				break;
			case 2:
				p2.x = iconRect.x;
				p2.y = p1.y;
				break;
			case 3:
				p2.x = p1.x;
				p2.y = iconRect.y + iconRect.height;
				break;
			case 4:
				p2.x = iconRect.x + iconRect.width;
				p2.y = p1.y;
				break;
			}

			Point[] ret = new Point[] {p1, p2};
			return ret;
		}
	}
	/**
	 * Detaches every set from this object before clearing the lists, then lets the superclass
	 * release its own state.
	 */
	protected void doRelease() {
		if (_input != null) {
			_input.setOwner(null);
			_input = null;
		}
		if (_outputList != null) {
			for (int i = 0; i < _outputList.size(); i++) {
				ConnectorSet cs = (ConnectorSet)_outputList.get(i);
				cs.setOwner(null);
			}
			_outputList.clear();
		}
		if (_connectorList != null) {
			_connectorList.clear();
		}
		super.doRelease();
	}
    /**
     * Always reports false for the DescriptionHolder contract.
     */
    public boolean isDescriptionOrderable()
    {
        return false;
    }
}

/*
 * Groups one default connector and an optional ordered list of sub connectors that share one
 * location on a BaseObject, along with a state string and a default-state flag. The constructors
 * and insertSubConnector set each connector's owner and location, which lets a Connector reach
 * this set and its BaseObject. setState forwards changes to connectors, and clone builds a
 * detached copy whose cloned connectors are re-owned by the copy.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectorSet implements Cloneable {	
	public static String STATE_DEFAULT = "default";

	public static final int LOCATION_UNKNOWN = 0;
	public static final int LOCATION_TOP = 1;	// 위
	public static final int LOCATION_LEFT = 2;	// 왼쪽
	public static final int LOCATION_BOTTOM = 3;	// 아래
	public static final int LOCATION_RIGHT = 4;	// 오른쪽

	/**
	 * Matching ignores case, and any unrecognised text gives LOCATION_UNKNOWN; a null argument
	 * throws NullPointerException.
	 */
	public static int strToLocation(String s) {	// string to location
		if(s.equalsIgnoreCase("top"))
			return LOCATION_TOP;
		if(s.equalsIgnoreCase("left"))
			return LOCATION_LEFT;
		if(s.equalsIgnoreCase("bottom"))
			return LOCATION_BOTTOM;
		if(s.equalsIgnoreCase("right"))
			return LOCATION_RIGHT;

		return LOCATION_UNKNOWN;
	}

	/**
	 * Inverse of strToLocation in lowercase; any other value, including LOCATION_UNKNOWN, gives
	 * "unknown".
	 */
	public static String locationToString(int loc) {	// location to string
		if(loc == LOCATION_TOP)
			return "top";
		if(loc == LOCATION_LEFT)
			return "left";
		if(loc == LOCATION_BOTTOM)
			return "bottom";
		if(loc == LOCATION_RIGHT)
			return "right";

		return "unknown";
	}

	private Connector _default;	// Default connector
	private int _location;			// left, top, right, bottom
	private List _subList = null;	// sub connecors list
	private String _state;			// set state
	private BaseObject _owner = null;	// Set 관리하는 baseobject
	/**
	 * Set only by the constructor and never changed by setState; Connector.getPresentationName
	 * appends the state only when this is false.
	 */
	private boolean _bDefaultState = false;

	public ConnectorSet(Connector def, int location) {
		this(def, location,
				ConnectorSet.STATE_DEFAULT, true);
	}
	/**
	 * def must be non-null, because its owner and location are assigned here. The two-argument
	 * constructor passes STATE_DEFAULT and true.
	 */
	public ConnectorSet(Connector def, int location, String state, boolean bDefault) {
		_default = def;
		_location = location;
		_state = state;
		_default.setOwner(this);
		_default.setLocation(location);
		_bDefaultState = bDefault;
	}
	
	public BaseObject getOwner() {
		return _owner;
	}
	
	public void setOwner(BaseObject owner) {
		_owner = owner;
	}
	
	public String getState() {
		return _state;
	}
	
	/**
	 * An equal state returns early, so listeners are not notified; for example, "default" to
	 * "error" notifies with old "default" and new "error".
	 */
	public void setState(String state) {
		if(_state.equals(state))
			return;
		
		String oldValue = _state;
		_state = state;
		
		notifyStateChange(oldValue, _state);
	}
	
	/**
	 * With an owner, every connector of the owning BaseObject is told, not just this set's;
	 * without one, only the default and sub connectors here are.
	 */
	private void notifyStateChange(String oldValue, String newValue) {
		if(_owner != null) {
			Iterator it = _owner.getConnectors();
			while(it.hasNext()) {
				Connector con = (Connector)it.next();
				con.notifyStateChange(this, oldValue, newValue);
			}
			
		} else {
			Connector[] cons = getConnectors();
			for(int i = 0; i < cons.length; i++)
				cons[i].notifyStateChange(this, oldValue, newValue);
		}
	}
	
	public boolean isDefaultState() {
		return _bDefaultState;
	}
	
	public Connector getDefaultConnector() {
		return _default;
	}
	
	public Connector getConnector(String name) {
		if(_default.getName().equals(name))
			return _default;
			
		if(_subList == null)
			return null;
			
		for(int i = 0; i < _subList.size(); i++) {
			Connector con = (Connector)_subList.get(i);
			if(con.getName().equals(name))
				return con;
		}
		
		return null;
	}
	
	/**
	 * The default is always counted: no sub list gives 1, and two subs give 3.
	 */
	public int getConnectorCount() {
		return _subList == null ? 1 : _subList.size() + 1;
	}

	/**
	 * Builds a new array on each call, with the default at index 0 and subs following in list
	 * order.
	 */
	public Connector[] getConnectors() {
		if(_subList == null)
			return new Connector[] {_default};
			
		Connector[] ret = new Connector[_subList.size() + 1];
		ret[0] = _default;
		for(int i = 0; i < _subList.size(); i++)
			ret[i + 1] = (Connector)_subList.get(i);
		return ret;
	}

	public void addSubConnector(Connector con) {
		int idx = _subList == null ? 0 : _subList.size();
		insertSubConnector(con, idx);
	}

	/**
	 * idx counts only sub connectors, and an out-of-range value makes ArrayList.add throw
	 * IndexOutOfBoundsException.
	 */
	public void insertSubConnector(Connector con, int idx) {
		if(_subList == null)
			_subList = new ArrayList();
		_subList.add(idx, con);
		con.setOwner(this);
		con.setLocation(_location);
	}

	/**
	 * Emptying the list resets it to null, so counting and listing fall back to the default-only
	 * path.
	 */
	public void removeSubConnector(Connector con) {
		if(_subList != null) {
			_subList.remove(con);
			if(_subList.size() == 0)
				_subList = null;
		}
	}
	
	/**
	 * Index within the sub list, so the first sub is 0 here but 1 in getConnectors.
	 */
	public int indexOfSubConnector(Connector con) {
		if(_subList == null)
			return -1;
		return _subList.indexOf(con);
	}	
	
	public int getLocation() {
		return _location;
	}

	/**
	 * Connector.clone drops links, owner, helper and listeners, so the copy starts unlinked;
	 * location and state carry over.
	 */
	@Override
	public Object clone() {
		try {
			ConnectorSet ret = (ConnectorSet)super.clone();
			ret._owner = null;
			ret._default = (Connector)_default.clone();
			ret._default.setOwner(ret);
			if(_subList != null) {
				ret._subList = new ArrayList(_subList.size());
				for(int i = 0; i < _subList.size(); i++) {
					Connector sub = (Connector)((Connector)_subList.get(i)).clone();
					sub.setOwner(ret);
					ret._subList.add(sub);
				}
			}
			return ret;
		} catch(CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(_state).append(":").append(locationToString(_location)).append("\n");
		buf.append(_default.toString()).append("\n");
		if(_subList != null) {
			for(int i = 0; i < _subList.size(); i++)
				buf.append(_subList.get(i)).append("\n");
		}
		
		return buf.toString();
	}
}

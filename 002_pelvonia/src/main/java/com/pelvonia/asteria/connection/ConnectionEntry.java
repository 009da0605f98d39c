/*
 * Holds one named connection definition as a Struct of kind "connection", flattens its properties
 * into string attributes, and checks a user's role before the entry may be used. init() reads the
 * "dynamic" property first, so a failing doInit() is swallowed for dynamic entries and rethrown
 * for the rest. Hashing and equality depend on the owning ConnectionManager, so setOwner() must
 * run once before the entry is hashed or compared.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.resource.ConnectionInfo;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.security.aac.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConnectionEntry extends Struct implements ConnectionInfo {
	public static final String PROP_ROLE = "role";
	public static final String PROP_DYNAMIC = "dynamic";
	
	/**
	 * Transient, so a deserialized entry has a null owner and a zero hash until setOwner() is
	 * called again.
	 */
	private transient ConnectionManager _owner = null;
	private boolean                     _bPool = false;

	private transient int            _hash = 0;

	private boolean _bUserDefined = true;
	private boolean _bXA          = false;
	private boolean _bDynamic     = false;

	
	public ConnectionEntry() {
	}

	public ConnectionEntry(String type, String name) {
		super(type, name, "connection");
	}

	public String getConnectionType() {
		return getStructType();
	}

	public boolean isPool() {
		return _bPool;
	}
	protected void setPool(boolean b) {
		_bPool = b;
	}

	public boolean isXA() {
		return _bXA;
	}
	protected void setXA(boolean b) {
		_bXA = b;
	}

	public boolean isDynamic() {
		return _bDynamic;
	}
	public boolean needsConvertTimeout() {
		return false;
	}

	public Map<String, String> getAttributes() {
		Map<String, String> ret = new HashMap<String, String>();

		// Iterates while holding the property map's lock. Type 1 is copied as is. Type 2 arrays
		// are joined with commas, so {"x","y"} becomes "x,y". Type 3 maps become sorted key=value
		// pairs, so {b=2,a=1} becomes "a=1,b=2". Any other type code is left out.
		synchronized (_propMap) {
			Iterator<Map.Entry<String, Struct.PropertyInfo>> it = _propMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Struct.PropertyInfo> entry = it.next();
				Struct.PropertyInfo info = entry.getValue();
				switch (info.type) {
				case 1:
					ret.put(entry.getKey(), info.getValue());
					break;
				case 2:
					String[]      array = info.getArray();
					StringBuilder buf   = new StringBuilder();
					for (int i=0; i<array.length; i++) {
						if (i != 0)     buf.append(',');
						buf.append(array[i]);
					}
					ret.put(entry.getKey(), buf.toString());
					break;
				case 3:
					Map<String, Object> param = info.getParam();
					ArrayList<String> list = new ArrayList<String>(param.keySet());
					// Sorting the keys gives the same string whatever order the map iterates in.
					Collections.sort(list);
					buf = new StringBuilder();
					for (int i=0; i<list.size(); i++) {
						if (i != 0)     buf.append(',');
						String key = list.get(i);
						buf.append(key).append('=').append(param.get(key));
					}
					ret.put(entry.getKey(), buf.toString());
					break;
				}
			}
		}

		return ret;
	}

	public boolean canUse(User user) {
		String role = getValue(PROP_ROLE);
		// An entry with no role is open to every caller; otherwise user must be non-null.
		if (role == null)               return true;
		return user.hasRole(role);
	}
	public String getRole() {
		return getValue(PROP_ROLE);
	}

	
	public ConnectionManager getOwner() {
		return _owner;
	}
	void setOwner(ConnectionManager owner) {
		_owner = owner;
		// Inherits the owner's user-defined flag, replacing the default of true.
		_bUserDefined = owner.isUserDefined();

		// With assertions enabled, a second call fails; the product may overflow and wrap, which
		// is fine for a hash.
		assert _hash == 0;
		_hash = owner.hashCode() * super.hashCode();
	}
	public boolean isUserDefined() {
		return _bUserDefined;
	}

	public void init() throws ConnectionException {
		String v = getValue(PROP_DYNAMIC);
		// Boolean.valueOf is true only for "true" in any letter case, so "yes" leaves the entry
		// non-dynamic.
		_bDynamic = v != null && Boolean.valueOf(v);

		try {
			doInit();
		} catch (ConnectionException e) {
			// The flag is set before doInit() so this check can use it.
			if (!isDynamic())       throw e;
		}
	}

	protected void doInit() throws ConnectionException {
	}

	public void onChanging() {
	}
	public void onChange() {
	}
	public void onRemove() {
	}

	@Override
	public int hashCode() {
		// A zero hash means setOwner() has not run yet.
		assert _hash != 0 : "owner not set";
		return _hash;
	}
	@Override
	public boolean equals(Object o) {
		boolean ret = super.equals(o);
		if (ret) {
			ConnectionEntry entry = (ConnectionEntry)o;
			// Besides Struct equality, both entries must share the same owner instance, matching
			// how the hash mixes in the owner.
			ret = getOwner() == entry.getOwner();
		}

		return ret;
	}

    @Override
    protected boolean isSupportProperty(String name, int type) {
        // Only the single-value properties "role" and "dynamic" are accepted.
        if (type != 1)     return false;

        return (PROP_ROLE.equals(name) || PROP_DYNAMIC.equals(name));
    }

	static final long serialVersionUID = 532827488841060143L;
}

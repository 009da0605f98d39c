/*
 * Holds the attributes and namespace declarations of a pending start tag, plus a stack of
 * namespace scopes with one list per open element. fitNamespace searches the scopes to decide
 * whether a name needs a new prefix binding, and flush hands declarations and then attributes to
 * the ResultBufferHandler. pushNamespace and popNamespace must be paired with element start and
 * end so that the top list holds the current element's bindings.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class ResultBuffer {
	private ResultBufferHandler	_handler;
	private boolean				_bPending;
	private TreeMap<Name, Pair>	_mapAttribute;
	private TreeMap<String, String>	_mapNamespace;
	private ArrayList<ArrayList<Name>>	_stackNamespace;

	public ResultBuffer(ResultBufferHandler handler) {
		_handler = handler;
		_bPending = false;
		_mapAttribute = new TreeMap<Name, Pair>();
		_mapNamespace = new TreeMap<String, String>();
		_stackNamespace = new ArrayList<ArrayList<Name>>();
		ArrayList<Name>	v = new ArrayList<Name>();
		// The bottom scope binds the xml prefix, so fitNamespace finds it and never declares it.
		v.add(new Name("xml", "http://www.w3.org/XML/1998/namespace"));
		_stackNamespace.add(v);
	}

	public void setPending() {
		_bPending = true;
	}

	public boolean isPending() {
		return _bPending;
	}

	public TreeMap<Name, Pair> getAttributes() {
		return _mapAttribute;
	}

	public void addAttribute(Name name, String strValue) {
		Name	nameKey = new Name(name);
		// Keyed by namespace URI plus local part: for x:a in URI u the key is (u, a) and the pair
		// keeps (x:a, value), so a later attribute with the same URI and local name replaces the
		// earlier one whatever its prefix.
		int		n = ((String)nameKey.second).indexOf(':');
		if (n != -1)
			nameKey.second = ((String)nameKey.second).substring(n + 1);
		_mapAttribute.put(nameKey, new Pair(name.second, strValue));
	}

	public void clearAttribute() {
		_mapAttribute.clear();
	}

	public TreeMap<String, String> getNamespaces() {
		return _mapNamespace;
	}

	public void addNamespace(Name name) {
		// A null prefix or URI is stored as the empty string; adding a prefix again overwrites its
		// URI in the map.
		_mapNamespace.put(name.first != null ? (String)name.first : "", name.second != null ? (String)name.second : "");
		ArrayList<Name>	l = _stackNamespace.get(_stackNamespace.size() - 1);
		if (l.indexOf(name) == -1)
			l.add(name);
	}

	public void clearNamespace() {
		_mapNamespace.clear();
	}

	public ArrayList<Name> getTopNamespaces() {
		return _stackNamespace.get(_stackNamespace.size() - 1);
	}

	public void pushNamespace() {
		_stackNamespace.add(new ArrayList<Name>());
	}

	public void popNamespace() {
		_stackNamespace.remove(_stackNamespace.size() - 1);
	}

	public void fitNamespace(Name name, boolean bAttribute) {
		if (bAttribute && (name.first == null || ((String)name.first).length() == 0))
			return;
		int		nPrefix = ((String)name.second).indexOf(':');
		String	strPrefix = (nPrefix == -1) ? null : ((String)name.second).substring(0, nPrefix);
		boolean	bFindPrefix = false, bInsert = true;
	
		for (int iStack = _stackNamespace.size() - 1; iStack >= 0 && !bFindPrefix; iStack--) {
			ArrayList<Name>	v = _stackNamespace.get(iStack);
			int		iName = 0;
			while (iName != v.size()) {
				Name	n = v.get(iName);
	
				// The innermost scope holding the prefix decides: if it binds the same URI nothing
				// is added, otherwise a new binding is; outer scopes are not searched after that.
				if (Name.compareString(n.first, strPrefix) == 0) {
					if (Name.compareString(n.second, name.first) == 0)
						bInsert = false;
					bFindPrefix = true;
					break;
				}
				iName++;
			}
		}
	
		if (!bInsert)
			return;
		// A prefix that no scope binds, on a name with no namespace URI, needs no declaration.
		if (!bFindPrefix && (name.first == null || ((String)name.first).length() == 0))
			return;
	
		addNamespace(new Name(strPrefix, (String)name.first));
	}

	public void flush(boolean bClearAttribute) {
		Iterator<Map.Entry<Name, Pair>>	itA = _mapAttribute.entrySet().iterator();
		while (itA.hasNext()) {
			Map.Entry<Name, Pair>	entry = itA.next();
			Name	name = new Name((String)entry.getKey().first, (String)entry.getValue().first);
	
			// Attribute prefixes are fitted first so that their declarations go out with the
			// element's own, before any attribute.
			fitNamespace(name, true);
		}
	
		Iterator<Map.Entry<String, String>>	itN = _mapNamespace.entrySet().iterator();
		while (itN.hasNext()) {
			Map.Entry<String, String>	entry = itN.next();
			_handler.handleNamespace(new Name(entry.getKey(), entry.getValue()));
		}
		_mapNamespace.clear();

		itA = _mapAttribute.entrySet().iterator();
		while (itA.hasNext()) {
			Map.Entry<Name, Pair>	entry = itA.next();
			Name	name = new Name((String)entry.getKey().first, (String)entry.getValue().first);
	
			_handler.handleAttribute(name, (String)entry.getValue().second);
		}

		// With false the attributes stay in the buffer so the caller can still read them after the
		// handler calls.
		if (bClearAttribute)
			_mapAttribute.clear();
		_bPending = false;
	}
}

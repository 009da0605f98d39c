/*
 * Presents a map from attribute Name to a pair of strings as a SAX Attributes list. Index i means
 * the i-th entry in the TreeMap's key order, so lookups by index walk the entry iterator and
 * lookups by name scan for the matching entry. The pair's first element is the qualified name and
 * its second the value, while the Name key supplies the namespace URI (first) and the local name
 * (second). Out-of-range indexes and unknown names give "" rather than null.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.util.Pair;
import com.pelvonia.ipex.xpath.Name;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;

/**
 * AttributesImpl
 * <p>
 * Implements Attributes.
 * <p>
 */
class AttributesImpl implements Attributes {
	private TreeMap<Name,Pair> _attrs; // Map< Name, TWO<String,String> >

	AttributesImpl(TreeMap<Name,Pair> attrs) {
		// The map is stored as given, not copied, so later changes to it show through this object.
		_attrs = attrs;
	}

    // implements Attributes
    public int getIndex(String strQName) {
		int nIndex = 0;
		for (Iterator<Map.Entry<Name,Pair>> it = _attrs.entrySet().iterator();
			 it.hasNext(); ) {
			Map.Entry<Name,Pair> entry = it.next();
			if (((String)entry.getValue().first).compareTo(strQName) == 0) {
				break;
			}
			++nIndex;
		}
		// When nothing matches, the loop runs to the end and leaves nIndex equal to the size,
		// which is reported as -1; for example, with 3 attributes and no match, nIndex ends at 3.
		return nIndex == _attrs.size() ? -1 : nIndex;
    }
    
    // implements Attributes
    public int getIndex(String strNamespaceURI, String strLocalName) {
		int nIndex = 0;
		for (Iterator<Map.Entry<Name,Pair>> it = _attrs.entrySet().iterator();
			 it.hasNext(); ) {
			Map.Entry<Name,Pair> entry = it.next();
			// A match needs both the namespace URI and the local name of the key to be equal.
			if (((String)entry.getKey().first).compareTo(strNamespaceURI) == 0
				&& ((String)entry.getKey().second).compareTo(strLocalName) == 0) {
				break;
			}
			++nIndex;
		}
		return nIndex == _attrs.size() ? -1 : nIndex;
    }

    // implements Attributes
    public int getLength() {
    	return _attrs.size();
    }

    // implements Attributes
    public String getLocalName(int nIndex) {
    	if (nIndex < 0 || _attrs.size() <= nIndex) {
    		return "";
    	}
		Iterator<Map.Entry<Name,Pair>> it = _attrs.entrySet().iterator();
		// Skips nIndex entries so that the next call to next() returns the wanted one; the range
		// check above already keeps nIndex below the size.
		for (int i = 0; i < nIndex && it.hasNext(); ++i) {
			it.next();
		}
    	if (!it.hasNext()) {
    		return "";
    	}
    	return (String)it.next().getKey().second;
    }
    
    // implements Attributes
    public String getQName(int nIndex) {
    	if (nIndex < 0 || _attrs.size() <= nIndex) {
    		return "";
    	}
		Iterator<Map.Entry<Name,Pair>> it = _attrs.entrySet().iterator();
		for (int i = 0; i < nIndex && it.hasNext(); ++i) {
			it.next();
		}
    	if (!it.hasNext()) {
    		return "";
    	}
    	return (String)it.next().getValue().first;
    }

    // implements Attributes
    public String getType(int nIndex) {
    	if (nIndex >= 0 && _attrs.size() > nIndex) {
			// every attribute is reported as CDATA
			return "CDATA";
    	}
    	return "";
    }
    // implements Attributes
    public String getType(String strQName) {
    	int nIndex = getIndex(strQName);
    	// An unknown name gives "" for the type, as an out-of-range index does in the index form.
    	return nIndex == -1 ? "" : getType(nIndex);
    }
    // implements Attributes
    public String getType(String strNamespaceURI, String strLocalName) {
    	int nIndex = getIndex(strNamespaceURI, strLocalName);
    	return nIndex == -1 ? "" : getType(nIndex);
    }

    // implements Attributes
    public String getURI(int nIndex) {
    	if (nIndex < 0 || _attrs.size() <= nIndex) {
    		return "";
    	}
		Iterator<Map.Entry<Name,Pair>> it = _attrs.entrySet().iterator();
		for (int i = 0; i < nIndex && it.hasNext(); ++i) {
			it.next();
		}
    	if (!it.hasNext()) {
    		return "";
    	}
    	return (String)it.next().getKey().first;
    }
    // implements Attributes
    public String getValue(int nIndex) {
    	if (nIndex < 0 || _attrs.size() <= nIndex) {
    		return "";
    	}
		Iterator<Map.Entry<Name,Pair>> it = _attrs.entrySet().iterator();
		for (int i = 0; i < nIndex && it.hasNext(); ++i) {
			it.next();
		}
    	if (!it.hasNext()) {
    		return "";
    	}
    	return (String)it.next().getValue().second;
    }
    // implements Attributes
    public String getValue(String strQName) {
    	int nIndex = getIndex(strQName);
    	return nIndex == -1 ? "" : getValue(nIndex);
    }
    // implements Attributes
    public String getValue(String strNamespaceURI, String strLocalName) {
		int nIndex = getIndex(strNamespaceURI, strLocalName);
    	return nIndex == -1 ? "" : getValue(nIndex);
    }
}

/*
 * Collects named fields for a category property from XML elements, keeping for each field its
 * field type and the XSD QName used for it. compile is called once per element: it checks the
 * name, parses the type, resolves the QName and appends the field. Names are kept in call order in
 * a list for index lookup and in a map for lookup by name. assign makes this object share the
 * other object's list and map rather than copy them.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.Value2Type;
import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.w3c.dom.Element;

public class XSTypeCategoryProperty extends CategoryProperty {
	private static final String _A_NAME = "Name";
	private static final String _A_TYPE = "Type";
	private static final String _A_XSTYPE = "XSIType";

	/**
	 * Names in insertion order, read by getName(idx); a repeated name is appended again while the
	 * map keeps a single entry, so size() counts it once.
	 */
	private List _list = new ArrayList();
	private Map _map = new HashMap();

	public XSTypeCategoryProperty(String name) {
		super(name);
	}

	public Set keySet() {
		return _map.keySet();
	}

	public boolean isNull() {
		return _map.size() == 0;
	}

	public boolean isMapable() {
		return false;
	}

	public Value getValue(String name) {
		return null;
	}

	public QName getTypeQName(String name) {
		Entry entry = (Entry)_map.get(name);
		return entry == null ? null : entry.xsdType;
	}

	public boolean isArray(String name) {
		Entry entry = (Entry)_map.get(name);
		return entry == null ? false : entry.fieldType.isArray();
	}

	public String getName(int idx) {
		return (String)_list.get(idx);
	}

	public int size() {
		return _map.size();
	}

	/**
	 * Only a property of the same name is accepted, and the cast then requires it to be this
	 * class; after sharing, a compile call on either object changes both.
	 */
	public void assign(Property prop) {
		if (!prop.getName().equals(getName()))
			throw new IllegalStateException();

		XSTypeCategoryProperty cp = (XSTypeCategoryProperty)prop;
		_map = cp._map;
		_list = cp._list;
	}

	public void compile(Element el) throws CompileException {
		String name = el.getAttribute(_A_NAME);
		String xsiType = el.getAttribute(_A_XSTYPE);
		String strType = el.getAttribute(_A_TYPE);

		// The name must be non-empty and a valid NCName, and the Type attribute must parse to a
		// FieldType, before anything is stored.
		if (name.length() == 0)
			throw new CompileException(2039, name);
		if (!NameCharacter.validNCName(name))
			throw new CompileException(2039, name);

		FieldType ft = FieldType.strToType(strType);
		if (ft == null)
			throw new CompileException(2012, getName(), name, strType);

		// The XSIType attribute takes priority; when it does not resolve, the QName falls back to
		// the one for the value type derived from the field type.
		QName qname = strToQName(xsiType);
		if (qname == null) {
			qname = strToQName(FieldType.toValueType(ft).toString());
		}

		_list.add(name);
		_map.put(name, new Entry(ft, qname));
	}

	// Maps an XSD type name or an internal value type name to its XSD QName
	private static QName strToQName(String s) {
		// The string is first read as a local name in the 2001 XSD namespace and kept if
		// Value2Type supports it; otherwise it is parsed as an internal value type whose index
		// picks an Axis XSD constant (index 2 gives xsd:long), and anything else yields null.
		QName ret = new QName(Constants.URI_2001_SCHEMA_XSD, s);
		if (Value2Type.isSupported(ret))
			return ret;

		Value.Type vt = Value.strToType(s);
		if (vt != null) {
			switch (vt.getIndex()) {
			case 1:
				return Constants.XSD_BOOLEAN;
			case 2:
				return Constants.XSD_LONG;
			case 3:
				return Constants.XSD_DOUBLE;
			case 4:
				return Constants.XSD_DECIMAL;
			case 5:
				return Constants.XSD_STRING;
			case 6:
				return Constants.XSD_DATETIME;
			case 7:
				return Constants.XSD_BASE64;
			}
		}
		return null;
	}

	private static class Entry {
		public FieldType fieldType;
		public QName xsdType;

		public Entry(FieldType ft, QName xt) {
			fieldType = ft;
			xsdType = xt;
		}
	}
}

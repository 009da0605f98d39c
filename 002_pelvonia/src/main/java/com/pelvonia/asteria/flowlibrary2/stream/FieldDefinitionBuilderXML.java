/*
 * Builds an XMLFieldDefinition from code, taking names as namespace-qualified names and turning
 * them into prefix:local form. A namespace URI reuses the prefix already mapped to it or gets a
 * generated one, and fields are linked into one rooted tree whose full names getFieldDefinition
 * completes.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class FieldDefinitionBuilderXML {
	private XMLFieldDefinition _def = new XMLFieldDefinition();
	private ArrayList<FieldXML> _fieldList = new ArrayList<FieldXML>();
	private FieldXML _root;
	/**
	 * Next number for generated prefixes ns1, ns2 and so on; it only grows, even when a candidate
	 * is skipped.
	 */
	private int _nsIndex = 1;

	public FieldXML createRootField(QName qname,FieldType type) throws CompileException {
		if(_root!=null)
			throw new CompileException(2107);

		// node type 1: element
		return createField(qname,type, 1,false,null);
	}
	
	public FieldXML getRoot(){
		return _root;
	}

	public void addNamespace(String prefix,String nsuri) throws CompileException {
		_def.addNamespace(prefix, nsuri);
	}
	
	public boolean isNamespaceDefined(String nsuri){
		Map<String,String> map = _def.getNamespaceMap();
		if(map==null)return false;
		return map.containsValue(nsuri);
	}
	
	/**
	 * Returns the first prefix found that maps to the URI, or null when none does or no map
	 * exists.
	 */
	private String getPrefix(String nsuri) {
		Map<String,String> map = _def.getNamespaceMap();
		if(map==null)return null;
		Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,String> entry = it.next();
			if(nsuri.equals(entry.getValue()))return entry.getKey();
		}
		return null;
	}
	
	/**
	 * Example: a URI with no prefix yet, while ns1 is already declared, skips to ns2, registers
	 * it, names the field ns2:item and leaves _nsIndex at 3.
	 */
	public FieldXML createField(QName qname, FieldType type, int nodeType, boolean repeat, FieldXML parent) throws CompileException{
		String nsuri = qname.getNamespaceURI();
		String name = qname.getLocalPart();
		if(nsuri!=null&&nsuri.length()>0){
			String prefix = getPrefix(nsuri);
			if(prefix==null){
				prefix = "ns"+_nsIndex++;
				while(_def.getNamespaceURI(prefix) != null)
					prefix = "ns"+_nsIndex++;
				_def.addNamespace(prefix, nsuri);
			}
			name = prefix+":"+name;
		}
		FieldXML ret = new FieldXML(_def,name,type,nodeType,repeat);
		_fieldList.add(ret);
		if(parent==null){
			if(_root!=null)throw new CompileException(2107);
			_root = ret;
		}
		else
			parent.appendChild(ret);
		return ret;
	}
	
	public XMLFieldDefinition getFieldDefinition(){
		for(int i=0;i<_fieldList.size();i++){
			FieldXML f = _fieldList.get(i);
			f.buildFullName();
		}
		// Clearing the list keeps a later call from prefixing these names again.
		_fieldList.clear();
		_def.setRootField(_root);
		return _def;
	}
}

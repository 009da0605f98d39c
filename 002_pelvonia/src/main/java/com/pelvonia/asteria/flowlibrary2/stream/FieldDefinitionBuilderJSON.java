/*
 * Builds a JSONFieldDefinition from code: callers create the root, then children under existing
 * fields, and finally call getFieldDefinition to complete names and set the root.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;

import java.util.ArrayList;

public class FieldDefinitionBuilderJSON {
	private JSONFieldDefinition _def = new JSONFieldDefinition();
	private ArrayList<FieldJSON> _fieldList = new ArrayList<FieldJSON>();
	private FieldJSON _root;

	public FieldJSON createRootField(String name, FieldType type) throws CompileException {
		if(_root!=null)
			throw new CompileException(2107);

		return createField(name,type,false,null);
	}
	
	public FieldJSON getRoot(){
		return _root;
	}
	
	/**
	 * A null parent makes the new field the root; if a root already exists, error 2107 is thrown.
	 */
	public FieldJSON createField(String name, FieldType type, boolean repeat, FieldJSON parent) throws CompileException{
		FieldJSON ret = new FieldJSON(_def,name,type,repeat);
		_fieldList.add(ret);
		if(parent==null){
			if(_root!=null)throw new CompileException(2107);
			_root = ret;
		}
		else
			parent.appendChild(ret);
		return ret;
	}
	
	public JSONFieldDefinition getFieldDefinition(){
		for(int i=0;i<_fieldList.size();i++){
			FieldJSON f = _fieldList.get(i);
			f.buildFullName();
		}
		// Clearing the list keeps a later call from prefixing these names a second time.
		_fieldList.clear();
		_def.setRootField(_root);
		return _def;
	}
}

/*
 * Adapts one external-variables definition for report pages. It passes through the definition's
 * name, path and description, and lists the variables of a requested kind. It also resolves a
 * variable's effective value and asks a SearchEngine, built on the root context, which objects use
 * a given variable. A name that matches no variable yields an empty list or null rather than an
 * error.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExternalVariablesWrapper {
	private IndexWrapper _index;
	private RootContext _root;
	private ExternalVariables _exvar;
	
	/**
	 * The caller's parameter is one lower than the kind ExternalVariables expects, so param 0
	 * requests kind 1.
	 */
	private static int param2kind(int param) {
		return param + 1;
	}
	
	public ExternalVariablesWrapper(RootContext root, ExternalVariables exvar) {
		this(root, exvar, null);
	}
	
	public ExternalVariablesWrapper(
		RootContext root, ExternalVariables exvar, IndexWrapper index) 
	{
		_root = root;
		_exvar = exvar;
		_index = index;
	}
	
	public String getName() {
		return _exvar.getName();
	}
	
	public String getFilePath() {
		return _exvar.getFilePath();
	}
	
	public String getDescription() {
		return Util.getDescription(_exvar.getDescription());
	}
	
	/**
	 * True whenever a list exists for the kind, even an empty one.
	 */
	public boolean hasVariables(int param) {
		List list = _exvar.getVariables(param2kind(param));
		return list != null;
	}
	
	/**
	 * Never returns null; a kind with no list gives a fresh empty list.
	 */
	public List getVariables(int param) {
		List list = _exvar.getVariables(param2kind(param));
		if(list == null) list = new ArrayList();
		
		return list;
	}
	
	public List search(String name) {
		// 이 외부변수를 사용하는 (걸린) Variable들의 목록을 반환.
		List ret = new ArrayList();
		
		Variable variable = 
			(Variable)_exvar.getVariables().getField(name);
		if(variable == null) { // 해당 이름의 변수를 찾을수 없는 경우.
			return ret;
		}
		
		SearchEngine engine = new SearchEngine(_root);
		
		try {
			// An IOException leaves ret empty, so a read failure looks the same as a variable
			// nobody uses.
			List list = engine.searchExternalVariables(_exvar, variable);
			if(list != null) ret.addAll(list);
		} catch (IOException e) {
			// 파일을 잘못 읽어온 경우 Flow에 대한 정보를 반환하지 않는다.
		}
		
		return ret;
	}
	
	public Value get(String name) {
		Variable v = (Variable)_exvar.getVariables().getField(name);
		if(v == null) return null;
		
		// Falls back to a typed null value, so a variable without a default still yields a
		// non-null Value of its own type.
		Value ret = v.getDefaultValue();
		if(ret == null) ret = ImmutableValue.getNullValue(v.getType().toValueType());
		
		return ret;
	}
}

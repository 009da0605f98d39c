/*
 * Adapts a ContentsContext to Velocity's Context, so templates read and write the context's
 * variables.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import org.apache.velocity.context.Context;

class ContextWrapper implements Context {
	private ContentsContext _context;
	
	public ContextWrapper(ContentsContext context) {
		_context = context;
	}

	@Override
	public boolean containsKey(Object key) {
		return _context.getVar(key.toString()) != null;
	}

	@Override
	public Object get(String key) {
		Object obj = _context.getVar(key);
		// A missing variable falls back to the context's string for that key; containsKey checks
		// variables only.
		return obj == null ? _context.getString(key) : obj;
	}

	@Override
	public Object put(String key, Object value) {
		return _context.putVar(key, value);
	}

	@Override
	public Object[] getKeys() {
		return _context.getVarNames().toArray();
	}

	@Override
	public Object remove(Object key) {
		return null;
	}

	public String getTemplate() {
		return _context.getTemplate();
	}
}

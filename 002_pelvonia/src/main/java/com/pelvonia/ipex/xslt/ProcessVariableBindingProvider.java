/*
 * Adapts the process context to XPath variable binding by forwarding value lookups and
 * availability checks by name.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.VariableBindingProvider;

class ProcessVariableBindingProvider implements VariableBindingProvider {
	public ProcessVariableBindingProvider(ProcessContext context) {
		_context = context; }
	public Value getValue(Name name) {
		return(_context.getVariable(name)); }
	public boolean isAvailable(Name name) {
		return(_context.isVariableAvailable(name)); }
	public short getType(Name name) {
		Value value = getValue(name);
		// An unbound name gives null, so the type falls back to code 1 instead of calling type()
		// on null.
		return(value != null ? value.type() : (short) 1); }
	////////////////////////////////////////////////////////////////////////////////
	private ProcessContext _context; }

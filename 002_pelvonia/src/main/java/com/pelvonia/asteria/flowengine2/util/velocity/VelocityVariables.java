package com.pelvonia.asteria.flowengine2.util.velocity;

import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.MapableIterator;
import com.pelvonia.asteria.value.Value;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * <p>Velocity wrapper class for accessing variable lists (stream variables ...)).
 * Properties are accessed through the standard dot notation, for example,
 * $variables.get("username").
 */
public class VelocityVariables extends AbstractCollection<MapableIterator.Entry> {
	/**
	 * Holds the given Mapable itself, so size, get and iteration reflect later changes to it.
	 */
	private Mapable _variables;
	
	public VelocityVariables(Mapable variables) {
		_variables = variables;
	}

	public Value get(String name) {		
		return _variables.getValue(name);
	}
		
	public int size() {
		return _variables.size();
	}
	
	public Iterator<MapableIterator.Entry> iterator() {
		return new MapableIterator(_variables);
	}
	
	/**
	 * Convert this object to a string.
	 *
         * @return A sorted list of variable in the collection.
	 */
	public String toString() {
		// Keys are sorted so the output is stable, for example "a: 1\nb: 2\n". iterator() keeps
		// the Mapable's own order.
		ArrayList<String> list = new ArrayList<String>(_variables.keySet());
		Collections.sort(list);
		
		StringBuilder buf = new StringBuilder(256);
		for( int i = 0; i < list.size(); i++ ) {
			String key = list.get(i);
			buf.append(key).append(": ").append(_variables.getValue(key)).append('\n');
		}
		
		return buf.toString();
	}
}

/*
 * Keeps a named, ordered list of field-name strings that callers can query, copy, remove from or
 * rename by path. Duplicates are allowed: removeField drops only the first match, while the path
 * methods act on every match.
 */
package com.pelvonia.asteria.flowbuilder2.mapper.option;

import java.util.ArrayList;
import java.util.List;

public class HideFieldOption implements MapperOption {

	private String _name;
	private List<String> _names;

	public HideFieldOption(String name) {
		_name = name;
		_names = new ArrayList<String>();
	}

	public String getName() {
		return _name;
	}

	public int size() {
		return _names.size();
	}

	public List<String> getAll() {
		List<String> names = new ArrayList<String>();
		names.addAll(_names);
		return names;
	}

	public void addField(String name) {
		_names.add(name);
	}

	public boolean removeField(String name) {
		return _names.remove(name);
	}

	public boolean isContains(String name) {
		return _names.contains(name);
	}

	public void clear() {
		_names.clear();
	}

	/**
	 * Matches anywhere in the name, not only at the start: path "b" removes both "a/b/c" and "ab".
	 */
	public void removeByPath(String path) {
		List<String> deleteList = new ArrayList<String>();
		for (String name : _names) {
			if (name.indexOf(path) > -1) {
				deleteList.add(name);
			}
		}
		_names.removeAll(deleteList);
	}
	
	/**
	 * Moves every name at or under path to newPath, keeping what follows the first path.length()
	 * characters. Example: path "a/b", newPath "x/y", name "a/b/c" becomes "x/y/c".
	 */
	public void replacePath(String path, String newPath) {
		List<String> deleteList = new ArrayList<String>();
		for (String name : _names) {
			// The length check runs before charAt, so charAt never reads past the end; with path
			// "a/b", "a/b" and "a/b/c" match but "a/bc" does not.
			if (name.startsWith(path) && (name.length() == path.length() || path.endsWith("/")
					|| name.charAt(path.length()) == '/')) {
				deleteList.add(name);
			}
		}
		_names.removeAll(deleteList);
		
		// Renamed names go to the end of the list, so their order relative to other entries
		// changes.
		for (String oldName : deleteList) {
			addField(newPath + oldName.substring(path.length()));
		}
	}

	@Override	public MapperOption clone() {
		HideFieldOption newOption = new HideFieldOption(_name);
		for (String name : _names) {
			newOption.addField(name);
		}
		return newOption;
	}
}

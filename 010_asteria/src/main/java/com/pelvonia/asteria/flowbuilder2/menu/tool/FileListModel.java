/*
 * List model holding the entries of a name-to-state map in the map's iteration order, filled
 * either from a local directory scan or from a server directory map.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;

@SuppressWarnings("serial")
class FileListModel extends AbstractListModel {
	private List<Map.Entry<String, Integer>> _files = new LinkedList<Map.Entry<String, Integer>>();
	
	public FileListModel() { }
	
	@Override
	public int getSize() {
		return _files.size();
	}
	
	@Override
	public Object getElementAt(int index) {
		return _files.get(index);
	}
	
	public void changeDir(final File localDir) {
		String files[] = localDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The suffix test is case sensitive, so a file named LIB.JAR is not listed.
				return name.endsWith(".jar") || name.endsWith(".zip");
			}
		});
		
		LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
		// list() returns null when the directory is missing or unreadable
		if (files != null) {
			for (String name: files) {
				// Every local file is shown as STATE_KEEP.
				map.put(name, FileItemRenderer.STATE_KEEP);
			}
		}
		changeDir(map);
	}
	
	public void changeDir(Map<String, Integer> files) {
		// The map's own entry objects are held, not copies of them.
		_files.clear();
		for (Map.Entry<String, Integer> entry: files.entrySet()) {
			_files.add(entry);
		}
		
		// Three entries fire a change over 0..2; an empty map still fires 0..0.
		fireContentsChanged(this, 0, Math.max(_files.size()-1, 0));
	}
	
	public void addElement(Map.Entry<String, Integer> entry) {
		_files.add(entry);
		int index = _files.size() - 1;
		fireContentsChanged(this, index, index);
	}
}

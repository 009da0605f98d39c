/*
 * Abstract base for commands that act on an ordered list of file paths, which subclasses fill
 * through add and read back by index.
 */
package com.pelvonia.asteria.vc.command;

import java.util.ArrayList;
import java.util.List;

public abstract class FileCommand extends AbstractCommand {

	private static final long serialVersionUID = 4659838336207509739L;
	private List<String> _list;

	public FileCommand() {
		super();
		_list = new ArrayList<String>();
	}

	public void add(String filepath) {
		_list.add(filepath);
	}

	public String getFilePath(int idx) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getFileCount() - 1.
		return _list.get(idx);
	}

	public int getFileCount() {
		return _list.size();
	}

	public void clear() {
		_list.clear();
	}
}

/*
 * Orders files for sorting, ascending by default or reversed when constructed with false. The
 * compare method negates the result of doCompare when the order is descending.
 */
package com.pelvonia.asteria.util.file;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File>
{

	private boolean _bAsc;

	public FileComparator()
	{
		this(true);
	}

	public FileComparator(boolean bAsc)
	{
		_bAsc = bAsc;
	}

	/**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(File f1, File f2)
	{
		int ret = doCompare(f1, f2);
		if (!_bAsc)
			ret = (0 - ret);
		return ret;
	}

	// Within the same directory, directories sort before files.
	private int doCompare(File f1, File f2)
	{
		File p1 = f1.getParentFile();
		File p2 = f2.getParentFile();

		// When the parents differ, or only one is null, ordering falls back to File.compareTo on
		// the whole path. Two null parents count as the same directory.
		if (p1 == null ? p2 != null : !p1.equals(p2))
		{
			return f1.compareTo(f2);
		} else
		{
			if (f1.isDirectory() != f2.isDirectory())
			{
				return f1.isDirectory() ? -1 : 1;
			} else
			{
				return f1.getName().compareTo(f2.getName());
			}
		}
	}

}

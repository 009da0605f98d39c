/*
 * Rotates a file into numbered backups beside it, named with suffixes .1 up to the size limit, and
 * discards whichever backup held the highest number.
 */
package com.pelvonia.asteria.util.file;

import java.io.File;

public class BackupFile
{
	private File _file;
	int _size;

	public BackupFile(File f, int size)
	{
		if (size <= 0)
			throw new IllegalArgumentException();
		_file = f;
		_size = size;
	}

	public File getFile()
	{
		return _file;
	}

	public int size()
	{
		return _size;
	}

	public void backup()
	{
		int idx = _size;
		File parent = _file.getParentFile();
		File dest = new File(parent, _file.getName() + "." + Integer.toString(idx--));
		if (dest.exists())
			dest.delete();
		// With size 3, name.3 is deleted, name.2 becomes name.3, name.1 becomes name.2, and then
		// the file itself becomes name.1.
		while (idx > 0)
		{
			File src = new File(parent, _file.getName() + "." + Integer.toString(idx--));
			if (src.exists()) 
				src.renameTo(dest);
			dest = src;
		}
		_file.renameTo(dest);
	}

}

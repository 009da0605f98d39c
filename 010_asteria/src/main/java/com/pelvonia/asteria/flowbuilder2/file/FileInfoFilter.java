package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.repository.FileInfo;

/**
 * The file filter of file info.
 */
public interface FileInfoFilter {
	/**
	 * Tests the specified file info should be included in a file info list.
	 * @return {@code true} if and only if {@code info} should be
	 *     included in the file info list; {@code false} otherwise.
	 * @param info the file info to be tested 
	 */
    public boolean accept(FileInfo info);
}

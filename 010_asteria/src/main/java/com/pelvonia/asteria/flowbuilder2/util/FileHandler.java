package com.pelvonia.asteria.flowbuilder2.util;

import java.io.File;
import java.io.IOException;

/**
 * Opens a local file chosen in the file pane.
 */
public interface FileHandler
{
	/**
	 * @return true if the file was opened
	 */
	public boolean open(File f) throws IOException;
}

/*
 * Reads configuration from a local file. The constructor opens the stream at once, so a missing
 * file throws FileNotFoundException at construction rather than at read time.
 */
package com.pelvonia.asteria.config.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileReader extends ConfigurationReader
{
	public FileReader(String filename) throws FileNotFoundException
	{
		setInputStream(new FileInputStream(filename));
	}

	public FileReader(File file) throws FileNotFoundException
	{
		setInputStream(new FileInputStream(file));
	}
}

/*
 * Holds one pattern-to-command pairing used by DiffCommand and tests file names against its
 * pattern. toString gives back the "pattern=command" text that DiffCommand stores in the user
 * profile and splits again on load.
 */
package com.pelvonia.asteria.flowbuilder2.diff;

import com.pelvonia.asteria.util.file.PatternFilenameFilter;

import java.util.StringTokenizer;


/**
 * A DiffInfo class.
 */
public class DiffInfo
{
	/*_ ----------------------------------------------------------
	 * Member Variables
	 *-----------------------------------------------------------*/
	private String _pattern;
	private String _command;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** constructs a new DiffInfo object. */
	public DiffInfo(String pattern, String command)
	{
		_pattern = pattern;
		_command = command;
	}

	/*_ ----------------------------------------------------------
	 * Getters
	 *-----------------------------------------------------------*/
	public String getPattern()
	{
		return _pattern;
	}

	public String getCommand()
	{
		return _command;
	}

	/*_ ----------------------------------------------------------
	 * Public Methods
	 *-----------------------------------------------------------*/

	/** ファイル名がパターン (';' または ',' 区切り) に一致するか判定します。 */
	public boolean match(String filename)
	{
		// A fresh filter is built on every call from the pattern split at ';' or ','. Tokens the
		// filter rejects with IllegalArgumentException are skipped, so one bad token does not stop
		// the others from matching.
		PatternFilenameFilter filter = new PatternFilenameFilter();
		StringTokenizer st = new StringTokenizer(_pattern, ";,");
		while (st.hasMoreTokens()) {
			try {
				filter.addIncludes(st.nextToken());
			} catch (IllegalArgumentException e) {
				// ignore
			}
		}
		return filter.accept(filename);
	}

	/*_ ----------------------------------------------------------
	 * Public Methods override from java.lang.Object
	 *-----------------------------------------------------------*/
	public String toString()
	{
		// Inverse of the split in DiffCommand.setupProfile: pattern "*.xfp;*.xmp" with command
		// "FlowDiff.exe" gives "*.xfp;*.xmp=FlowDiff.exe".
		return _pattern + "=" + _command;
	}
}

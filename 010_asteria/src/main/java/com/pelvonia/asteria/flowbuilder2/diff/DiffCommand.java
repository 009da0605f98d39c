/*
 * Maps file-name patterns to external diff programs and launches them on two files. setupProfile
 * fills the shared static list of DiffInfo entries from the user profile, or from the built-in
 * default, and collectProfile writes that list back. getDiffCommand picks the first entry whose
 * pattern matches a file name and wraps its command in a DiffCommand. execute then starts the
 * program as a separate process, adding a title argument only for the FlowDiff tool. setupProfile
 * has to run before getDiffCommand, because with an empty list every lookup returns null.
 */
package com.pelvonia.asteria.flowbuilder2.diff;

import com.pelvonia.asteria.gui.profile.UserProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A DiffCommand class.
 */
public class DiffCommand
{
	/*_ ----------------------------------------------------------
	 * Class Variables
	 *-----------------------------------------------------------*/

	/** flow file. */
	public static final String PATTERN_FLOW = "*.xfp;*.xmp";

	/** FlowDiff.exe. */
	public static final String COMMAND_FLOW = "FlowDiff.exe";

	/** Internal list */
	private static List<DiffInfo> _list = new ArrayList<DiffInfo>();

	/*_ ----------------------------------------------------------
	 * Class Methods
	 *-----------------------------------------------------------*/

	/** Returns the default command pattern. */
	public static String[] getDefaultCommandPattern()
	{
		// The default entry uses the same "pattern=command" form that setupProfile splits, so it
		// parses to pattern "*.xfp;*.xmp" and command "FlowDiff.exe".
		return new String[]
		{
			PATTERN_FLOW + "=" + COMMAND_FLOW,
		};
	}

	/** collects the command pattern to user-profile. */
	public static void collectProfile(UserProfile profile)
	{
		// Stays null when the list is empty, so an empty list reaches the profile as null rather
		// than as an empty array.
		String[] ret = null;
		if (_list.size() > 0) {
			ret = new String[_list.size()];
			for (int i = 0; i < _list.size(); ++i) {
				ret[i] = _list.get(i).toString();
			}
		}
		profile.set("Diff.Command", ret);
	}

	/** setup the command pattern from user-profile. */
	public static void setupProfile(UserProfile profile)
	{
		// Clearing first means repeated calls replace the entries instead of adding duplicates.
		_list.clear();

		String[] commands = profile.getArray(
			"Diff.Command",
			DiffCommand.getDefaultCommandPattern());
		for (int i = 0; i < commands.length; ++i) {
			String entry = commands[i];
			// Splits at the first '=', so a command path that itself contains '=' is kept whole;
			// entries without any '=' are dropped silently.
			int idx = entry.indexOf('=');
			if (idx != -1) {
				String pattern = entry.substring(0, idx);
				String command = entry.substring(idx + 1);
				_list.add(new DiffInfo(pattern, command));
			}
		}
	}

	/** Get the DiffCommand object. */
	public static DiffCommand getDiffCommand(String filepath)
	{
		String filename = filepath;
		// Only '/' is treated as a separator: "work/main.xfp" gives "main.xfp", while a path using
		// '\' is matched as a whole.
		int idx = filepath.lastIndexOf('/');
		if (idx != -1) {
			filename = filepath.substring(idx + 1);
		}

		// The first matching entry wins, so list order decides between overlapping patterns.
		for (int i = 0; i < _list.size(); ++i) {
			if (_list.get(i).match(filename)) {
				return new DiffCommand(_list.get(i).getCommand());
			}
		}
		return null;
	}

	/*_ ----------------------------------------------------------
	 * Member Variables
	 *-----------------------------------------------------------*/
	/** Command Path. */
	private String _command;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** constructs a new DiffCommand object. */
	public DiffCommand(String command)
	{
		_command = command;

		// 一応、command が FlowDiff.exe を指しているかチェック。
		try {
			// Both paths are resolved against the current working directory. When they name the
			// same file, the command becomes the absolute canonical path of FlowDiff.exe;
			// otherwise, or on IOException, the given string is kept.
			File commandFile = (new File(command)).getCanonicalFile();
			File flowDiffFile = (new File(COMMAND_FLOW)).getCanonicalFile();
			if (commandFile.equals(flowDiffFile)) {
				_command = flowDiffFile.getCanonicalPath();
			}
		}
		catch (IOException e) {
			// ignored
		}
	}

	/*_ ----------------------------------------------------------
	 * Public Methods
	 *-----------------------------------------------------------*/
	/** Performs diff. */
	public void execute(File file1, File file2) throws IOException
	{
		execute(file1, file2, null);
	}

	/** Performs diff. */
	public void execute(File file1, File file2, String title) throws IOException
	{
		// The "-title" option goes only to FlowDiff; other programs always receive just the two
		// canonical paths.
		if (this.isFlowDiff() && (title != null)) {
			String[] params =
			{
				_command,
				"-title", title,
				file1.getCanonicalPath(), file2.getCanonicalPath(),
			};
			// The process runs in the first file's directory and the returned Process is not kept,
			// so the call does not wait for the diff program.
			Runtime.getRuntime().exec(params, null, file1.getParentFile());
		}
		else {
			String[] params =
			{
				_command,
				file1.getCanonicalPath(), file2.getCanonicalPath(),
			};
			Runtime.getRuntime().exec(params, null, file1.getParentFile());
		}
	}

	/** Returns true if this command is FlowDiff. */
	private boolean isFlowDiff()
	{
		// A substring test: any command path containing "FlowDiff.exe" counts, including the
		// canonical path set by the constructor.
		return (_command.indexOf(COMMAND_FLOW) != -1);
	}
}

/*
 * Opens URLs and files on Windows by starting an external process, printing any launch failure
 * instead of throwing it. A URL always goes to rundll32's FileProtocolHandler. A file is started
 * by its bare name from its parent directory, through "cmd /c start" unless isUseCmd rejects the
 * name, in which case rundll32 is used.
 */
package com.pelvonia.gui.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class WindowsBrowser extends Browser {
	// Characters that cmd.exe treats specially on its command line
	private static final String CMD_SPECIAL_CHARS = "&|<>^%()";

	public void run(URL url) {
		String strUrl = url.toString();
		String[] commandArray = { "rundll32", "url.dll,FileProtocolHandler", strUrl };
		try {
			Runtime.getRuntime().exec(commandArray);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run(File file) {
		String[] commandArray = null;

		String name = file.getName();
		if (isUseCmd(name)) {
			commandArray = new String[4];
			commandArray[0] = "cmd";
			commandArray[1] = "/c";
			commandArray[2] = "start";
			commandArray[3] = file.getName();
		} else {
			commandArray = new String[3];
			commandArray[0] = "rundll32";
			commandArray[1] = "url.dll,FileProtocolHandler";
			commandArray[2] = file.getName();
		}

		try {
			// The parent directory is the working directory, so the bare name resolves:
			// C:\docs\a.pdf runs "cmd /c start a.pdf" in C:\docs.
			Runtime.getRuntime().exec(commandArray, null, file.getParentFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean isUseCmd(String name) {
		// The extension keeps its dot and is lower-cased, so "Report.TXT" gives ".txt" and returns
		// false; a name without a dot skips these checks.
		int idx = name.lastIndexOf('.');
		if (idx != -1) {
			String ext = name.substring(idx).toLowerCase();
			if (".txt".equals(ext)) {
				return false;
			}
			if (".log".equals(ext)) {
				return false;
			}
			if (".csv".equals(ext)) {
				return false;
			}
		}
		// Names with full-width or normal spaces are not passed through cmd
		if (name.indexOf("\u3000") != -1) {
			return false;
		}
		if (name.indexOf(" ") != -1) {
			return false;
		}
		// Names cmd would interpret as command syntax are not passed through cmd
		for (int i = 0; i < CMD_SPECIAL_CHARS.length(); i++) {
			if (name.indexOf(CMD_SPECIAL_CHARS.charAt(i)) != -1) {
				return false;
			}
		}
		return true;
	}

}

/*
 * Executing this command sets the terminal's character set to the US-ASCII set. Sending it writes
 * escape then 'G', and parameters are ignored both ways.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

public class AMCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001BG";
	private static final AMCommand INSTANCE = new AMCommand();

	public static AMCommand getInstance() {
		return INSTANCE;
	}

	private AMCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		terminal.setCharSet(USAscii.getInstance());
	}

	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

}

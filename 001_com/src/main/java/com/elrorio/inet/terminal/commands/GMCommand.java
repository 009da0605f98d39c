/*
 * Executing this command sets the terminal's character set to the special graphics set, the
 * counterpart of the command that restores US-ASCII. Sending it writes escape then 'F', and
 * parameters are ignored.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

public class GMCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001BF";
	private static final GMCommand INSTANCE = new GMCommand();

	public static GMCommand getInstance() {
		return INSTANCE;
	}

	private GMCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		terminal.setCharSet(SpecialGraphic.getInstance());
	}

	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}

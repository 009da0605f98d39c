/*
 * Backspace command: executing moves the cursor one column left, whatever parameters are given,
 * and sending writes the single backspace character. One shared instance is built when the class
 * loads.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class BSCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\b";
	private static final BSCommand INSTANCE =
		new com.elrorio.inet.terminal.commands.BSCommand();

	public static BSCommand getInstance() {
		return INSTANCE;
	}

	private BSCommand() {}

	public void execute(int[] params, Terminal terminal) {
		terminal.getScreen().getCursor().moveLeft(1);
	}

	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

}

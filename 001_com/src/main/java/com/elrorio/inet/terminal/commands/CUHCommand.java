/*
 * Cursor-home command: executing moves the cursor to row 1, column 1, and sending writes escape
 * then 'H'. Parameters are ignored in both directions.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CUHCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001BH";
	private static final CUHCommand INSTANCE = new CUHCommand();

	public static CUHCommand getInstance() {
		return INSTANCE;
	}

	private CUHCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		terminal.getScreen().getCursor().moveTo(1,1);
	}

	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

}

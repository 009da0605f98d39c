/*
 * Cursor-forward command: executing moves the cursor right, and sending writes escape, '[', an
 * optional count and 'C'.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CUFCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[C";
	private static final CUFCommand INSTANCE = new CUFCommand();

	public static final CUFCommand getInstance() {
		return INSTANCE;
	}

	private CUFCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		// No parameter, or a count of 0, means one column, so {0} and null both move right by 1.
		int dst = (params != null && params.length > 0) ? params[0] : 1;
		dst = dst == 0 ? 1 : dst;
		terminal.getScreen().getCursor().moveRight(dst);
	}

	public void send(int[] params, Terminal terminal) {
		if (params == null || params.length == 0)
			terminal.send(CANONICAL_FORM);
		else {
			// The count goes in before 'C', so params {4} yields escape, '[4C'. Only the first
			// parameter is used.
			StringBuffer b = new StringBuffer(CANONICAL_FORM).insert(2, params[0]);
			terminal.send(b.toString());
		}
	}

}

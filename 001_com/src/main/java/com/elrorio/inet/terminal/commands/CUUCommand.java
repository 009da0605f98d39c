/*
 * Cursor-up command: executing moves the cursor up, and sending writes escape, '[', an optional
 * count and 'A'.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CUUCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[A";
	private static final CUUCommand INSTANCE = new CUUCommand();

	public static final CUUCommand getInstance() {
		return INSTANCE;
	}

	private CUUCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		// No parameter, or a count of 0, means one row, so {0} and null both move up by 1.
		int dst = (params != null && params.length > 0) ? params[0] : 1;
		dst = dst == 0 ? 1 : dst;
		terminal.getScreen().getCursor().moveUp(dst);
	}

	public void send(int[] params, Terminal terminal) {
		if (params == null || params.length == 0)
			terminal.send(CANONICAL_FORM);
		else {
			// The count goes in before 'A', so params {2} yields escape, '[2A'. Only the first
			// parameter is used.
			StringBuffer b = new StringBuffer(CANONICAL_FORM).insert(2, params[0]);
			terminal.send(b.toString());
		}
	}

}

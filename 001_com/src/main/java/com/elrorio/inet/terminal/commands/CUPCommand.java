/*
 * Cursor-position command: executing moves the cursor to a row and column, and sending rebuilds
 * the bracketed sequence from them.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CUPCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[H";
	private static final CUPCommand INSTANCE = new CUPCommand();

	public static final CUPCommand getInstance() {
		return INSTANCE;
	}

	private CUPCommand() {}

	public void execute(int[] params, Terminal terminal) {
		// Each missing coordinate defaults to 1. Values that are given, including 0, are passed to
		// moveTo unchanged, so {5} goes to row 5, column 1.
		int row = 1;
		int col = 1;
		if (params != null) {
			if (params.length > 0) {
				row = params[0];
			}
			if (params.length > 1) {
				col = params[1];
			}
		}
		terminal.getScreen().getCursor().moveTo(row, col);
	}

	public void send(int[] params, Terminal terminal) {
		if (params == null || params.length == 0)
			terminal.send(CANONICAL_FORM);
		else {
			// Params {5, 12} give escape, '[5;12H', and a single parameter gives escape, '[5H'.
			// Parameters past the second are dropped.
			StringBuffer b = new StringBuffer("\u001B[");
			if (params.length > 0) {
				b.append(params[0]);
			}
			if (params.length > 1) {
				b.append(';').append(params[1]);
			}
			b.append('H');
			terminal.send(b.toString());
		}
	}

}

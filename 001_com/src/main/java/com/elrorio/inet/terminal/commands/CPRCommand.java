/*
 * Cursor position report: executing does nothing, and sending builds the reply from the terminal's
 * current cursor.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class CPRCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001B[R";
	private static final CPRCommand INSTANCE = new CPRCommand();

	public static final CPRCommand getInstance() {
		return INSTANCE;
	}

	private CPRCommand() {}

	public void execute(int[] params, Terminal terminal) {
	}

	public void send(int[] params, Terminal terminal) {
		Screen.Cursor c = terminal.getScreen().getCursor();
		StringBuffer b = new StringBuffer("\u001B[");
		// Parameters are ignored, so a cursor at row 3, column 10 gives escape, '[3;10R'.
		b.append(c.row()).append(';').append(c.column()).append('R');
		terminal.send(b.toString());
	}

}

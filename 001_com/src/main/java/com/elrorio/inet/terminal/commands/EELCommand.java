/*
 * Executing this command erases the current line from the cursor's column to the last column, and
 * sending it writes escape then 'K'. Parameters are ignored both ways.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EELCommand implements ControlCommand {

	public static final String CANONICAL_FORM = "\u001BK";
	private static final EELCommand INSTANCE = new EELCommand();

	public static EELCommand getInstance() {
		return INSTANCE;
	}

	private EELCommand() {
	}

	public void execute(int[] params, Terminal terminal) {
		Screen s = terminal.getScreen();
		s.eraseLine(s.getCursor().column(), s.getMaxCol());
	}

	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}
}
